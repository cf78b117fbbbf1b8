/*
 * Swing applet that builds an upload panel and reads its settings from applet parameters and a
 * properties file fetched over HTTP. Uploads start from a file chooser, opened by a Browse button
 * or a left click. init must run loadProperties before anything reads params, then wires the
 * panel, the popup menu and the optional browse setup; start loads the initial page into
 * displayComponent. Hyperlinks activated in shown pages open through the applet context, honouring
 * an anchor's target, and getResponse and getUploadStatus expose the panel's last result.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

public class UploadApplet extends JApplet implements HyperlinkListener {
    public String userAgent = "";
    public String companyName = "Example Uploads Inc.";
    public ImagePreview accessory;
    public DropUploader uploadPanel;
    public JFileChooser fileChooser = null;
    /**
     * When true, init shows a permission page or an error instead of the panel, and start does
     * nothing.
     */
    public boolean permissionDenied = false;
    public String host = "uploads.example/";
    /**
     * Shown by start; init replaces it with the message parameter when that parameter is set.
     */
    public String initPageUrl = "http://"+host+"demo/initdemo.php";
    public String uploadUrl = "http://"+host+"demo/upload.php";
    /**
     * The upload panel adds its own entries to this menu in init.
     */
    public UploadApplet.ContextMenu popupMenu = new ContextMenu();
    public ActionListener browseListener = new ActionListener() {
        public final void actionPerformed(ActionEvent event) {
            uploadSelection();
        }
    };
    public AppletSettings params = new AppletSettings();
    public Messages messages = new Messages();
    /**
     * Fetched from the code base when no props_file parameter is given.
     */
    public String propertiesFileName = "thinupload.properties";
    public JButton browseButton = new JButton();
    public JComponent displayComponent;
    /**
     * While set, the next left click does not open the chooser; mouseClicked clears it after any
     * click that is not a right click.
     */
    public boolean skipNextClick = false;
    /**
     * Set by setupBrowse when browse is enabled and browse_button is not.
     */
    public boolean browseOnClick = false;

    public void init() {
        super.init();

        System.out.println(userAgent);
        System.out.println(companyName);
        System.out.println("http://"+host);

        // Must run first, because it installs the applet and the properties into params, which
        // every later getParam call reads.
        loadProperties();
        String permissionPageUrl;

        if (permissionDenied) {
            // Only a value that UploadContext.isUrl accepts is loaded; an IOException while
            // loading it falls through to the error dialog below.
            if ((permissionPageUrl = params.getParam("permission_denied")) != null && UploadContext.isUrl(permissionPageUrl)) {
                try {
                    JEditorPane permissionPage = new JEditorPane();

                    getContentPane().add(permissionPage);
                    permissionPage.setPage(permissionPageUrl);
                    return;
                } catch (IOException e) {}
            }
            JOptionPane.showMessageDialog(displayComponent,  Messages.getMessage("err.noPerm"), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // uploadPanel is not created in this class, so it must already be assigned when init
        // reaches this point.
        uploadPanel.setApplet(this);
        uploadPanel.configure(params);
        uploadPanel.addToMenu(popupMenu);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(uploadPanel.scrollPane, BorderLayout.CENTER);

        if (params.getParam("message") != null) {
            initPageUrl = params.getParam("message");
        }

        uploadPanel.uploadFieldName = params.getParam("chap");

        // Any browse value, even "no", runs setupBrowse; what it then enables depends on isEnabled
        // checks there.
        if (params.getParam("browse") != null) {
            setupBrowse();
        }
    }

    public void setupBrowse() {
        String browseText;
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }
        accessory = new ImagePreview();
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setDialogTitle(Messages.getMessage("upload"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setAccessory(accessory);
        fileChooser.addPropertyChangeListener(accessory);
        // browse_button takes priority: when it is enabled, the button is added and browseOnClick
        // stays false, so clicking the panel does not open the chooser.
        if(params.isEnabled("browse_button")){
          // A missing or empty browse_text falls back to the localized browse label.
          if ((browseText = params.getParam("browse_text"))==null || browseText.equals("")){
              browseButton.setText(Messages.getMessage("browse"));
          }else{
              browseButton.setText(browseText);
          }
          browseButton.addActionListener(browseListener);
          getContentPane().add(browseButton, BorderLayout.SOUTH);
        }else  if(params.isEnabled("browse")){
            browseOnClick = true;
        }
    }

    public void loadProperties() {
        Properties properties = new Properties();
        try {
            String propertiesFileUrl;
            // Without a props_file parameter, look for the properties file under the code base
            if ((propertiesFileUrl = getParameter("props_file")) == null || propertiesFileUrl.equals("")) {
                int port;
                URL codeBase = getCodeBase();

                port = (codeBase.getPort() == -1) ? 80 : codeBase.getPort();

                String base = "http://"+codeBase.getHost()+":"+port+codeBase.getPath();
                propertiesFileUrl = base+"/"+propertiesFileName;
            }
            InputStream stream = new URL(propertiesFileUrl).openStream();
            try {
                properties.load(stream);
            } finally {
                stream.close();
            }
            // UA is added only after a successful load. Any failure leaves an empty Properties,
            // and params is still wired below, so lookups then rely on applet parameters alone.
            properties.put("UA", userAgent);
        } catch (Exception e) {}
        params.applet = this;
        params.properties = properties;
    }

    public final void uploadSelection() {
        // Requires setupBrowse to have created fileChooser; a cancelled dialog uploads nothing.
        if (fileChooser.showDialog(displayComponent, Messages.getMessage("upload")) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File[] selection = fileChooser.getSelectedFiles();
        ArrayList nodeList = new ArrayList();
        File nodeFile;

        // When getSelectedFiles is empty, the single selected file is used instead.
        if (selection == null || selection.length == 0) {
            if ((nodeFile = fileChooser.getSelectedFile()) != null) {
                nodeList.add(nodeFile);
            }
        } else {
            for (int i = 0; i < selection.length; i++) {
                nodeList.add(selection[i]);
            }
        }
        if (nodeList.size() > 0) {
            // The wait cursor covers the uploadFiles call, and setCursor(null) resets it
            // afterwards.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            uploadPanel.uploadFiles(nodeList);
            setCursor(null);
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        URL url = e.getURL();

        // Only activation opens a page; hover events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            Element sourceElement = e.getSourceElement();
            String target = null;
            AbstractDocument.AbstractElement aElement;
            // Pick up the target attribute of the activated anchor, if any
            if (sourceElement instanceof AbstractDocument.AbstractElement) {
                aElement = (AbstractDocument.AbstractElement) sourceElement;

                for (Enumeration aElAttrNames = aElement.getAttributes().getAttributeNames(); aElAttrNames.hasMoreElements(); ) {
                    Object aElAttr = aElAttrNames.nextElement();

                    // Swing HTML stores an anchor's attributes as a nested AttributeSet under the
                    // "a" tag key, so the target is read from that inner set. Both lower-case and
                    // upper-case names are matched.
                    if (aElAttr.toString().equals("a") || aElAttr.toString().equals("A")) {
                        AttributeSet aElAttrSet = (AttributeSet) aElement.getAttribute(aElAttr);

                        for (Enumeration aElAttrSetNames = aElAttrSet.getAttributeNames(); aElAttrSetNames.hasMoreElements(); ) {
                            Object nameObj = aElAttrSetNames.nextElement();

                            if (nameObj.toString().equals("target") || nameObj.toString().equals("TARGET")) {
                                target = aElAttrSet.getAttribute(nameObj).toString();
                            }
                        }
                    }
                }
            }

            // With a target, the page opens in that named frame or window; otherwise showDocument
            // replaces the current page.
            if (target != null) {
                getAppletContext().showDocument(url, target);
            } else {
                getAppletContext().showDocument(url);
            }
        }
    }

    public void start() {
        if (!permissionDenied) {
            super.start();
            // Only an editor-pane display loads the page. If initPageUrl cannot be loaded as a
            // URL, its text is shown instead.
            if (displayComponent instanceof JEditorPane) {
                JEditorPane editor = (JEditorPane) displayComponent;

                try {
                    editor.setPage(new URL(initPageUrl));
                } catch (Exception e) {
                    editor.setText(initPageUrl);
                }
                displayComponent.repaint();
            }
            repaint();
        }
    }

    public String getResponse() {
        // A null message becomes an empty string, so this never returns null.
        if (uploadPanel.statusMessage == null) {
            return "";
        }
        return uploadPanel.statusMessage;
    }

    public int getUploadStatus() {
        return uploadPanel.resultCode;
    }

    /**
     * Popup menu that is also the mouse listener: right clicks show it at the pointer, and left
     * clicks may open the file chooser through the owning applet.
     */
    public class ContextMenu extends JPopupMenu implements MouseListener {
        private final UploadApplet owner;

        public ContextMenu() {
            super();
            owner = UploadApplet.this;
        }

        public void mousePressed(MouseEvent event) {}

        public void mouseReleased(MouseEvent event) {}

        public void mouseClicked(MouseEvent event) {
            int modifiers = event.getModifiers();

            // A right click shows the popup at the pointer position, and a popup that is already
            // visible is left where it is.
            if ((modifiers & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
                if (!isVisible()) {
                    pack();
                    show((Component) event.getSource(), event.getX(), event.getY());
                }
            } else {
                // A left click uploads only when browseOnClick is on and skipNextClick is off;
                // either way, skipNextClick is then cleared.
                if (!owner.skipNextClick && owner.browseOnClick && (modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                    owner.uploadSelection();
                }
                owner.skipNextClick = false;
            }
        }

        public void mouseEntered(MouseEvent event) {}

        public void mouseExited(MouseEvent event) {}
    }
}
