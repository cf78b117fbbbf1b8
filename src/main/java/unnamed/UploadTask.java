package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;

public final class UploadTask extends UploadState {

    /**
     * The do/while(false) lets each break skip straight to reporting. Success or failure reporting
     * and finish() run on every path that is not an unchecked exception.
     */
    public final void send(List files) {
        do {
            // With a total size of zero nothing is sent, and the status code is set to -1.
            if (transferDialog.totalSize != 0L) {
                monitor.start();
                try {
                    connection = url.startsWith("https") ? new HttpsConnection(url) : new HttpConnection(url);
                    setConnection(connection);
                    if (userAgent != null) connection.userAgent = userAgent;
                    uploadFiles(files.toArray(), null);

                    if (transferDialog.running) {
                        status.message = "Completed";
                        status.code = 1;
                    }
                    else if (status.code == -1) break;
                    else status.code = 0;
                }
                catch (IOException error) {
                    status.message = null;
                    status.code = -1;
                    transferDialog.running = false;
                    showError(Messages.getMessage("err.generic2"));
                    break;
                }
            }
            else {
                status.code = -1;
                showError(Messages.getMessage("err.zero"));
                break;
            }
        }
        while (false);
        // The report follows the running flag, not the status code.
        if (transferDialog.running) reportSuccess(status);
        else reportFailure(status);
        finish();
    }

    public final void uploadFiles(Object[] files, OutputStream connectionStream) {
        // The loop stops as soon as `running` clears. A socket or I/O error in one file goes to
        // its handler, which clears it.
        for (int index = 0; index < files.length && transferDialog.running; index++) {
            try {
                uploadFile((File) files[index], connectionStream);
            }
            catch (SocketException e) {
                handleSocketError(e);
            }
            catch (IOException e) {
                handleError(e);
            }
        }
    }

    /**
     * Each regular file is sent in its own request. Directories are walked recursively.
     */
    public final void uploadFile(File file, OutputStream connectionStream) throws IOException {
        FileInputStream fileStream;

        if (!file.isDirectory()) {
            transferDialog.showFile(file, "");
            setFiles(new File[] { file });
            fileSent = 0;
            fileStream = new FileInputStream(file);
            connection.open();
            connection.startRequest();
            connection.addHeader(new StringBuffer().append("Content-Type: multipart/form-data; boundary=").append(boundary).toString());
            // Element 0 of headerParts holds the file part's Content-Type line. It is cleared once
            // the file is sent.
            byte contentTypeLine[] = (byte[]) headerParts.get(0);
            // Content-Length adds up the file length, the part header, 2, the closing-boundary
            // bytes plus 2, and the Content-Type line plus 4. With boundary "xyz", a 1000-byte
            // file, a 100-character header and a 16-byte line, that is 1000+100+2+9+20 = 1131.
            long contentLength = file.length() + partHeader.length() + 2L
                    + (new StringBuffer().append("--").append(boundary).append("--").toString().getBytes().length + 2)
                    + (contentTypeLine.length + 4);
            connection.addHeader(new StringBuffer().append("Content-Length: ").append(Long.toString(contentLength)).toString());
            if (extraHeader != null) connection.addHeader(extraHeader);
            connection.endHeaders();
            OutputStream httpStream = connection.outputStream;
            connection.endHeaders();
            writeString(httpStream, partHeader.toString());
            httpStream.write(contentTypeLine);
            httpStream.write(newline);
            copyStream(fileStream, httpStream);
            httpStream.write(newline);
            // This counts the same Content-Type line plus 4 that the length term includes.
            totalSent += contentTypeLine.length + 4;
            writeString(httpStream, new StringBuffer().append("--").append(boundary).append("--").toString());
            httpStream.flush();
            // After a button press the body is not finished and no response is read. The
            // connection is closed right away.
            if (!transferDialog.buttonPressed) {
                connection.finishBody();
                connection.readResponse();
            }
            connection.close();
            fileStream.close();
            headerParts.clear();
            return;
        }
        uploadFiles(file.listFiles(), connectionStream);
    }
}
