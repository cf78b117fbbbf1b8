package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class AfterUploadTest {
    static String waitFor(AppletHarness harness, String text) throws Exception {
        for (int i = 0; i < 100 && !harness.editorText().contains(text) && !AppletHarness.printed().contains(text); i++) {
            Thread.sleep(50);
        }
        return harness.editorText() + AppletHarness.printed();
    }

    @Test
    void aFinishedUploadRedirectsAndTellsThePage() throws Exception {
        AppletHarness harness = AppletHarness.start("jsnotify=yes", "redirect_delay=100");
        try {
            int mark = AppletHarness.printed().length();
            String page = "http://127.0.0.1:" + harness.port + "/radupload_properties.txt";
            harness.host.parameters.put("external_redir", page);
            assertTrue(harness.drop(harness.file("a.bin", 10)).contains("Upload received"));
            assertTrue(waitFor(harness, "chap=userfile").contains("chap=userfile"));
            assertTrue(AppletHarness.printed().substring(mark).contains("JSObject.call uploadCompleted()"));

            harness.host.parameters.put("external_target", "_top");
            harness.drop(harness.file("b.bin", 10));
            assertTrue(waitFor(harness, "showDocument " + page + " _top").contains("showDocument " + page + " _top"));
        } finally {
            harness.close();
        }
    }

    @Test
    void aFailedUploadGoesToTheFailurePage() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppletHarness harness = AppletHarness.start("url=http://127.0.0.1:" + closed.getLocalPort() + "/upload", "redirect_delay=0",
                "external_redir=http://127.0.0.1:9/next.html", "external_target=_self");
        try {
            String failed = "http://127.0.0.1:" + harness.port + "/failed.html";
            harness.host.parameters.put("external_redir_fail", failed);
            harness.uploader.statusMessage = null;
            harness.uploader.handleTransfer(AppletHarness.fileList(harness.file("a.bin", 10)));
            AppletHarness.answerDialog(JOptionPane.OK_OPTION);
            harness.waitForResult();
            assertEquals(-1, harness.applet.getUploadStatus());
            assertTrue(waitFor(harness, "showDocument " + failed + " _self").contains("showDocument " + failed + " _self"));
        } finally {
            harness.close();
        }
    }
}
