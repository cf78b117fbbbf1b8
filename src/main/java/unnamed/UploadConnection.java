package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Base of the uploaders that DropUploader.createUploader makes: the settings, the progress window
 * and the timer that feeds it, the result handed back to the owner, and the pieces of a multipart
 * request.
 */
public abstract class UploadConnection {
    public JComponent parentComponent;
    public String fileName, fieldName, tempDirectory;
    public AppletSettings params;
    public DropUploader owner;
    public TransferDialog transferDialog;
    public HttpConnection connection;
    public UploadResult status = new UploadResult();
    public String url, referer, userAgent, extraHeader, parentFolder;
    public long offset, totalSent, fileSent;
    public boolean finished = false;

    public String boundary = new StringBuffer().append("---------------------------").append(Long.toHexString(System.currentTimeMillis())).toString();
    public byte[] newline = { 13, 10 };
    public StringBuffer partHeader;
    // element 0: the file part's Content-Type line
    public List headerParts = new ArrayList();

    // a quarter-second timer that shows the bytes sent in the progress window
    public Timer monitor = new Timer(250, new ActionListener() {
        public final void actionPerformed(ActionEvent event) {
            transferDialog.updateProgress(totalSent);
        }
    });

    public void configure(AppletSettings settings) {
        params = settings;
        setUrl(settings.getParam("url"));
        userAgent = settings.getParam("UA");
        if (settings.applet != null && settings.applet.getDocumentBase() != null) {
            referer = settings.applet.getDocumentBase().toString();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public final void setOwner(DropUploader owner) {
        this.owner = owner;
    }

    // Names with translate_path are taken relative to the folder of the first dropped file
    public final void setSourceFile(File file) {
        parentFolder = file.getAbsoluteFile().getParent();
    }

    public final void setMonitor(TransferDialog dialog) {
        transferDialog = dialog;
    }

    public final void setConnection(HttpConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends the files, reports the result to the owner and closes the progress window.
     */
    public abstract void send(List files);

    /**
     * The name a file is sent under: its name, or with translate_path its path relative to
     * parentFolder with '/' separators. A file a filter wrote under tempDirectory counts from its
     * original place, behind the image scaler's size folder (such as 800X/) when there is one.
     */
    public final String fileNameOf(File file) {
        String path = file.getAbsolutePath(), sizeFolder = "";

        if (tempDirectory != null && path.startsWith(tempDirectory)) {
            path = path.substring(tempDirectory.length());
            int original = parentFolder == null ? -1 : path.indexOf(parentFolder + File.separator);
            if (original > 1) {
                sizeFolder = path.substring(1, original + 1).replace(File.separatorChar, '/');
                path = path.substring(original);
            }
        }
        if (params.isEnabled("translate_path") && parentFolder != null && path.startsWith(parentFolder + File.separator)) {
            return sizeFolder + path.substring(parentFolder.length() + 1).replace(File.separatorChar, '/');
        }
        return sizeFolder + file.getName();
    }

    /**
     * Builds the multipart head for a file: one part per text field held under "textFields", then
     * the file part's Content-Disposition line in partHeader and its Content-Type line in
     * headerParts. partHeader holds UTF-8 bytes as chars, so its length is the byte count.
     */
    public final void setFiles(File[] files) throws IOException {
        StringBuffer header = new StringBuffer();
        Hashtable fields = (Hashtable) params.getValue("textFields");

        if (fields != null) {
            for (Enumeration names = fields.keys(); names.hasMoreElements(); ) {
                String name = (String) names.nextElement();
                header.append("--").append(boundary).append("\r\n");
                header.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n");
                header.append(fields.get(name)).append("\r\n");
            }
        }
        header.append("--").append(boundary).append("\r\n");
        header.append("Content-Disposition: form-data; name=\"").append(fieldName == null ? "userfile" : fieldName);
        header.append("\"; filename=\"").append(fileNameOf(files[0])).append("\"");
        partHeader = new StringBuffer(new String(header.toString().getBytes("UTF-8"), "ISO-8859-1"));

        String contentType = URLConnection.guessContentTypeFromName(files[0].getName());
        headerParts.clear();
        headerParts.add(new StringBuffer().append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append("\r\n").toString().getBytes("ISO-8859-1"));
    }

    // Writes the string and a newline
    public final void writeString(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
        out.write(newline);
    }

    // Copies until the end of the stream or until the progress window stops the transfer
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;

        while (transferDialog.running && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            totalSent += count;
            fileSent += count;
            offset += count;
        }
    }

    public final void showError(String message) {
        owner.showError(message);
    }

    // An error stops the transfer, which then ends as failed
    public final void handleError(Exception error) {
        error.printStackTrace();
        status.code = -1;
        status.message = null;
        transferDialog.running = false;
        showError(new StringBuffer().append(Messages.getMessage("err.noUpload")).append(": ").append(error.getMessage()).toString());
    }

    public final void handleSocketError(SocketException error) {
        handleError(error);
    }

    /**
     * A transfer still running is done: the last reply of the server, when there is one, is the
     * message. A stopped one is reported as cancelled or failed.
     */
    public final void reportSuccess(UploadResult result) {
        if (!transferDialog.running) {
            reportFailure(result);
            return;
        }
        if (connection != null && connection.responseBody != null) {
            result.message = connection.responseBody;
            result.contentType = connection.contentType;
        }
        result.code = 1;
        owner.handleResult(result);
    }

    // A failed transfer (code -1, no message) is reported as a result, a cancelled one as cancelled
    public final void reportFailure(UploadResult result) {
        if (result.code == -1) owner.handleResult(result);
        else owner.handleCancel(result);
    }

    public final void finish() {
        monitor.stop();
        transferDialog.setVisibleState(false);
        finished = true;
    }
}
