// This is a stand-in for the upload server that the applet talks to (a
// server-side script), written for local runs and tests; it is not part of
// the applet.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.util.Streams;

/**
 * The JDK's HttpServer refuses a request target starting with "//" (which the applet sends,
 * e.g. "GET //radupload_properties.txt"), so the public ports are plain (or TLS) sockets that
 * forward each connection to an internal HttpServer, writing such a target as an absolute URI
 * ("http://127.0.0.1//radupload_properties.txt"), which the JDK accepts; the path is unchanged.
 */
public class UploadServer implements HttpHandler {

    private final File wwwDir;
    private final File uploadDir;
    private final SecureRandom random = new SecureRandom();
    private final List<ServerSocket> fronts = new ArrayList<ServerSocket>();
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
    private ExecutorService pool;
    private HttpServer backend;

    public UploadServer(File wwwDir, File uploadDir) {
        this.wwwDir = wwwDir;
        this.uploadDir = uploadDir;
    }

    /** Listens on 127.0.0.1:port (0 = any free port); returns the bound port. */
    public int start(int port) throws IOException {
        return listen(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    /** The same over TLS, with a self-signed certificate made now; returns the bound port. */
    public int startTls(int port) throws Exception {
        SSLContext ctx = makeSslContext();
        return listen(ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
    }

    public synchronized void stop() {
        for (ServerSocket ss : fronts) {
            try {
                ss.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        fronts.clear();
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            open.clear();
        }
        if (backend != null) {
            backend.stop(0);
            backend = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    private synchronized int listen(final ServerSocket ss) throws IOException {
        if (backend == null) {
            uploadDir.mkdirs();
            pool = Executors.newCachedThreadPool();
            backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            backend.createContext("/", this);
            backend.setExecutor(pool);
            backend.start();
        }
        final int backendPort = backend.getAddress().getPort();
        final ExecutorService threads = pool;
        fronts.add(ss);
        threads.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket client = ss.accept();
                    synchronized (UploadServer.this) {
                        if (!fronts.contains(ss)) {
                            client.close();
                            continue;
                        }
                        open.add(client);
                    }
                    threads.execute(() -> {
                        forward(client, backendPort, threads);
                        open.remove(client);
                    });
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        });
        return ss.getLocalPort();
    }

    /** Copies one connection to the internal server and back, fixing up the request line. */
    private static void forward(Socket client, int backendPort, ExecutorService threads) {
        try (Socket up = new Socket("127.0.0.1", backendPort); Socket c = client) {
            final InputStream in = c.getInputStream();
            final OutputStream upOut = up.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0 && b != '\n' && line.size() < 65536) {
                line.write(b);
            }
            String first = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            upOut.write((first.replaceFirst("^(\\S+ )//", "$1http://127.0.0.1//") + "\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            threads.execute(() -> {
                try {
                    copy(in, upOut);
                    up.shutdownOutput();
                } catch (IOException ignored) {
                    // either side closed
                }
            });
            copy(up.getInputStream(), c.getOutputStream());
        } catch (Exception e) {
            // client went away
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    /** Makes a self-signed certificate with keytool and an SSLContext that uses it. */
    private static SSLContext makeSslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        File dir = Files.createTempDirectory("uploadserver").toFile();
        File store = new File(dir, "server.p12");
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            byte[] out = readAll(p.getInputStream());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            store.delete();
            dir.delete();
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        System.out.println(ex.getRequestMethod() + " " + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        try {
            Map<String, String> q = parseQuery(uri.getRawQuery());
            if (q.containsKey("cmd") || q.containsKey("fname")) {
                resumable(ex, q);
            } else if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                multipart(ex);
            } else {
                serveFile(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "error: " + e + "\n");
            } catch (IOException ignored) {
                // the reply was already under way, or the client went away
            }
        } finally {
            ex.close();
        }
    }

    // ---- static files ----

    private void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath() == null ? "/" : ex.getRequestURI().getPath();
        path = path.replaceAll("/+", "/");
        String rel = path.replaceFirst("^/", "");
        File f = rel.isEmpty() ? wwwDir : safeFile(wwwDir, rel);
        if (f == null) {
            send(ex, 403, "text/plain", "forbidden\n");
            return;
        }
        if (f.isDirectory()) {
            f = new File(f, "index.html");
        }
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found: " + path + "\n");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // ---- multipart/form-data ----

    private void multipart(final HttpExchange ex) throws IOException {
        final String type = ex.getRequestHeaders().getFirst("Content-Type");
        String len = ex.getRequestHeaders().getFirst("Content-Length"); // the header name is case-blind
        final long length = len == null ? -1 : Long.parseLong(len.trim());
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            send(ex, 400, "text/plain", "expected multipart/form-data\n");
            return;
        }
        UploadContext ctx = new UploadContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return type; }
            @Deprecated
            public int getContentLength() { return (int) Math.min(length, Integer.MAX_VALUE); }
            public long contentLength() { return length; }
            public InputStream getInputStream() { return ex.getRequestBody(); }
        };
        // streaming API: parseRequest() is overloaded with a servlet type and needs javax.servlet to compile
        List<String> lines = new ArrayList<String>();
        try {
            FileUpload upload = new FileUpload();
            upload.setHeaderEncoding("UTF-8");
            FileItemIterator it = upload.getItemIterator(ctx);
            while (it.hasNext()) {
                FileItemStream item = it.next();
                InputStream in = item.openStream();
                try {
                    if (item.isFormField()) {
                        String value = Streams.asString(in, "UTF-8");
                        log("field " + item.getFieldName() + " " + value);
                        lines.add(item.getFieldName() + " = " + value);
                        continue;
                    }
                    String name = item.getName() == null ? "" : item.getName().replaceFirst("^/+", "");
                    if (name.isEmpty()) {
                        continue; // a file input left empty
                    }
                    File target = safeFile(uploadDir, name);
                    if (target == null) {
                        send(ex, 400, "text/plain", "bad file name: " + item.getName() + "\n");
                        return;
                    }
                    target.getParentFile().mkdirs();
                    long size = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    log("file " + item.getFieldName() + " " + name + " " + size);
                    lines.add(item.getFieldName() + ": " + name + " (" + size + " bytes)");
                } finally {
                    in.close();
                }
            }
        } catch (FileUploadException e) {
            send(ex, 400, "text/plain", "bad multipart request: " + e.getMessage() + "\n");
            return;
        }
        if (lines.isEmpty()) {
            send(ex, 400, "text/plain", "no parts found in the multipart request\n");
            return;
        }
        send(ex, 200, "text/html; charset=UTF-8", page("Upload received", lines));
    }

    // ---- resumable (chunked) protocol ----

    private void resumable(HttpExchange ex, Map<String, String> q) throws IOException {
        String cmd = q.get("cmd");
        String hash = q.get("hash") == null ? "" : q.get("hash");
        File partial = new File(uploadDir, ".partial");
        File hashDir = hash.matches("[0-9A-Za-z]+") ? new File(partial, hash) : null;
        boolean known = hashDir != null && hashDir.isDirectory();

        if ("0".equals(cmd)) {
            if (!known) {
                hash = String.format("0%030x1", new BigInteger(120, random)); // "0" + 30 hex digits + "1"
                new File(partial, hash).mkdirs();
            }
            send(ex, 200, "text/plain", hash);
            return;
        }
        if ("3".equals(cmd)) {
            log("cancelled " + hash);
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        if (!known) {
            send(ex, 404, "text/plain", "unknown hash: " + hash + "\n");
            return;
        }
        if ("2".equals(cmd)) {
            finish(ex, hashDir);
            return;
        }
        String fname = q.get("fname");
        File target = fname == null ? null : safeFile(hashDir, fname);
        if (target == null) {
            send(ex, 400, "text/plain", "bad or missing fname\n");
            return;
        }
        if ("1".equals(cmd)) {
            send(ex, 200, "text/plain", String.valueOf(target.isFile() ? target.length() : 0));
        } else if (cmd == null && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
            long offset = q.get("offset") == null ? 0 : Long.parseLong(q.get("offset"));
            long written = writeChunk(ex.getRequestBody(), target, offset);
            log("chunk " + fname + " " + offset + " " + written);
            send(ex, 200, "text/plain", String.valueOf(offset + written));
        } else {
            send(ex, 400, "text/plain", "unknown command\n");
        }
    }

    /** Writes the body at offset; keeps whatever arrived if the body ends short. */
    private static long writeChunk(InputStream in, File target, long offset) throws IOException {
        target.getParentFile().mkdirs();
        long written = 0;
        try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
            raf.seek(offset);
            byte[] buf = new byte[65536];
            int n;
            try {
                while ((n = in.read(buf)) > 0) {
                    raf.write(buf, 0, n);
                    written += n;
                }
            } catch (IOException e) {
                System.out.println("chunk ended short after " + written + " bytes: " + e.getMessage());
            }
            raf.setLength(offset + written);
        }
        return written;
    }

    /** Moves every file of the hash folder to the same relative path under uploadDir. */
    private void finish(HttpExchange ex, File hashDir) throws IOException {
        Path root = hashDir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        List<String> lines = new ArrayList<String>();
        for (Path src : files) {
            String name = root.relativize(src).toString().replace(File.separatorChar, '/');
            File dst = new File(uploadDir, name);
            dst.getParentFile().mkdirs();
            long size = Files.size(src);
            Files.move(src, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log("done " + name + " " + size);
            lines.add(name + " (" + size + " bytes)");
        }
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        send(ex, 200, "text/html; charset=UTF-8", page("Upload complete", lines));
    }

    // ---- helpers ----

    private synchronized void log(String line) throws IOException {
        uploadDir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(uploadDir, "uploads.log"), true),
                StandardCharsets.UTF_8)) {
            w.write(line + "\n");
        }
    }

    /** Resolves a relative path with '/' under base; null if it has a ".." part or leaves base. */
    private static File safeFile(File base, String rel) throws IOException {
        if (Arrays.asList(rel.split("[/\\\\]")).contains("..")) {
            return null;
        }
        File f = new File(base, rel);
        String root = base.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(root) ? f : null;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String page(String title, List<String> lines) {
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body>\n");
        html.append("<h1>").append(title).append("</h1>\n<ul>\n");
        for (String line : lines) {
            html.append("<li>").append(escape(line)).append("</li>\n");
        }
        return html.append("</ul>\n</body></html>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a reply with an explicit length and closes the connection afterwards. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        try {
            readAll(ex.getRequestBody()); // drain what the client still sends
        } catch (IOException ignored) {
            // body ended short
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: UploadServer <port> <wwwDir> <uploadDir> [tlsPort]");
            System.exit(2);
        }
        UploadServer server = new UploadServer(new File(args[1]), new File(args[2]));
        String dirs = "/ (files from " + args[1] + ", uploads to " + args[2] + ")";
        System.out.println("upload server on http://127.0.0.1:" + server.start(Integer.parseInt(args[0])) + dirs);
        if (args.length > 3) {
            System.out.println("upload server on https://127.0.0.1:" + server.startTls(Integer.parseInt(args[3])) + dirs);
        }
        // the listening threads keep the JVM running
    }
}
