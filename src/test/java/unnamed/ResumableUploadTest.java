/*
 * Runs the applet with resumable=yes against the harness server and checks chunked folder uploads,
 * resuming after a cancel, and retrying failed requests. Every test shares the harness made in
 * start, with retries 300 ms apart, and user.home points at the harness folder so anything the
 * applet writes there stays inside it. The assertions read log lines of the form "chunk name
 * offset length".
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResumableUploadTest {
    AppletHarness harness;

    @BeforeEach
    void start() throws Exception {
        harness = AppletHarness.start("resumable=yes", "chunk_size=64", "retry.delay=300");
        System.setProperty("user.home", harness.dir.toString());
    }

    @AfterEach
    void close() {
        harness.close();
    }

    // Waits until the first bytes are sent
    static JProgressBar waitForBar() throws Exception {
        JProgressBar bar = null;
        // Gives up after 500 tries of 10 ms, about 5 seconds, and may then return null or a bar
        // still at 0.
        for (int i = 0; i < 500 && ((bar = AppletHarness.progressBar()) == null || bar.getValue() == 0); i++) {
            Thread.sleep(10);
        }
        return bar;
    }

    void assertArrived(File file, String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(harness.uploads, name).toPath()));
    }

    @Test
    void aFolderArrivesInChunksUnderItsRelativePaths() throws Exception {
        // A chunk_size of 512 gives chunks of 524288 bytes, so the 3000000-byte file goes as five
        // full chunks and a last one at offset 2621440 (5 × 524288) of 378560 bytes.
        harness.host.parameters.put("chunk_size", "512");
        File big = harness.file("folder/big.bin", 3000000), small = harness.file("folder/sub/small.txt", 10);
        String shown = harness.drop(big.getParentFile());
        assertTrue(shown.contains("Upload complete"), shown);
        assertEquals(1, harness.applet.getUploadStatus());
        assertArrived(big, "folder/big.bin");
        assertArrived(small, "folder/sub/small.txt");
        assertTrue(harness.log().contains("chunk folder/big.bin 524288 524288\n"));
        assertTrue(harness.log().contains("chunk folder/big.bin 2621440 378560\n"));
    }

    @Test
    void aCancelledTransferIsTakenUpByTheNextDrop() throws Exception {
        File big = harness.file("big.bin", 40000000);
        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(big));
        JProgressBar bar = waitForBar();
        File partial = null;
        // Polls the first entry under uploads/.partial for its big.bin until that file holds some
        // bytes, so the cancel lands mid-transfer.
        for (int i = 0; i < 500 && (partial == null || partial.length() == 0); i++) {
            File[] hashes = new File(harness.uploads, ".partial").listFiles();
            partial = hashes == null || hashes.length == 0 ? null : new File(hashes[0], "big.bin");
            Thread.sleep(2);
        }
        AppletHarness.click((JButton) AppletHarness.find(bar.getParent(), JButton.class));
        harness.waitForResult();
        assertEquals(0, harness.applet.getUploadStatus());
        // The kept byte count must lie strictly between zero and the full size, or the resume
        // below would prove nothing.
        long held = partial.length();
        assertTrue(held > 0 && held < big.length(), "held " + held);

        int mark = harness.log().length();
        harness.drop(big);
        assertArrived(big, "big.bin");
        // The first chunk logged after the new drop must start at the kept offset, which shows the
        // upload resumed instead of starting at 0.
        assertTrue(harness.log().substring(mark).startsWith("chunk big.bin " + held + " "), harness.log().substring(mark, mark + 40));
    }

    @Test
    void aFailedChunkIsTriedAgainAndTheUploadGivesUpAfterTheRetries() throws Exception {
        File big = harness.file("big.bin", 40000000);
        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(big));
        waitForBar();
        // The server is down for 500 ms, longer than the 300 ms retry delay, and the upload must
        // still complete once it is back.
        harness.server.stop();
        Thread.sleep(500);
        harness.server.start(harness.port);
        harness.waitForResult();
        assertArrived(big, "big.bin");

        // With retry.count 2 and the server left down, the first dialog must report the refused
        // connection; the second is dismissed too, and the status must end at -1.
        harness.host.parameters.put("retry.count", "2");
        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(big));
        waitForBar();
        harness.server.stop();
        assertTrue(AppletHarness.answerDialog(JOptionPane.OK_OPTION).contains("Connection refused"));
        AppletHarness.answerDialog(JOptionPane.OK_OPTION);
        harness.waitForResult();
        assertEquals(-1, harness.applet.getUploadStatus());
    }

    @Test
    void eachFileHasItsOwnRetries() throws Exception {
        // Answers "01" (hash, offset, reply) but drops requests 3 and 6: a's chunk and b's offset
        final java.net.ServerSocket listener = new java.net.ServerSocket(0);
        // Counts accepted connections and answers each with "01", then drains the request; on the
        // third and sixth it closes without any answer.
        Thread thread = new Thread() {
            public void run() {
                try {
                    for (int n = 1; ; n++) {
                        java.net.Socket socket = listener.accept();
                        if (n != 3 && n != 6) {
                            socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n01".getBytes());
                            socket.shutdownOutput();
                            while (socket.getInputStream().read(new byte[4096]) != -1) ;
                        }
                        socket.close();
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        harness.host.parameters.put("url", "http://127.0.0.1:" + listener.getLocalPort() + "/upload");
        // With one retry allowed, status 1 after both files shows that a's failed chunk did not
        // use up the retry b needs for its offset.
        harness.host.parameters.put("retry.count", "1");
        harness.drop(harness.file("a.bin", 10), harness.file("b.bin", 10));
        assertEquals(1, harness.applet.getUploadStatus());
    }
}
