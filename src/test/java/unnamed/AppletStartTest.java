package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

class AppletStartTest {
    @Test
    void opensWithTheInitPageAndTheSettingsFile() throws Exception {
        AppletHarness harness = AppletHarness.start("chap=picked");
        try {
            String base = "http://127.0.0.1:" + harness.port + "/";
            String text = "";
            for (int i = 0; i < 100 && text.indexOf("Drop files here") == -1; i++) {
                Thread.sleep(50);
                text = harness.editorText();
            }
            assertTrue(text.contains("Drop files here"));
            assertTrue(harness.applet.browseButton.isShowing());
            // the file says chap=userfile and url on port 8080: the parameters win
            assertEquals("picked", harness.uploader.uploadFieldName);
            assertEquals(base + "upload", harness.uploader.url);

            HTMLDocument page = (HTMLDocument) harness.uploader.editor.getDocument();
            HTMLDocument.Iterator link = page.getIterator(HTML.Tag.A);
            Element anchor = page.getCharacterElement(link.getStartOffset());
            harness.uploader.editor.fireHyperlinkUpdate(new HyperlinkEvent(harness.uploader.editor, HyperlinkEvent.EventType.ACTIVATED, new java.net.URL(base + "init.html"), "", anchor));
            assertTrue(AppletHarness.printed().contains("showDocument http://127.0.0.1:" + harness.port + "/init.html _blank"));
        } finally {
            harness.close();
        }
    }
}
