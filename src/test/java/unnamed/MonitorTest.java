/*
 * Runs the applet through AppletHarness and inspects the Swing progress monitor it opens: the bar
 * moving, the file name and byte count in its labels, the thumbnail, where the monitor sits, and
 * what its button does on cancel and on completion. The monitor is found by walking up from the
 * bar. Each test closes its harness in finally, so no window or server outlives it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JProgressBar;
import javax.swing.JViewport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MonitorTest {
    /**
     * Writes a 3000 by 3000 JPEG of seeded random pixels; noise compresses poorly, so the file is
     * big enough that the upload to the slow server is still running when the bar is sampled, and
     * seed 1 gives the same bytes each run.
     */
    static File photo(AppletHarness harness) throws Exception {
        BufferedImage image = new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 3000; y++) {
            for (int x = 0; x < 3000; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File file = harness.file("photo.jpg", 0);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Climbs parents from the bar until the next one up is a viewport (the embedded case) or a
     * layered pane (a frame's root), and returns the container just below it, which holds the bar,
     * its labels and its button.
     */
    static Container monitor(JProgressBar bar) {
        Container panel = bar;
        while (!(panel.getParent() instanceof JViewport) && !(panel.getParent() instanceof JLayeredPane)) {
            panel = panel.getParent();
        }
        return panel;
    }

    @ParameterizedTest
    @ValueSource(strings = { "monitor.type=default", "small_monitor=yes", "monitor.type=simple", "show_thumb=yes", "embed_monitor=yes" })
    void showsTheFileAndTheBytesWhileSendingAndCancelStopsIt(String kind) throws Exception {
        int slow = AppletHarness.slowServer();
        AppletHarness harness = AppletHarness.start(kind, "url=http://127.0.0.1:" + slow + "/upload", "bgcolor=#336699",
                "jsnotify=yes", "external_redir=http://127.0.0.1:9/next.html", "external_target=_top");
        try {
            // Remembers how much output was already printed, so the check after the cancel reads
            // only what this upload printed.
            int mark = AppletHarness.printed().length();
            harness.uploader.statusMessage = null;
            harness.uploader.handleTransfer(AppletHarness.fileList(photo(harness)));
            JProgressBar bar = null;
            // Waits up to 5 seconds (100 tries of 50 ms) for a bar to appear, then 300 ms more
            // before taking the starting value.
            for (int i = 0; i < 100 && (bar = AppletHarness.progressBar()) == null; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            int before = bar.getValue();
            // Up to 3 more seconds for the value to change; a bar that stays put fails the next
            // assertion.
            for (int i = 0; i < 60 && bar.getValue() == before; i++) {
                Thread.sleep(50);
            }
            assertTrue(bar.getValue() > before, "the bar moves from " + before);
            Container monitor = monitor(bar);
            String labels = AppletHarness.labels(monitor);
            assertTrue(labels.contains("photo.jpg"), labels);
            // Accepts a number with an optional KB or MB followed by "of" or "transferred", so
            // every monitor kind in the list passes; (?s) lets .* cross the line breaks between
            // labels.
            assertTrue(labels.matches("(?s).*[0-9.,]+ ?(KB|MB)? ?(of|transferred).*"), labels);
            if (kind.startsWith("show_thumb")) {
                assertNotNull(((JLabel) AppletHarness.find(monitor, JLabel.class)).getIcon());
            }
            if (kind.startsWith("embed")) {
                // Embedded, the monitor sits in the uploader's scroll pane, whose viewport must
                // take bgcolor #336699; otherwise the bar must be in a frame of its own, not the
                // host's.
                assertEquals(new Color(0x33, 0x66, 0x99), harness.uploader.scrollPane.getViewport().getBackground());
            } else {
                assertTrue(bar.getTopLevelAncestor() instanceof JFrame && bar.getTopLevelAncestor() != harness.host.frame);
            }

            AppletHarness.click((JButton) AppletHarness.find(bar.getParent(), JButton.class));
            assertEquals("Upload canceled", harness.waitForResult());
            assertEquals(0, harness.applet.getUploadStatus());
            assertFalse(bar.isShowing());
            // Gives a late completion callback or redirect time to be printed before the output is
            // checked for them.
            Thread.sleep(200);
            String printed = AppletHarness.printed().substring(mark);
            assertFalse(printed.contains("uploadCompleted") || printed.contains("next.html"), printed);
        } finally {
            harness.close();
        }
    }

    @Test
    void keptVisibleTheWindowEndsWithItsExitButton() throws Exception {
        AppletHarness harness = AppletHarness.start("monitor_keep_visible=yes");
        try {
            harness.drop(harness.file("a.bin", 100000));
            JProgressBar bar = AppletHarness.progressBar();
            // the upload thread shows the completion just after it hands on the result
            for (int i = 0; i < 100 && bar.getValue() != 1000; i++) {
                Thread.sleep(20);
            }
            assertEquals(1000, bar.getValue());
            assertTrue(AppletHarness.labels(monitor(bar)).contains("Upload Completed"));
            JButton exit = (JButton) AppletHarness.find(bar.getParent(), JButton.class);
            assertEquals(Messages.getMessage("exit"), exit.getText().trim());
            AppletHarness.click(exit);
            assertFalse(bar.isShowing());
        } finally {
            harness.close();
        }
    }

    @Test
    void theThumbnailIsClearedWhenTheNextFileIsNoImage() throws Exception {
        // The same dialog is shown a 10 by 10 PNG, which must set the icon, then a text file,
        // which must clear it instead of keeping the old thumbnail.
        File dir = Files.createTempDirectory("thumb").toFile(), image = new File(dir, "a.png"), text = new File(dir, "b.txt");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", image);
        Files.write(text.toPath(), "text".getBytes());
        UploadDialog dialog = new UploadDialog();
        dialog.showFile(image, "");
        JLabel icon = (JLabel) AppletHarness.find(dialog.frame.getContentPane(), JLabel.class);
        assertNotNull(icon.getIcon());
        dialog.showFile(text, "");
        assertNull(icon.getIcon());
        dialog.frame.dispose();
    }
}
