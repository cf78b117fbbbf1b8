package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Uploads to a url of the form ftp://user:password@host:port/folder (RFC 959): logs in, changes
 * to the folder and stores each file in binary mode over a passive data connection. A dropped
 * folder is made on the server unless a LIST shows it is there, then filled the same way.
 */
public final class FtpUploader extends UploadConnection {
    public Socket control, data;
    public BufferedReader reader;
    public OutputStream writer;
    // the server's replies to the STORs, one per line
    public StringBuffer replies = new StringBuffer();

    public void send(List files) {
        monitor.start();
        try {
            login(new URL(url));
            for (int i = 0; i < files.size() && transferDialog.running; i++) {
                sendFile((File) files.get(i));
            }
            if (transferDialog.running) {
                command("QUIT", "2");
                status.message = replies.toString();
                status.contentType = "text/plain";
                reportSuccess(status);
            }
            else reportFailure(status);
        }
        catch (IOException e) {
            handleError(e);
            reportFailure(status);
        }
        close(data);
        close(control);
        finish();
    }

    public final void login(URL address) throws IOException {
        String user = "anonymous", password = "";
        String info = address.getUserInfo();

        if (info != null) {
            int colon = info.indexOf(':');
            user = URLDecoder.decode(colon == -1 ? info : info.substring(0, colon), "UTF-8");
            if (colon != -1) password = URLDecoder.decode(info.substring(colon + 1), "UTF-8");
        }
        control = new Socket(address.getHost(), address.getPort() == -1 ? 21 : address.getPort());
        reader = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
        writer = control.getOutputStream();
        Protocol.setVersion(check(readReply(), "2"));
        if (command(new StringBuffer().append("USER ").append(user).toString(), "23").startsWith("3")) {
            command(new StringBuffer().append("PASS ").append(password).toString(), "2");
        }
        String system = command("SYST", "2345");
        Protocol.setOsName(system.startsWith("2") ? system : "");
        command("TYPE I", "2");

        StringTokenizer folders = new StringTokenizer(address.getPath(), "/");
        while (folders.hasMoreTokens()) {
            command(new StringBuffer().append("CWD ").append(URLDecoder.decode(folders.nextToken(), "UTF-8")).toString(), "2");
        }
    }

    // A file is stored in the current remote folder, a folder is made there and filled
    public final void sendFile(File file) throws IOException {
        if (file.isDirectory()) {
            if (!exists(file.getName())) {
                command(new StringBuffer().append("MKD ").append(file.getName()).toString(), "2");
            }
            command(new StringBuffer().append("CWD ").append(file.getName()).toString(), "2");
            File[] children = file.listFiles();
            for (int i = 0; i < children.length && transferDialog.running; i++) {
                sendFile(children[i]);
            }
            if (transferDialog.running) command("CWD ..", "2");
            return;
        }
        transferDialog.showFile(file, "");
        fileSent = 0;
        FileInputStream in = new FileInputStream(file);
        try {
            openData();
            command(new StringBuffer().append("STOR ").append(file.getName()).toString(), "1");
            OutputStream out = data.getOutputStream();
            copyStream(in, out);
            out.flush();
            close(data);
            // After a cancel the reply to the cut transfer is not waited for
            if (transferDialog.running) {
                replies.append(check(readReply(), "2")).append("\n");
            }
        }
        finally {
            in.close();
        }
    }

    // Whether the current remote folder lists a folder of that name
    public final boolean exists(String name) throws IOException {
        openData();
        command("LIST", "1");
        BufferedReader listing = new BufferedReader(new InputStreamReader(data.getInputStream(), "UTF-8"));
        boolean found = false;
        String line;

        while ((line = listing.readLine()) != null) {
            Protocol entry = Protocol.create(line);
            if (entry != null && entry.getName().equals(name) && entry.getEntry().directory) {
                found = true;
            }
        }
        close(data);
        check(readReply(), "2");
        return found;
    }

    // PASV: "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)"; the data connection goes to the
    // control connection's host
    public final void openData() throws IOException {
        String reply = command("PASV", "2");
        int start = reply.indexOf('(');
        int end = reply.indexOf(')', start);
        if (start == -1 || end == -1) throw new IOException(reply);
        String[] numbers = reply.substring(start + 1, end).split(",");
        if (numbers.length != 6) throw new IOException(reply);
        int port = Integer.parseInt(numbers[4].trim()) * 256 + Integer.parseInt(numbers[5].trim());
        data = new Socket(control.getInetAddress(), port);
    }

    // Sends a command and returns the reply, which must start with one of the expected digits
    public final String command(String line, String expected) throws IOException {
        writer.write(new StringBuffer().append(line).append("\r\n").toString().getBytes("UTF-8"));
        writer.flush();
        return check(readReply(), expected);
    }

    public final String check(String reply, String expected) throws IOException {
        if (expected.indexOf(reply.charAt(0)) == -1) throw new IOException(reply);
        return reply;
    }

    // A reply is "ddd text", or lines from "ddd-text" up to one starting "ddd "
    public final String readReply() throws IOException {
        String line = reader.readLine();
        if (line == null || line.length() < 3) throw new IOException(new StringBuffer().append("Bad reply from the FTP server: ").append(line).toString());
        StringBuffer reply = new StringBuffer(line);
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = new StringBuffer().append(line.substring(0, 3)).append(" ").toString();
            do {
                line = reader.readLine();
                if (line == null) throw new IOException(reply.toString());
                reply.append("\n").append(line);
            }
            while (!line.startsWith(end));
        }
        return reply.toString();
    }

    public final void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        }
        catch (IOException e) {
        }
    }
}
