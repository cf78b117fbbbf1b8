package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HttpUploadTest {
    static void assertArrived(AppletHarness harness, File file) throws Exception {
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(harness.uploads, file.getName()).toPath()));
        assertTrue(harness.log().contains("file userfile " + file.getName() + " " + file.length()));
    }

    @Test
    void droppedPastedAndPickedFilesArrive() throws Exception {
        AppletHarness harness = AppletHarness.start();
        try {
            ((w) harness.uploader).setParam("note", "from the page");
            File a = harness.file("a.bin", 70000), b = harness.file("b.txt", 10);
            String shown = harness.drop(a, b);
            assertArrived(harness, a);
            assertArrived(harness, b);
            assertTrue(harness.log().contains("field note from the page"));
            assertEquals(1, harness.applet.getUploadStatus());
            assertTrue(shown.contains("Upload received"));
            assertEquals(shown, harness.applet.getResponse());
            assertTrue(harness.uploader.editor.getText().contains("b.txt"));

            File c = harness.file("c.dat", 5000), d = harness.file("d.dat", 6000), g = harness.file("g h.dat", 300), h = harness.file("h%i.dat", 400);
            String urls = "\nfile://" + g.toURI().getRawPath() + "\n" + h.toURI();
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(c.getPath() + "\n" + d.getPath() + urls), null);
            harness.uploader.statusMessage = null;
            AppletHarness.click(harness.uploader.pasteMenuItem);
            harness.waitForResult();
            assertArrived(harness, c);
            assertArrived(harness, d);
            assertArrived(harness, g);
            assertArrived(harness, h);

            final File e = harness.file("e.dat", 100), f = harness.file("f.dat", 200);
            harness.uploader.statusMessage = null;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    harness.applet.browseButton.doClick();
                }
            });
            final JFileChooser chooser = harness.applet.fileChooser;
            for (int i = 0; i < 100 && !chooser.isShowing(); i++) {
                Thread.sleep(50);
            }
            assertTrue(harness.applet.accessory.isShowing());
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    chooser.setSelectedFiles(new File[] { e, f });
                    chooser.approveSelection();
                }
            });
            harness.waitForResult();
            assertArrived(harness, e);
            assertArrived(harness, f);
        } finally {
            harness.close();
        }
    }

    @Test
    void aDropWithTheServerDownEndsInAnErrorAndTheNextDropIsTaken() throws Exception {
        AppletHarness harness = AppletHarness.start();
        try {
            harness.server.stop();
            File a = harness.file("a.bin", 1000);
            harness.uploader.statusMessage = null;
            harness.uploader.handleTransfer(AppletHarness.fileList(a));
            assertTrue(AppletHarness.answerDialog(JOptionPane.OK_OPTION).contains("Connection refused"));
            harness.waitForResult();
            assertEquals(-1, harness.applet.getUploadStatus());
            for (Window window : Window.getWindows()) {
                assertFalse(window instanceof javax.swing.JFrame && window != harness.host.frame && window.isShowing());
            }
            harness.server.start(harness.port);
            harness.drop(a);
            assertArrived(harness, a);
            assertEquals(1, harness.applet.getUploadStatus());
        } finally {
            harness.close();
        }
    }

    @Test
    void aUrlThatCannotBeOpenedIsNotShownAsCompleted() throws Exception {
        AppletHarness harness = AppletHarness.start("monitor_keep_visible=yes");
        try {
            harness.host.parameters.put("url", "htp://127.0.0.1/upload");
            harness.uploader.statusMessage = null;
            harness.uploader.handleTransfer(AppletHarness.fileList(harness.file("a.bin", 10)));
            AppletHarness.answerDialog(JOptionPane.OK_OPTION);
            harness.waitForResult();
            assertEquals(-1, harness.applet.getUploadStatus());
            for (Window window : Window.getWindows()) {
                assertFalse(window instanceof javax.swing.JFrame && ((javax.swing.JFrame) window).getTitle().endsWith("Completed"));
            }
        } finally {
            harness.close();
        }
    }
}
