/*
 * Implements the com.sun.net.ssl X509 trust interface by delegating to the SunX509 trust manager
 * built from a given key store. When a server chain is rejected, it asks the user in a Swing
 * dialog whether to continue. Client checks and accepted issuers pass straight through to the
 * delegate. A yes answer is kept in static state shared by all instances: the accepted leaf
 * certificate and the promptAccepted flag.
 */
package unnamed;

import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

public final class PromptingTrustManager implements X509TrustManager {
    /**
     * Reset to false by askToContinue(chain) before it prompts, so a certificate that has not been
     * accepted always shows the dialog.
     */
    public static boolean promptAccepted = false;
    private static X509Certificate acceptedCertificate = null;
    private X509TrustManager delegate = null;

    public PromptingTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory;
        TrustManager[] trustManagers;

        // getInstance throws NoSuchAlgorithmException when SunX509 is unavailable, and an empty
        // manager list is reported the same way.
        factory = TrustManagerFactory.getInstance("SunX509");
        factory.init(keyStore);

        trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("SunX509 trust manager not supported");
        }

        // Only the first manager is used, cast to the legacy X509 interface.
        delegate = (X509TrustManager) trustManagers[0];
    }

    public final boolean isClientTrusted(X509Certificate[] chain) {
        return delegate.isClientTrusted(chain);
    }

    public final boolean isServerTrusted(X509Certificate[] chain) {
        boolean trusted;

        // Only a single-certificate chain gets this date check: an expired or not-yet-valid
        // certificate goes straight to the user, and the delegate is not consulted.
        if (chain != null && chain.length == 1) {
            X509Certificate cert = chain[0];
            try {
                cert.checkValidity();
            } catch (CertificateException e) {
                return askToContinue(chain);
            }
        }
        // The chain must also pass the default trust manager; otherwise the user decides
        if (!(trusted = delegate.isServerTrusted(chain))) {
            return askToContinue(chain);
        }
        return trusted;
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

    // The answer is remembered only for the server certificate the user was asked about
    private static synchronized boolean askToContinue(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            return false;
        }
        // A certificate equal to one already accepted passes without a dialog; the synchronized
        // method keeps concurrent handshakes from prompting at the same time.
        if (acceptedCertificate != null && acceptedCertificate.equals(chain[0])) {
            return true;
        }
        promptAccepted = false;
        if (askToContinue()) {
            // Only the leaf chain[0] is remembered, replacing any certificate accepted earlier.
            acceptedCertificate = chain[0];
            return true;
        }
        return false;
    }

    // Asks the user unless an earlier answer was yes
    private static boolean askToContinue() {
        int response;
        if (!promptAccepted) {
            response = JOptionPane.showConfirmDialog(null, "The security certificate on this server is not valid or has expired. Do you wish to continue?", "Invalid Certificate", JOptionPane.YES_NO_OPTION);
            promptAccepted = (response == JOptionPane.YES_OPTION);
        }
        return promptAccepted;
    }
}
