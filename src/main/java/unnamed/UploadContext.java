/*
 * Serves as the base for file filters used by the uploader. It holds per-run state: a timestamped
 * temp directory, progress, the progress dialog and a failure flag. filterFiles returns the list
 * unchanged here, and w loads other classes by name in its place. tempPath and createTempFile map
 * source paths under tempDir and prepare parent directories for deletion on exit. setAllowedTypes
 * and setParams write the static allowedTypes and enabled that isAllowed and isEnabled read, so
 * those values are shared by every instance.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class UploadContext
{

    public UploadContext()
    {
        // Example: a tmpdir of /tmp gives /tmp/uploader1234, where the suffix is the current time
        // in milliseconds, so instances made in different milliseconds get different directories.
        tempDir = (new StringBuilder()).append(System.getProperty("java.io.tmpdir")).append(File.separator).append("uploader").append(Calendar.getInstance().getTimeInMillis()).toString();
        mimeMap = URLConnection.getFileNameMap();
    }

    public final void showProgress()
    {
        // An empty options array means the pane shows no buttons. The dialog is modeless, so the
        // caller keeps running while it is visible.
        Object aobj[] = new Object[0];
        pane = new JOptionPane();
        pane.setOptions(aobj);
        pane.setOptionType(JOptionPane.DEFAULT_OPTION);
        pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
        pane.setMessage(message);
        dialog = pane.createDialog(parentComponent, Messages.getMessage("upload"));
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    public List filterFiles(List list)
    {
        return list;
    }

    public final String tempPath(String s)
    {
        // On Windows, a drive prefix is dropped, so C:\docs\a.txt becomes tempDir followed by
        // \docs\a.txt.
        if(System.getProperty("os.name").indexOf("Windows") != -1 && s.length() > 1 && s.charAt(1) == ':')
        {
            return (new StringBuilder()).append(tempDir).append(s.substring(2, s.length())).toString();
        }
        // Otherwise an absolute path is appended as is, and a relative one gets a separator first,
        // so /home/a.txt becomes tempDir/home/a.txt.
        if(s.startsWith(File.separator))
            return (new StringBuilder()).append(tempDir).append(s).toString();
        else
            return (new StringBuilder()).append(tempDir).append(File.separator).append(s).toString();
    }

    public static void setAllowedTypes(String as[])
    {
        allowedTypes = as;
    }

    public static String extension(String s)
    {
        int i;
        // Returns the text after the last dot, lower-cased: photo.JPG gives jpg, archive.tar.gz
        // gives gz, and a name with no dot gives null.
        if((i = s.lastIndexOf(".")) != -1)
            return s.substring(i + 1).toLowerCase();
        else
            return null;
    }

    public void setParams(AppletSettings appletsettings)
    {
        params = appletsettings;
        String s;
        // enabled is true when filter_action is missing or exactly "reject". Any other value makes
        // isEnabled false, so disallowed types are no longer counted as rejections.
        enabled = (s = appletsettings.getParam("filter_action")) == null || s.equals("reject");
    }

    public final File createTempFile(String s)
    {
        // getParentFile returns null for a bare name with no directory part, so s is expected to
        // carry a directory, as tempPath output does.
        File file = new File(s);
        File file1;
        // A missing parent is created and scheduled for deletion. A parent that exists but is not
        // a directory sets failed and yields null.
        if(!(file1 = file.getParentFile()).exists())
        {
            file1.mkdirs();
            file1.deleteOnExit();
        } else
        if(!file1.isDirectory())
        {
            failed = true;
            return null;
        }
        // deleteOnExit only marks the path; the file itself is not created here.
        file.deleteOnExit();
        return file;
    }

    public static boolean isAllowed(File file)
    {
        // With no list set, every file passes. With a list, a file passes only if its lower-cased
        // extension exactly equals an entry, so a file without an extension is refused.
        if(allowedTypes == null)
            return true;
        String as[] = (String[])allowedTypes;
        String s;
        if((s = extension(file.getName())) != null)
        {
            for(int i = 0; i < as.length; i++)
                if(s.equals(as[i]))
                    return true;

        }
        return false;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static boolean isUrl(String s)
    {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public static boolean isMac()
    {
        return System.getProperty("os.name").equals("Mac OS X");
    }

    public boolean failed = false;
    public String tempDir;
    public FileNameMap mimeMap;
    /**
     * This flag is static, so the last setParams call on any instance decides it for all of them.
     */
    public static boolean enabled = true;
    public int progress = 0;
    public String message = "";
    public JOptionPane pane = null;
    public JDialog dialog;
    /**
     * Holds a String array or null; isAllowed casts it back to String[].
     */
    public static Object allowedTypes;
    public JComponent parentComponent;
    public AppletSettings params;
    // refreshes the progress dialog's message once a second
    public Timer progressTimer = new Timer(1000, new ActionListener() {

        public void actionPerformed(ActionEvent actionevent)
        {
            // The message is refreshed only once progress is above zero and a pane exists. It
            // shows message, the processed label and the count, for example "...: 3".
            if(progress > 0 && pane != null)
            {
                pane.setMessage((new StringBuilder()).append(message).append(Messages.getMessage("mess.proced")).append(": ").append(progress).toString());
                pane.repaint();
            }
        }

    });

}
