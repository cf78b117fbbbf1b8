package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
 * One HTTP/1.0 request at a time over a socket: open, the request line and headers (startRequest,
 * then addHeader for more, then endHeaders ends them), the body written to outputStream, and the
 * reply read to the end of the stream. The reply's body and Content-Type are kept.
 */
public class HttpConnection {
    public URL url;
    public String method = "POST";
    public String referer, userAgent;
    public OutputStream outputStream;
    public Socket socket;
    public boolean headersEnded;
    public int responseCode;
    public String contentType, responseBody;

    public HttpConnection(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    public final void open() throws IOException {
        close();
        responseBody = null;
        headersEnded = false;
        socket = createSocket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        outputStream = new BufferedOutputStream(socket.getOutputStream());
    }

    // The request line and the headers every request carries
    public final void startRequest() throws IOException {
        addHeader(new StringBuffer().append(method).append(" ").append(url.getFile().equals("") ? "/" : url.getFile()).append(" HTTP/1.0").toString());
        addHeader(new StringBuffer().append("Host: ").append(url.getHost()).append(url.getPort() == -1 ? "" : ":" + url.getPort()).toString());
        if (userAgent != null) addHeader("User-Agent: " + userAgent);
        if (referer != null) addHeader("Referer: " + referer);
    }

    public final void addHeader(String header) throws IOException {
        outputStream.write(header.getBytes("UTF-8"));
        outputStream.write(13);
        outputStream.write(10);
    }

    // Ends the headers; a second call does nothing
    public final void endHeaders() throws IOException {
        if (!headersEnded) {
            outputStream.write(13);
            outputStream.write(10);
            headersEnded = true;
        }
    }

    public final void finishBody() throws IOException {
        outputStream.flush();
    }

    /**
     * Reads the status line, the headers and the body up to the end of the stream, once per
     * request. A status of 400 or more is an IOException.
     */
    public final void readResponse() throws IOException {
        if (responseBody != null) return;
        endHeaders();
        outputStream.flush();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String statusLine = readLine(in);
        String charset = "UTF-8";

        if (statusLine == null || !statusLine.startsWith("HTTP/")) {
            throw new IOException("No HTTP reply from " + url);
        }
        responseCode = Integer.parseInt(statusLine.split(" ")[1]);
        contentType = "text/plain";
        String line;
        while ((line = readLine(in)) != null && !line.equals("")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                contentType = line.substring(13).trim();
                if (contentType.toLowerCase().indexOf("charset=") != -1) {
                    charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).trim();
                }
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        close();
        responseBody = new String(body.toByteArray(), charset);
        if (responseCode >= 400) {
            throw new IOException(new StringBuffer().append(statusLine).append(" from ").append(url).toString());
        }
    }

    public final String getResponseBody() throws IOException {
        readResponse();
        return responseBody;
    }

    public final void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') line.append((char) ch);
        }
        return ch == -1 && line.length() == 0 ? null : line.toString();
    }
}
