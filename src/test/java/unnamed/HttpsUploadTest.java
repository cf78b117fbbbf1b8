package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpsUploadTest {
    static final String QUESTION = "The security certificate on this server is not valid or has expired. Do you wish to continue?";
    AppletHarness harness;

    @BeforeEach
    void start() throws Exception {
        harness = AppletHarness.start();
        harness.host.parameters.put("url", "https://127.0.0.1:" + harness.server.startTls(0) + "/upload");
        System.setProperty("user.home", harness.dir.toString());
    }

    @AfterEach
    void close() {
        harness.close();
    }

    @Test
    void theUserIsAskedOnceAndYesLetsThePlainAndTheResumableUploadThrough() throws Exception {
        File a = harness.file("a.bin", 50000), b = harness.file("b.bin", 60000);
        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(a));
        assertEquals(QUESTION, AppletHarness.answerDialog(JOptionPane.YES_OPTION));
        assertTrue(harness.waitForResult().contains("Upload received"));
        HttpUploadTest.assertArrived(harness, a);

        harness.host.parameters.put("resumable", "yes");
        assertTrue(harness.drop(b).contains("Upload complete"));
        assertTrue(harness.log().contains("done b.bin 60000"));
    }

    @Test
    void noEndsTheUploadWithAnErrorAndTheNextDropIsTaken() throws Exception {
        File a = harness.file("a.bin", 50000);
        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(a));
        assertEquals(QUESTION, AppletHarness.answerDialog(JOptionPane.NO_OPTION));
        assertTrue(AppletHarness.answerDialog(JOptionPane.OK_OPTION).startsWith(Messages.getMessage("err.noUpload")));
        harness.waitForResult();
        assertEquals(-1, harness.applet.getUploadStatus());
        assertFalse(new File(harness.uploads, "a.bin").exists());

        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(a));
        assertEquals(QUESTION, AppletHarness.answerDialog(JOptionPane.YES_OPTION));
        harness.waitForResult();
        HttpUploadTest.assertArrived(harness, a);
    }
}
