/*
 * Checks that each upload rule refuses a drop with its own dialog text, that a message given as an
 * address is loaded into the applet's editor, and that filter_action=ignore drops files of other
 * types. refused sets one parameter, starts the transfer, answers the dialog and removes the
 * parameter again, so one rule does not carry into the next call.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UploadRulesTest {
    AppletHarness harness;

    @AfterEach
    void close() {
        harness.close();
        // allowedTypes is read through the class, so it is cleared here or the next test would
        // start with this test's allowed types.
        UploadContext.allowedTypes = null;
    }

    String refused(String setting, File... files) throws Exception {
        // Splits at the first "=", so the value may itself contain "=".
        int equals = setting.indexOf('=');
        harness.host.parameters.put(setting.substring(0, equals), setting.substring(equals + 1));
        harness.uploader.handleTransfer(AppletHarness.fileList(files));
        String text = AppletHarness.answerDialog(JOptionPane.OK_OPTION);
        harness.host.parameters.remove(setting.substring(0, equals));
        return text;
    }

    @Test
    void eachRuleRefusesWithItsMessage() throws Exception {
        harness = AppletHarness.start("angry_bachelor=One at a time", "reject_message=Not that one", "max_upload_message=Too much");
        File a = harness.file("a.txt", 2000), b = harness.file("b.bin", 10), empty = harness.file("empty.txt", 0);
        File folder = a.getParentFile();
        assertEquals("One at a time", refused("bachelor=yes", a, b));
        assertEquals("One at a time", refused("bachelor=yes", folder));
        // Three files against num_files=2 give the built-in text with the limit filled in, since
        // no custom message was set for it.
        assertEquals("Please select just 2 files.", refused("num_files=2", a, b, empty));
        assertEquals("Not that one", refused("max_file=1", a));
        assertEquals("Too much", refused("max_upload=1", a));
        // An empty file under max_file gives the generic error, not reject_message.
        assertEquals(Messages.getMessage("err.generic2"), refused("max_file=100", empty));
        assertEquals("Not that one", refused("allow_types=txt", b));

        // a folder is walked; a file of a type not allowed is not counted
        harness.host.parameters.put("allow_types", "txt,bin");
        String shown = harness.drop(folder);
        assertEquals(1, harness.applet.getUploadStatus());
        assertTrue(harness.log().contains("file userfile a.txt 2000") && harness.log().contains("file userfile b.bin 10"), shown);
    }

    @Test
    void aMessageThatIsAnAddressIsLoadedInTheApplet() throws Exception {
        harness = AppletHarness.start("max_upload=1");
        harness.host.parameters.put("max_upload_message", "http://127.0.0.1:" + harness.port + "/radupload_properties.txt");
        harness.uploader.handleTransfer(AppletHarness.fileList(harness.file("a.txt", 2000)));
        for (int i = 0; i < 100 && !harness.editorText().contains("chap=userfile"); i++) {
            Thread.sleep(50);
        }
        assertTrue(harness.editorText().contains("chap=userfile"));
    }

    @Test
    void anotherFilterActionLeavesOutTheFilesOfOtherTypes() throws Exception {
        harness = AppletHarness.start("allow_types=txt", "filter_action=ignore");
        // The only file dropped is left out, so nothing remains to send and the generic error
        // shows; "x=y" only gives refused a parameter to set.
        assertEquals(Messages.getMessage("err.generic2"), refused("x=y", harness.file("b.bin", 10)));
    }
}
