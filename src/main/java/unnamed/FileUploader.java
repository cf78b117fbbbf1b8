/*
 * Uploads a list of files and folders to a server within a session keyed by a hash. A cmd=0 GET
 * obtains the hash, each file gets a cmd=1 GET that reports how many bytes the server already
 * holds, POSTs then send the rest, and a final cmd=2 or cmd=3 GET closes the session. State
 * inherited from UploadState (connection, offset, totalSent, hashValue, transferDialog) carries
 * progress between the methods, so uploadFile relies on the offset that uploadEntries sets just
 * before calling it. Every path through send ends in finishUpload.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.swing.JOptionPane;

public final class FileUploader extends UploadState {
    /**
     * Base of every request URL, set in send: the upload URL, then "?" or "&" depending on whether
     * it already has a query, then the encoded parent folder and a trailing "&".
     */
    public String queryPrefix = "";

    public final void send(List nodeList) {
        // A selection whose total size is 0 shows an error and ends without contacting the server.
        if (transferDialog.totalSize == 0) {
            JOptionPane.showMessageDialog(parentComponent, Messages.getMessage("err.generic2"));
            finishUpload();
            return;
        }

        monitor.start();
        try {
            parentQuery = "userfile_parent=" + URLEncoder.encode(parentFolder, "UTF-8");
            queryPrefix = this.url + (hasQuery ? "&" : "?") + parentQuery + "&";

            connection = this.url.startsWith("https") ? new HttpsConnection(this.url) : new HttpConnection(this.url);
            setConnection(connection);

            if (referer != null) {
                connection.referer = referer;
            }

            // The hash loaded here is sent with cmd=0, and the server's reply then replaces it.
            loadHash();
            connection.url = new URL(queryPrefix+"cmd=0&hash="+hashValue);
            connection.method = "GET";
            connection.open();
            connection.startRequest();
            connection.endHeaders();

            hashValue = connection.getResponseBody();
            // Only a reply that starts with "0" and ends with "1" is accepted as a hash
            if (hashValue != null) {
                hashValue = hashValue.trim();
                if (hashValue.startsWith("0")
                        && hashValue.endsWith("1")) {
                    saveHash();
                } else {
                    hashValue = "";
                }
            } else {
                hashValue = "";
            }
            // An empty or rejected reply goes to the IOException handler below, which reports
            // failure and still calls finishUpload.
            if (hashValue.equals("")) {
                throw new IOException("Server returned an unrecognized response");
            }

            // Recurses into folders and returns early once transferDialog.running turns false,
            // which selects the closing command below.
            uploadEntries(nodeList.toArray(), null);

            // A transfer that is still running sends cmd=2 and deletes the stored hash; a stopped
            // one sends cmd=3, and deleteHash is not called.
            if (transferDialog.running) {
                connection.url = new URL(queryPrefix+"cmd=2&hash="+hashValue);

                deleteHash();
            } else {
                connection.url = new URL(queryPrefix+"cmd=3&hash="+hashValue);
            }

            connection.method = "GET";
            connection.open();
            connection.startRequest();
            connection.endHeaders();

            status.message = connection.getResponseBody();
            finished = true;

            // direction is 0 for a download dialog and 1 otherwise; both branches report success.
            if (transferDialog.isDownload) {
                status.direction = 0;
                reportSuccess(status);
            } else {
                status.direction = 1;
                reportSuccess(status);
            }
            finishUpload();
        } catch (IOException error) {
            handleError(error);
            reportFailure(status);
            finishUpload();
        }
    }

    public final void uploadEntries(Object[] fileNodes, OutputStream connectionStream) {
        File fileNode;
        int retryAttempts = 0;
        // These values are parsed before the loop and outside any try, so a non-numeric
        // retry.count or retry.delay throws NumberFormatException before any file is sent.
        // retry.delay defaults to 1000 ms.
        int retryCount = (params.getParam("retry.count") != null) ? Integer.parseInt(params.getParam("retry.count")) : 0;
        int retryDelay = (params.getParam("retry.delay") != null) ? Integer.parseInt(params.getParam("retry.delay")) : 1000;

        for (int i = 0; i < fileNodes.length && transferDialog.running; i++) {
            try {
                fileNode = (File) fileNodes[i];
                if (fileNode.isDirectory()) {
                    // listFiles returns null for a folder it cannot read; the NullPointerException
                    // this causes in the recursive call is caught by this call's outer handler,
                    // and that folder is skipped.
                    uploadEntries(fileNode.listFiles(), null);
                } else if (UploadContext.isAllowed(fileNode)) {
                    try {
                        // Example: a 5000-byte file named a.txt requests queryPrefix +
                        // "bytecount=5000&fname=a.txt&cmd=1&hash=" + hashValue.
                        connection.url = new URL(queryPrefix+"bytecount="+fileNode.length()+"&fname="+URLEncoder.encode(fileNameOf(fileNode), "UTF-8")+"&cmd=1&hash="+hashValue);
                        connection.method = "GET";
                        connection.open();
                        connection.startRequest();
                        connection.endHeaders();
                        connection.readResponse();

                        String reply = connection.getResponseBody();

                        // Offset already stored on the server, or -1 if the reply is not a number
                        try {
                            offset = Long.parseLong(reply.trim());
                        } catch (NumberFormatException error) {
                            offset = -1;
                        }
                        uploadFile(fileNode, connectionStream);
                        // Resetting after each success gives every file its own retry budget.
                        retryAttempts = 0;
                    } catch (Exception error) {
                        try {
                            Thread.sleep(retryDelay);
                        } catch (Exception e) {}

                        // Retry the same file; give up once the retry count is reached (0 means no limit)
                        if (retryAttempts == retryCount && retryCount != 0) {
                            transferDialog.running = false;
                            // The rethrown error leaves the inner try and is handled by the outer
                            // catches, after which the loop ends because running is false.
                            throw error;
                        }
                        // Decrementing i makes the loop's i++ revisit the same file. Example: with
                        // retryCount 2, the file gets a first try and two retries, and the third
                        // failure stops the transfer.
                        i--;
                        retryAttempts++;
                    }
                }
            } catch (SocketException error) {
                // Socket failures and other errors are handled separately; both let the loop
                // continue with the next node while running is true.
                handleSocketError(error);
            } catch (Exception error) {
                handleError(error);
            }
        }
    }

    /**
     * Sends fileNode from the current offset in POSTs of at most chunkSize bytes until offset
     * reaches the file length; copyChunked advances offset and totalSent as it writes.
     */
    public final void uploadFile(File fileNode, OutputStream connectionStream) throws IOException {
        InputStream inputStream;
        String fileUrl;

        transferDialog.showFile(fileNode, "");
        inputStream = new FileInputStream(fileNode);

        // Bytes the server already holds count as sent, and a file the server already holds in
        // full is skipped. Example: offset 3000 on a 5000-byte file skips 3000 bytes and posts the
        // remaining 2000.
        if (offset > -1) {
            totalSent += offset;
            if (offset >= fileNode.length()) {
                inputStream.close();
                return;
            }
            inputStream.skip(offset);
        } else {
            // An unknown offset (-1) restarts the file from byte 0.
            offset = 0;
        }

        fileUrl = queryPrefix+"fname="+URLEncoder.encode(fileNameOf(fileNode), "UTF-8");
        while (offset < fileNode.length()) {
            connection.url = new URL(fileUrl+"&offset="+offset+"&hash="+hashValue);
            connection.method = "POST";
            connection.open();
            connection.startRequest();

            long postSize;
            if (offset != -1) {
                // Example: chunkSize 1024, length 5000 and offset 4096 give postSize 904;
                // chunkSize 0 sends the whole remainder in one POST.
                postSize = (chunkSize == 0) ? fileNode.length() - offset : Math.min(chunkSize, fileNode.length() - offset);
            } else {
                postSize = (chunkSize == 0) ? fileNode.length() : Math.min(chunkSize, fileNode.length());
            }

            connection.addHeader("Content-type: application/octet-stream");
            connection.addHeader("Content-length: "+postSize);
            connection.endHeaders();
            copyChunked(inputStream, connection.outputStream);

            // If the transfer is cancelled during the copy, the connection is closed without
            // reading a reply and the loop is left; the input stream is still closed after the
            // loop.
            if (!transferDialog.running) {
                connection.close();
                break;
            }

            connection.readResponse();
            connection.getResponseBody();
            connection.close();
        }
        inputStream.close();
    }

    // Copies at most one chunk of chunkSize bytes, or the whole stream when chunkSize is 0
    private void copyChunked(InputStream in, OutputStream out) throws IOException {
        // Reads in 2048-byte pieces, never more than the chunk has left, and stops when a read
        // returns fewer than 2048 bytes or -1. Example: with chunkSize 5000 it reads 2048, 2048,
        // then 904 and stops; with chunkSize 1024 it does one read of 1024 and stops.
        byte[] buf = new byte[2048];
        int count, chunkLeft;

        if (chunkSize == 0) {
            super.copyStream(in, out);
            return;
        }

        chunkLeft = chunkSize;
        do {
            count = in.read(buf, 0, Math.min(buf.length, chunkLeft));
            if (count != -1) {
                out.write(buf, 0, count);
                totalSent += count;
                offset += count;
                chunkLeft -= count;
            }
            if (!transferDialog.running) {
                if (parentComponent != null) {
                    // On cancel, the wait cursor is cleared before returning.
                    parentComponent.setCursor(null);
                }
                return;
            }
        } while (count >= buf.length);
    }

    /**
     * Stops the monitor, hides the dialog and resets finished to false.
     */
    public final void finishUpload() {
        monitor.stop();
        transferDialog.setVisibleState(false);
        finished = false;
    }
}
