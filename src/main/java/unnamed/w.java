package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class w extends DropUploader
{
    public String redirectUrl;
    public boolean rejected;
    public UploadContext filter;
    public int fileCount;
    private Hashtable textFields;

    public w()
    {
        rejected = false;
        filter = new UploadContext();
        fileCount = 0;
        textFields = new Hashtable();
    }

    public final void checkFile(File file)
    {
        if(rejected)
            return;
        if(file.isDirectory())
        {
            if(file.getName().equals(".") || file.getName().equals(".."))
                return;
            File afile[] = file.listFiles();
            if(afile == null)
                return;
            for(int i = 0; i < afile.length; i++)
                checkFile(afile[i]);

            return;
        }
        if(maxFileSize != 0L && file.length() > maxFileSize)
        {
            rejected = true;
            return;
        }
        if(UploadContext.isAllowed(file))
        {
            totalBytes += file.length();
            fileCount++;
        } else
        {
            rejected = UploadContext.isEnabled();
        }
    }

    public void uploadFiles(final List files)
    {
        if(settings.isEnabled("embed_monitor") && uploadPending)
        {
            System.out.println("files were dropped but the upload was rejected");
            return;
        }
        Thread thread = new Thread() {

            public void run()
            {
                fileCount = 0;
                String s;
                if(w.isFilterEnabled(w.this) && (s = getSetting("allow_types")) != null && !s.equals(""))
                    UploadContext.setAllowedTypes(s.split(","));
                List list = files;
                // wait cursor while the files are prepared
                scrollPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                totalBytes = 0L;
                rejected = false;
                if(settings != null)
                {
                    String s1 = null;
                    if(settings.isEnabled("bachelor"))
                    {
                        if(uploadPending || list.size() > 1 || list.size() == 1 && ((File)list.get(0)).isDirectory())
                        {
                            if((s1 = getSetting("angry_bachelor")) == null)
                                s1 = "Please select just one file.";
                            showError(s1);
                            scrollPane.setCursor(null);
                            return;
                        }
                    }
                        try
                        {
                            int i;
                            if((i = Integer.parseInt(getSetting("num_files"))) < list.size())
                            {
                                s1 = (new StringBuffer()).append("Please select just ").append(i).append(" files.").toString();
                                showError(s1);
                                scrollPane.setCursor(null);
                                return;
                            }
                        }
                        catch(Exception exception) { }
                    if(w.isImageEnabled(w.this) && (settings.isEnabled("scale_images") || settings.getParam("watermark") != null))
                    {
                        try
                        {
                            settings.setValue("watermark.noresize", settings.isEnabled("scale_images") ? "0" : "1");
                            filter = (UploadContext)Class.forName("unnamed.JpegScaler").newInstance();
                            filter.parentComponent = scrollPane;
                            filter.setParams(settings);
                            list = filter.filter2(list);
                            rejected = list == null;
                        }
                        catch(Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    } else
                    if(settings.isEnabled("gzip") && w.isZipEnabled(w.this))
                    {
                        try
                        {
                            filter = (UploadContext)Class.forName("unnamed.GzipFilter").newInstance();
                            filter.setParams(settings);
                            filter.parentComponent = scrollPane;
                            list = filter.filter2(list);
                            rejected = list == null;
                        }
                        catch(Exception exception2)
                        {
                            exception2.printStackTrace();
                        }
                    } else
                    if(settings.isEnabled("zip"))
                    {
                        try
                        {
                            filter = (UploadContext)Class.forName("unnamed.ZipFilter").newInstance();
                            filter.setParams(settings);
                            filter.parentComponent = scrollPane;
                            list = filter.filter2(list);
                            rejected = list == null;
                        }
                        catch(Exception exception5)
                        {
                            exception5.printStackTrace();
                        }
                    }
                    try
                    {
                        maxFileSize = getSetting("max_file") == null ? 0L : Long.parseLong(getSetting("max_file")) * 1024L;
                    }
                    catch(NumberFormatException numberformatexception)
                    {
                        maxFileSize = 0L;
                    }
                }
                Iterator iterator = list.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    File file1 = (File)iterator.next();
                    checkFile(file1);
                } while(true);
                if(exceedsMaxSize())
                {
                    reportSizeExceeded();
                    return;
                }
                if(rejected)
                {
                    String s2 = getSetting("reject_message");
                    showError(s2 != null ? s2 : Messages.getMessage("mess.reject"));
                } else
                if(totalBytes == 0L)
                    JOptionPane.showMessageDialog(scrollPane, Messages.getMessage("err.generic2"));
                else
                {
                    TransferDialog transferdialog = createMonitor();
                    transferdialog.setVisibleState(true);
                    UploadConnection uploadconnection = createUploader();
                    if(uploadconnection == null)
                    {
                        System.out.println("invalid protocol");
                    } else
                    {
                        uploadPending = true;
                        transferdialog.totalFiles = fileCount;
                        uploadconnection.setSourceFile((File)files.get(0));
                        uploadconnection.setMonitor(transferdialog);
                        if(filter != null)
                            uploadconnection.tempDirectory = filter.tempDir;
                        settings.setValue("textFields", w.getSettings(w.this));
                        uploadconnection.send(list);
                    }
                }
            }

        };
        thread.start();
    }

    public final TransferDialog createMonitor()
    {
        TransferDialog transferdialog = super.createMonitor();
        // embedded monitors show their panel inside the applet's viewport
        if((settings.isEnabled("embed_monitor") || settings.isEnabled("monitor.embed")) && isEmbedded())
        {
            JPanel jpanel = transferdialog.detachContentPanel();
            scrollPane.getViewport().removeAll();
            String s;
            if((s = getSetting("bgcolor")) != null && !s.equals(""))
            {
                int i = Integer.parseInt(s.substring(1, 3), 16);
                int j = Integer.parseInt(s.substring(3, 5), 16);
                int k = Integer.parseInt(s.substring(5, 7), 16);
                applet.getContentPane().setBackground(new Color(i, j, k));
                scrollPane.getViewport().setBackground(new Color(i, j, k));
            }
            jpanel.setOpaque(false);
            scrollPane.getViewport().add(jpanel);
            scrollPane.setCursor(null);
        } else
        if(isNotInteractive())
            transferdialog.positionWindow(getSetting("monitor.position"));
        return transferdialog;
    }

    public final void refreshEditor()
    {
        if(isValidProtocol() != 0 || getSetting("external_redir") == null)
            super.refreshEditor();
    }

    public final void onComplete()
    {
        redirectUrl = getSetting("external_redir");
        final int delay = isValidProtocol();
        if(resultCode != 1)
            redirectUrl = getSetting("external_redir_fail");
        if(redirectUrl == null || !UploadContext.isUrl(redirectUrl))
            return;
        try
        {
            if(delay != 0)
                Thread.sleep(delay);
            String s;
            if((s = getSetting("external_target")) == null || s.equals(""))
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            Document document = editor.getDocument();
                            document.putProperty("stream", null);
                            editor.setPage(redirectUrl);
                            scrollPane.repaint();
                        }
                        catch(IOException ioexception)
                        {
                            ioexception.printStackTrace();
                            if(delay == 0)
                            {
                                settings.setValue("redirect_delay", "1");
                                refreshEditor();
                            }
                        }
                    }

                });
            else
                applet.getAppletContext().showDocument(new URL(redirectUrl), s);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private int isValidProtocol()
    {
        String s;
        if((s = getSetting("redirect_delay")) != null)
            try
            {
                return Integer.parseInt(s);
            }
            catch(Exception exception) { }
        return 1000;
    }

    private boolean isPutProtocol()
    {
        return protocol == 110 || protocol == 102 || protocol == 2 || protocol == 106 || protocol == 1;
    }

    private boolean notifyScript()
    {
        return protocol == 110 || protocol == 102 || protocol == 2 || protocol == 1 || protocol == 106 || protocol == 104;
    }

    private boolean isLegacyProtocol()
    {
        return protocol == 110 || protocol == 1 || protocol == 2;
    }

    public final boolean isEmbedded()
    {
        return protocol == 2 || protocol == 1;
    }

    private boolean isNotInteractive()
    {
        return protocol != 1 && protocol != 2;
    }

    public final void setParam(String s, String s1)
    {
        textFields.put(s, s1);
    }

    public void configure(AppletSettings appletsettings)
    {
        super.configure(appletsettings);
        filter.setParams(appletsettings);
    }

    public static boolean isFilterEnabled(w w1)
    {
        return w1.notifyScript();
    }

    public static boolean isImageEnabled(w w1)
    {
        return w1.isPutProtocol();
    }

    public static Hashtable getSettings(w w1)
    {
        return w1.textFields;
    }

    public static boolean isZipEnabled(w w1)
    {
        return w1.isLegacyProtocol();
    }
}
