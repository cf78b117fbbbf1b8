/*
 * Runs one applet without a browser: open takes the applet class, code base and name=value
 * parameters from args, makes this object the applet's stub and context, sizes the frame from the
 * width and height parameters (500 by 350 when absent), then calls init and start.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser's Java plug-in, which hosted the applet: a frame holding it, the
 * applet's parameters and code base, and a context whose showDocument prints the page and
 * target it was asked to show.
 *
 * Usage: AppletHost APPLET_CLASS CODE_BASE_URL [name=value ...]
 */
public class AppletHost implements AppletStub, AppletContext {
    public final JFrame frame = new JFrame();
    public final Map parameters = new HashMap();
    public URL codeBase;
    public Applet applet;

    public static void main(String[] args) throws Exception {
        open(args).frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /**
     * Makes the applet named by args[0], gives it this stub, shows it in the frame and calls
     * init() then start(), as the plug-in did.
     */
    public static AppletHost open(String[] args) throws Exception {
        final AppletHost host = new AppletHost();
        host.codeBase = new URL(args[1]);
        for (int i = 2; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            host.parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        host.applet = (Applet) Class.forName(args[0]).newInstance();
        host.applet.setStub(host);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.frame.setTitle(args[0]);
                host.frame.getContentPane().add(host.applet);
                host.frame.setSize(size(host.getParameter("width"), 500), size(host.getParameter("height"), 350));
                host.frame.setVisible(true);
            }
        });
        host.applet.init();
        host.applet.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.frame.validate();
            }
        });
        return host;
    }

    private static int size(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }

    /**
     * This stub always gives null here, whereas a browser's applet context loads the clip from the
     * URL.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        System.out.println("showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return Collections.emptyList().iterator();
    }
}
