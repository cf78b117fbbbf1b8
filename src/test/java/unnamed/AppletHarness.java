package unnamed;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.sylaza.dnd.DNDAppletPlus;

import host.AppletHost;
import server.UploadServer;

/**
 * Starts the upload server stand-in on a free port with the project's www/ pages, and
 * DNDAppletPlus in the host example pointed at it, as a user does by hand.
 */
public class AppletHarness {
    static final StringBuffer out = new StringBuffer();

    static {
        // keep what the program prints (showDocument, the page script calls) for the tests to read
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (out) {
                    out.append((char) b);
                }
            }
        }, true));
    }

    public Path dir;
    public File uploads;
    public UploadServer server;
    public int port;
    public AppletHost host;
    public DNDAppletPlus applet;
    public DropUploader uploader;

    public static AppletHarness start(String... params) throws Exception {
        AppletHarness harness = new AppletHarness();
        harness.dir = Files.createTempDirectory("applet");
        harness.uploads = harness.dir.resolve("uploads").toFile();
        harness.uploads.mkdirs();
        harness.server = new UploadServer(new File("www"), harness.uploads);
        harness.port = harness.server.start(0);
        String base = "http://127.0.0.1:" + harness.port + "/";
        List args = new ArrayList(Arrays.asList(new String[] { DNDAppletPlus.class.getName(), base, "url=" + base + "upload", "message=" + base + "init.html" }));
        args.addAll(Arrays.asList(params));
        harness.host = AppletHost.open((String[]) args.toArray(new String[0]));
        harness.applet = (DNDAppletPlus) harness.host.applet;
        harness.uploader = harness.applet.uploadPanel;
        return harness;
    }

    public void close() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        server.stop();
    }

    public static Transferable fileList(final File... files) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return new ArrayList(Arrays.asList(files));
            }
        };
    }

    // Drops the files on the applet and waits for the upload to end; returns the text shown
    public String drop(File... files) throws Exception {
        uploader.statusMessage = null;
        uploader.handleTransfer(fileList(files));
        return waitForResult();
    }

    public String waitForResult() throws Exception {
        for (int i = 0; i < 600 && uploader.statusMessage == null; i++) {
            Thread.sleep(50);
        }
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        return uploader.statusMessage;
    }

    /** The editor's text, or "" while a page is still being read into it. */
    public String editorText() {
        try {
            return uploader.editor.getText();
        } catch (RuntimeException loading) {
            return "";
        }
    }

    /** Waits for a message or question box, answers it with value and returns its text. */
    public static String answerDialog(final Object value) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    final JOptionPane pane = find((JDialog) window);
                    if (pane != null && pane.getOptions() == null) {
                        String text = String.valueOf(pane.getMessage());
                        // after the box's own "shown" event, which clears the value
                        Thread.sleep(100);
                        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                pane.setValue(value);
                            }
                        });
                        while (window.isShowing()) {
                            Thread.sleep(10);
                        }
                        return text;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static JOptionPane find(JDialog dialog) {
        return dialog.getContentPane().getComponentCount() > 0 && dialog.getContentPane().getComponent(0) instanceof JOptionPane ? (JOptionPane) dialog.getContentPane().getComponent(0) : null;
    }

    /** Clicks the button on the event thread, as a user does. */
    public static void click(final javax.swing.AbstractButton button) throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** A server that takes what is sent slowly (16 KB every 20 ms) and never answers. */
    public static int slowServer() throws IOException {
        final java.net.ServerSocket listener = new java.net.ServerSocket();
        listener.setReceiveBufferSize(16384);
        listener.bind(new java.net.InetSocketAddress("127.0.0.1", 0));
        Thread thread = new Thread() {
            public void run() {
                try {
                    java.net.Socket socket = listener.accept();
                    byte[] buffer = new byte[16384];
                    while (socket.getInputStream().read(buffer) != -1) {
                        Thread.sleep(20);
                    }
                    listener.close();
                } catch (Exception e) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    /** The progress bar shown in a window or in the applet, or null. */
    public static javax.swing.JProgressBar progressBar() {
        for (Window window : Window.getWindows()) {
            java.awt.Component bar = window.isShowing() ? find(window, javax.swing.JProgressBar.class) : null;
            if (bar != null && bar.isShowing()) return (javax.swing.JProgressBar) bar;
        }
        return null;
    }

    static java.awt.Component find(java.awt.Container container, Class type) {
        for (java.awt.Component child : container.getComponents()) {
            java.awt.Component found = type.isInstance(child) ? child : child instanceof java.awt.Container ? find((java.awt.Container) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the labels beside the bar. */
    public static String labels(java.awt.Container container) {
        StringBuffer text = new StringBuffer();
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof javax.swing.JLabel) text.append(((javax.swing.JLabel) child).getText()).append('|');
            else if (child instanceof java.awt.Container) text.append(labels((java.awt.Container) child));
        }
        return text.toString();
    }

    public File file(String name, int size) throws IOException {
        File file = dir.resolve("in").resolve(name).toFile();
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes);
        stream.close();
        return file;
    }

    public String log() throws IOException {
        File log = new File(uploads, "uploads.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    public static String printed() {
        synchronized (out) {
            return out.toString();
        }
    }
}
