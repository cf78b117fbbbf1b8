package unnamed;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * HttpConnection over TLS; a certificate that is not trusted is put to the user by
 * PromptingTrustManager.
 */
public final class HttpsConnection extends HttpConnection {
    public HttpsConnection(String url) throws MalformedURLException {
        super(url);
    }

    public final Socket createSocket(String host, int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new PromptingTrustManager(null) }, null);
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
            socket.startHandshake();
            return socket;
        }
        catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
    }
}
