package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applet with an ftp:// url against Apache FtpServer on 127.0.0.1, user "u" with password
 * "p" and write permission, home folder home/ with in/ and in/existing/ already there.
 */
public class FtpUploadTest {
    @TempDir
    Path home;

    FtpServer server;
    int port;
    AppletHarness harness;

    @BeforeEach
    void startServer() throws Exception {
        Files.createDirectories(home.resolve("in").resolve("existing"));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        user.setHomeDirectory(home.toString());
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        users.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterEach
    void stop() {
        if (harness != null) harness.close();
        server.stop();
        // an error box left by a failed test would be answered by the next one
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    void assertArrived(File local, String remote) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(home.resolve(remote)), remote);
    }

    @Test
    void filesAndFolderTreesArriveAtTheirRemotePaths() throws Exception {
        harness = AppletHarness.start("url=ftp://u:p@127.0.0.1:" + port + "/in");
        File one = harness.file("one.txt", 1000);
        File two = harness.file("two.bin", 70000);
        File top = harness.file("tree/top.bin", 20000);
        File deep = harness.file("tree/sub/deep.txt", 300);
        File kept = harness.file("existing/kept.bin", 5000);

        String shown = harness.drop(one, two, top.getParentFile(), kept.getParentFile());

        assertEquals(1, harness.applet.getUploadStatus(), shown);
        assertArrived(one, "in/one.txt");
        assertArrived(two, "in/two.bin");
        assertArrived(top, "in/tree/top.bin");
        assertArrived(deep, "in/tree/sub/deep.txt");
        assertArrived(kept, "in/existing/kept.bin");
        // one STOR reply per line
        assertEquals(5, shown.trim().split("\n").length, shown);
        assertTrue(shown.startsWith("226"), shown);
    }

    @Test
    void aWrongPasswordShowsTheServerReplyAndEndsFailed() throws Exception {
        harness = AppletHarness.start("url=ftp://u:wrong@127.0.0.1:" + port + "/in");
        File one = harness.file("one.txt", 1000);

        harness.uploader.statusMessage = null;
        harness.uploader.handleTransfer(AppletHarness.fileList(one));
        String error = AppletHarness.answerDialog(JOptionPane.OK_OPTION);
        harness.waitForResult();

        assertTrue(error != null && error.indexOf("530") != -1, error);
        assertEquals(-1, harness.applet.getUploadStatus());
        assertFalse(harness.uploader.uploadPending);
        assertFalse(home.resolve("in/one.txt").toFile().exists());
    }
}
