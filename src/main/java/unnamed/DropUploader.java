/*
 * Turns files dropped or pasted onto a read-only HTML pane into a background upload, then shows
 * the server's reply in that same pane. A drop or paste reaches handleTransfer, which pulls a file
 * list from the platform file-list flavor or from newline-separated path text. uploadFiles then
 * totals the sizes, checks the limit and picks a connection through createUploader. It starts a
 * thread that shows a progress monitor and sends the files. handleResult and handleCancel take an
 * UploadResult, store the status and schedule refreshEditor on the Swing event thread. configure
 * must run before any upload, and when the url setting is empty setApplet must already have been
 * called.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class DropUploader extends DropTarget {
    public JScrollPane scrollPane = new JScrollPane();
    public long maxFileSize = 0L;
    public String url;
    public String uploadFieldName;
    /**
     * Drives the size limit, the connection class and page notification: 0 gets a fixed 1 MB
     * limit, 101 always uses the FTP uploader class, and only 1 and 2 notify the page script.
     */
    public int protocol = 0;
    /**
     * Sum of the current batch's file lengths; uploadFiles resets it, and createMonitor hands it
     * to the monitor, so the sum must be finished before the monitor is built.
     */
    public long totalBytes = 0L;
    public AppletSettings settings;
    /**
     * Set true inside the upload thread, not before it starts, and cleared by handleResult or
     * handleCancel.
     */
    public boolean uploadPending = false;
    public String uploadFileName;
    public UploadApplet applet;
    public String statusMessage;
    /**
     * Becomes -1 when a result arrives with no message.
     */
    public int resultCode;
    public JMenuItem pasteMenuItem = new JMenuItem();

    /**
     * Routes the menu item through the editor's overridden paste, so the clipboard is handled like
     * a drop instead of being inserted as text.
     */
    public ActionListener pasteAction = new ActionListener() {
        public final void actionPerformed(ActionEvent event) {
            DropUploader.this.editor.paste();
        }
    };

    public MouseListener mouseHandler;
    public Messages messages = new Messages();

    // Pasting is treated like a drop of the clipboard contents
    public JEditorPane editor = new JEditorPane() {
        public final void paste() {
            DropUploader.this
                    .handleTransfer(getToolkit()
                            .getSystemClipboard().getContents(""));
        }
    };

    public DropUploader() {
        new Cursor(Cursor.WAIT_CURSOR);
        // Making this object the editor's drop target routes drops into drop() below; setComponent
        // further down binds the DropTarget to the same editor.
        this.editor.setDropTarget(this);
        this.editor.setDragEnabled(true);
        this.editor.setMargin(new Insets(0, 0, 0, 0));
        this.editor.setEditable(false);
        this.editor.setContentType("text/html");
        this.scrollPane.getViewport().add(this.editor);
        this.scrollPane.setBorder(null);
        this.scrollPane.repaint();
        setComponent(this.editor);
        this.pasteMenuItem.addActionListener(this.pasteAction);
        // The menu label is looked up from Messages, not hard-coded.
        this.pasteMenuItem.setText(
                Messages.getMessage("paste"));
    }

    public void addToMenu(JPopupMenu menu) {
        menu.add(this.pasteMenuItem);
    }

    /**
     * Shows statusMessage using whatever content type handleResult or handleCancel set beforehand,
     * and clears the wait cursor. Callers schedule it with invokeLater because it touches Swing
     * components.
     */
    public void refreshEditor() {
        this.editor.setText(this.statusMessage);
        this.scrollPane.setCursor(null);
        if ((this.settings.isEnabled("embed_monitor")) ||
                (this.settings.isEnabled("monitor.embed"))) {
            // With an embedded monitor, the viewport is emptied and the editor put back, so the
            // editor is again its only child.
            this.scrollPane.getViewport().removeAll();
            this.scrollPane.getViewport().add(this.editor);
            this.scrollPane.revalidate();
        }
        this.scrollPane.repaint();
        if ((this.applet != null) && (this.applet.browseButton != null))
            this.applet.browseButton.setEnabled(true);
    }

    /**
     * Takes the upload outcome and clears the pending flag before anything else.
     */
    public void handleResult(UploadResult result) {
        this.uploadPending = false;
        this.statusMessage = result.message;
        this.resultCode = result.code;

        // A missing message counts as failure: the code becomes -1, a generic text is shown, and
        // the editor keeps its current content type.
        if (this.statusMessage == null) {
            this.resultCode = -1;
            this.statusMessage =
                    "An error occurred while uploading, " +
                            "some files may have been transferred";
        } else {
            // The content type must be set before refreshEditor calls setText, because setText
            // interprets the text by that type.
            this.editor.setContentType(result.contentType);
        }

        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                DropUploader.this.refreshEditor();
            }
        });
        // Any value of jsnotify, not just an enabled one, triggers page notification.
        if (getSetting("jsnotify") != null)
            notifyScript();
        // The hook runs right away on the calling thread, before the scheduled refresh has
        // necessarily happened.
        onComplete();
    }

    /**
     * Takes a cancellation; unlike handleResult it neither notifies the page nor calls onComplete.
     */
    public void handleCancel(UploadResult result) {
        this.resultCode = result.code;
        this.uploadPending = false;
        this.statusMessage = result.message;

        if ((this.statusMessage != null) && (!this.statusMessage.equals(""))) {
            this.editor.setContentType(result.contentType);
        } else {
            // Fallback order is the result's message, then the canceled_message setting, then a
            // fixed plain-text line. The setting's text keeps the editor's current content type.
            this.statusMessage = getSetting("canceled_message");

            if ((this.statusMessage == null) || (this.statusMessage.equals(""))) {
                this.statusMessage = "Upload canceled";
                this.editor.setContentType("text/plain");
            }
        }

        getSetting("jsnotify");

        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                DropUploader.this.refreshEditor();
            }
        });
    }

    /**
     * Empty hook that subclasses can override; only handleResult calls it, after scheduling the
     * refresh.
     */
    public void onComplete() {
    }

    // Tells the hosting page that the upload finished, falling back to a javascript: URL
    private void notifyScript() {
        // Only protocols 1 and 2 with an attached applet notify the page.
        if ((this.applet == null) || (!isLegacyProtocol())) {
            return;
        }
        try {
            // Calls the page function directly; if that throws, it asks the browser to run it
            // through a javascript: URL. A failure of that fallback is ignored.
            JSObject.getWindow(this.applet).call("uploadCompleted");
        } catch (Exception scriptException) {
            try {
                this.applet.getAppletContext().showDocument(new URL(
                        "javascript:uploadCompleted();"));
            } catch (IOException ioException) {
            }
        }
    }

    /**
     * Accepts the drop as a copy before reading its data, and reports completion as successful
     * even when no files were found.
     */
    public void drop(DropTargetDropEvent event) {
        event.acceptDrop(DnDConstants.ACTION_COPY);
        handleTransfer(event.getTransferable());
        event.dropComplete(true);
    }

    /**
     * Walks the flavors in the order the transferable lists them. A file-list flavor ends the loop
     * whether or not reading it succeeded. A text flavor ends it only if at least one file was
     * recognised; otherwise the next flavor is tried. Errors are printed and do not stop the loop.
     */
    public final void handleTransfer(Transferable transferable) {
        DataFlavor[] flavors =
                transferable.getTransferDataFlavors();

        for (int i = 0; i < flavors.length; i++) {
            DataFlavor flavor = flavors[i];

            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                try {
                    uploadFiles((List) transferable
                            .getTransferData(flavor));
                    break;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    break;
                } catch (UnsupportedFlavorException flavorException) {
                    flavorException.printStackTrace();
                    break;
                }
            }
            if (DataFlavor.stringFlavor.equals(flavor)) {
                try {
                    String text = (String) transferable.getTransferData(flavor);

                    // One path or file URL per line
                    String[] lines = text.split("\n");
                    List files = new ArrayList(lines.length);

                    for (int j = 0; j < lines.length; j++) {
                        String path;
                        if (lines[j].startsWith("file://")) {
                            path = lines[j].split("file://")[1];
                            files.add(new File(URLDecoder.decode(path.trim().replace("+", "%2B"), "UTF-8")));
                        } else {
                            if (System.getProperty("os.name")
                                    .indexOf("Windows") != -1)
                                continue;
                            // "file:/tmp/x" yields "/tmp/x" after the split.
                            if (lines[j].startsWith("file:")) {
                                path = lines[j].split("file:")[1];
                                files.add(new File(URLDecoder.decode(path.trim().replace("+", "%2B"), "UTF-8")));
                            } else {
                                // A bare line counts only if it names an existing file, so
                                // ordinary dropped text is ignored.
                                File file = new File(lines[j]);
                                if (file.exists())
                                    files.add(file);
                            }
                        }
                    }
                    if (!files.isEmpty()) {
                        uploadFiles(files);
                        return;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Any directory in the list aborts the whole batch with an error. Otherwise sizes are summed,
     * the limit is checked and a connection is created before the upload thread starts.
     */
    public void uploadFiles(final List files) {
        this.totalBytes = 0L;

        for (File file : (List<File>) files) {
            if (file.isDirectory()) {
                showError(Messages.getMessage("err.noDir"));
                return;
            }
            addFileSize(file);
        }

        if (exceedsMaxSize()) {
            reportSizeExceeded();
            return;
        }

        final UploadConnection uploader = createUploader();
        if (uploader == null) {
            System.out.println("invalid protocol");
            return;
        }

        // The upload runs off the calling thread, so drop handling returns at once. The monitor is
        // created and shown from this worker thread.
        Thread uploadThread = new Thread() {
            public final void run() {
                // The list must hold at least one file here; the first one is given to the
                // connection as its source file.
                uploader.setSourceFile((File) files.get(0));
                DropUploader.this.uploadPending = true;

                TransferDialog transferDialog =
                        DropUploader.this.createMonitor();
                transferDialog.totalFiles = files.size();
                transferDialog.setVisibleState(true);
                uploader.setMonitor(transferDialog);
                uploader.send(files);
            }
        };
        uploadThread.start();
    }

    /**
     * Chooses the monitor by precedence: thumbnails (show_thumb or monitor.type "thumbnails")
     * gives UploadDialog, then compact gives CompactProgressPanel, then simple gives
     * SimpleMonitor, else UploadProgressPanel. For example, monitor.type "compact" with show_thumb
     * off yields CompactProgressPanel.
     */
    public TransferDialog createMonitor() {
        String monitor =
                this.settings.getParam("monitor.type");
        if (monitor == null)
            monitor = "";
        TransferDialog transferDialog = !this.settings.isEnabled(
                "show_thumb") && (!monitor.equals(
                "thumbnails")) ?
                !this.settings.isEnabled("small_monitor") && (!monitor.equals(
                        "compact")) ?
                        (!this.settings.isEnabled("simple_monitor")) && (!monitor.equals(
                                "simple")) ?
                                new UploadProgressPanel() : new SimpleMonitor() : new CompactProgressPanel() :
                new UploadDialog();

        // Either spelling of the keep-visible option sets completionShown.
        transferDialog.completionShown =
                ((this.settings.isEnabled("monitor_keep_visible")) ||
                        (this.settings.isEnabled("monitor.keep_visible")));
        transferDialog.setTotalBytes(this.totalBytes);
        transferDialog.setDirection(2);
        return transferDialog;
    }

    /**
     * Also registers the applet for hyperlink events, so links in result pages shown in the editor
     * reach it.
     */
    public final void setApplet(UploadApplet applet) {
        this.applet = applet;
        this.editor.addHyperlinkListener(applet);
    }

    /**
     * Directories are rejected before this is called, so only plain file lengths are added.
     */
    public void addFileSize(File file) {
        this.totalBytes += file.length();
    }

    // Protocol 0 has a fixed 1 MB limit; others use max_upload in kilobytes
    public final boolean exceedsMaxSize() {
        long limit = 0L;

        String maxUpload = getSetting("max_upload");
        if (this.protocol == 0)
            limit = 1048576L;
        else if (maxUpload != null) {
            try {
                limit = Long.parseLong(maxUpload) * 1024L;
            } catch (Exception exception) {
            }
        }
        return (limit != 0L) && (
                this.totalBytes > limit);
    }

    /**
     * An empty url parameter falls back to the applet's upload URL, which is written back so
     * createUploader's later getSetting("url") sees it. This path reads applet, so setApplet must
     * come first.
     */
    public void configure(AppletSettings settings) {
        this.settings = settings;
        this.url = settings.getParam("url");
        if ((this.url == null) || (this.url.equals(""))) {
            this.url = this.applet.uploadUrl;

            if (this.url != null)
                settings.setValue("url", this.url);
        }
    }

    public final String getSetting(String name) {
        return this.settings.getParam(name);
    }

    // Picks and instantiates the connection class for the current protocol and URL
    public final UploadConnection createUploader() {
        UploadConnection connection = null;

        this.url = getSetting("url");
        try {
            if (this.protocol == 101) {
                connection = (UploadConnection) Class.forName("unnamed.FtpUploader").newInstance();
            } else if (this.url.startsWith("ftp://")) {
                if (!isValidProtocol())
                    return null;
                if (this.protocol == 0) {
                    connection = (UploadConnection) Class.forName("ap").newInstance();
                } else {
                    connection = (UploadConnection) Class.forName("unnamed.FtpUploader").newInstance();
                }
            } else {
                String className;
                if (isMultipartProtocol()) {
                    if ((isPutProtocol())
                            && (getSetting("method") != null)
                            && (getSetting("method").equals(
                            "PUT"))) {
                        className = "com.sylaza.dnd.Putter";
                    } else if ((this.settings.isEnabled("resumable")) ||
                            (this.settings.isEnabled("resume"))) {
                        // Resumable uploads force translate_path on in the shared settings before
                        // the class is chosen.
                        this.settings.setValue("translate_path", "yes");

                        // Protocol 2 with singles enabled uses UploadTask; other resumable
                        // multipart cases use FileUploader.
                        if ((this.protocol == 106) ||
                                ((this.protocol == 2) && (
                                        this.settings
                                                .isEnabled("singles"))))
                            className = "unnamed.UploadTask";
                        else {
                            className = "unnamed.FileUploader";
                        }
                    } else {
                        className = "unnamed.UploadTask";
                    }
                } else if ((this.protocol == 0) &&
                        (this.protocol != 103))
                    className = "o";
                else {
                    className = "unnamed.UploadTask";
                }

                connection = (UploadConnection) Class.forName(className)
                        .newInstance();
            }

            // The new connection gets the settings, the scroll pane as its parent component, the
            // file and field names, and a reference back to this uploader.
            connection.configure(this.settings);
            connection.parentComponent = this.scrollPane;
            connection.fileName = this.uploadFileName;
            connection.fieldName = this.uploadFieldName;
            connection.setOwner(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return connection;
    }

    private boolean isValidProtocol() {
        if ((this.protocol != 0) && (this.protocol != 1) && (this.protocol != 2) && (this.protocol != 101) && (this.protocol != 110) && (this.protocol != 102)) {
            return false;
        }
        return true;
    }

    /**
     * Protocols that may switch to PUT when the method setting is "PUT": 103, 104 and 110.
     */
    private boolean isPutProtocol() {
        if ((this.protocol != 103) && (this.protocol != 104) && (this.protocol != 110)) {
            return false;
        }
        return true;
    }

    /**
     * Protocols that take the multipart branch of createUploader: 2, 103, 104 and 110.
     */
    private boolean isMultipartProtocol() {
        if ((this.protocol != 103) && (this.protocol != 104) && (this.protocol != 110) && (this.protocol != 2)) {
            return false;
        }
        return true;
    }

    /**
     * Protocols 1 and 2, the only ones that notify the page script.
     */
    private boolean isLegacyProtocol() {
        if ((this.protocol != 2) && (this.protocol != 1)) {
            return false;
        }
        return true;
    }

    public final void reportSizeExceeded() {
        System.out.println("SIZE EXCEEDED");

        // Message lookup order is max_upload_message, then size_exceed, then size_exceeded, then a
        // fixed text.
        String message =
                getSetting("max_upload_message");
        if (message == null)
            message = getSetting("size_exceed");
        if (message == null) {
            message = getSetting("size_exceeded");
        }
        showError(message == null ? "Maximum upload size exceeded" : message);
    }

    // A message that is a URL is loaded as an error page into the editor
    public void showError(final String message) {
        if (!UploadContext.isUrl(message)) {
            JOptionPane.showMessageDialog(
                    this.scrollPane, message,
                    Messages.getMessage("err.noUpload"), JOptionPane.PLAIN_MESSAGE);
        } else {
            // refreshEditor first shows the old status; the page load then replaces it, and if the
            // page can't be fetched the URL text itself is shown.
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    DropUploader.this.refreshEditor();
                    try {
                        DropUploader.this.editor.setPage(new URL(message));
                    } catch (IOException ioException) {
                        DropUploader.this.editor.setText(message);
                        System.err.println("could not retrieve error page. message is " + message);
                    }
                    DropUploader.this.editor.repaint();
                }
            });
        }
        // Runs in both branches, right away, even though the page load is only scheduled.
        this.scrollPane.setCursor(null);
    }
}
