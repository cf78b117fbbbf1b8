/*
 * Handles dropped files: it validates them and starts an upload on a background thread.
 * uploadFiles enforces the bachelor and num_files limits, optionally runs the list through an
 * image, gzip or zip filter loaded by name, then walks each item with checkFile to total sizes and
 * count allowed files. It then opens a TransferDialog and hands the list, with the collected text
 * fields, to an UploadConnection. The numeric protocol field decides which filters may run and
 * whether the monitor sits in the applet's viewport. onComplete sends the editor or the browser to
 * a success or failure URL after the configured delay.
 */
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
    /**
     * Set by checkFile and by the filters; once it is true, checkFile ignores any further files.
     */
    public boolean rejected;
    /**
     * Replaced by the loaded filter during uploadFiles; its tempDir is passed on to the
     * connection.
     */
    public UploadContext filter;
    public int fileCount;
    /**
     * Holds the name/value pairs from setParam, which are sent as the textFields setting with each
     * upload.
     */
    private Hashtable textFields;

    public w()
    {
        rejected = false;
        filter = new UploadContext();
        fileCount = 0;
        textFields = new Hashtable();
    }

    /**
     * Walks the tree recursively. Directories are descended, skipping "." and ".." and any whose
     * listFiles returns null. Each regular file either adds to totalBytes and fileCount or may set
     * rejected.
     */
    public final void checkFile(File file)
    {
        if(rejected)
            return;
        if(file.isDirectory())
        {
            if(file.getName().equals(".") || file.getName().equals(".."))
                return;
            File children[] = file.listFiles();
            if(children == null)
                return;
            for(int i = 0; i < children.length; i++)
                checkFile(children[i]);

            return;
        }
        // maxFileSize is in bytes and 0 means no limit. For example, max_file=500 gives 512000, so
        // a 600000-byte file rejects the whole drop.
        if(maxFileSize != 0L && file.length() > maxFileSize)
        {
            rejected = true;
            return;
        }
        // A disallowed type counts as a rejection only when filter_action permits rejecting.
        // Otherwise rejected stays false and the file is left out of totalBytes and fileCount.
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
        // While an upload is pending and the monitor is embedded, a new drop is ignored apart from
        // a console message.
        if(settings.isEnabled("embed_monitor") && uploadPending)
        {
            System.out.println("files were dropped but the upload was rejected");
            return;
        }
        // Preparation and sending run on a new thread, so the drop handler returns at once.
        Thread thread = new Thread() {

            public void run()
            {
                fileCount = 0;
                String allowTypes;
                // allow_types is comma-separated, so "jpg,png" becomes {jpg, png}. It is stored
                // statically in UploadContext, and an earlier drop's list stays in force when this
                // one has none.
                if(w.isFilterEnabled(w.this) && (allowTypes = getSetting("allow_types")) != null && !allowTypes.equals(""))
                    UploadContext.setAllowedTypes(allowTypes.split(","));
                List list = files;
                // wait cursor while the files are prepared
                scrollPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // Totals and the rejected flag are reset for each drop, because checkFile only
                // adds to them.
                totalBytes = 0L;
                rejected = false;
                if(settings != null)
                {
                    String message = null;
                    if(settings.isEnabled("bachelor"))
                    {
                        // In bachelor mode, a pending upload, several items or a single directory
                        // are all refused, using angry_bachelor as the message when it is set.
                        if(uploadPending || list.size() > 1 || list.size() == 1 && ((File)list.get(0)).isDirectory())
                        {
                            if((message = getSetting("angry_bachelor")) == null)
                                message = "Please select just one file.";
                            showError(message);
                            scrollPane.setCursor(null);
                            return;
                        }
                    }
                        try
                        {
                            // A missing or non-numeric num_files makes parseInt throw, which is
                            // caught, so there is no count limit. With num_files=3 and 5 dropped
                            // files the user sees "Please select just 3 files."
                            int maxFiles;
                            if((maxFiles = Integer.parseInt(getSetting("num_files"))) < list.size())
                            {
                                message = (new StringBuffer()).append("Please select just ").append(maxFiles).append(" files.").toString();
                                showError(message);
                                scrollPane.setCursor(null);
                                return;
                            }
                        }
                        catch(Exception exception) { }
                    // At most one filter runs, checked in this order: scaling or watermark, then
                    // gzip, then zip. A filter returning null marks the drop rejected. If loading
                    // the filter fails, the trace is printed and the unfiltered list is kept.
                    if(w.isImageEnabled(w.this) && (settings.isEnabled("scale_images") || settings.getParam("watermark") != null))
                    {
                        try
                        {
                            // watermark.noresize is 0 when scaling is on and 1 when only a
                            // watermark is requested.
                            settings.setValue("watermark.noresize", settings.isEnabled("scale_images") ? "0" : "1");
                            filter = (UploadContext)Class.forName("unnamed.JpegScaler").newInstance();
                            filter.parentComponent = scrollPane;
                            filter.setParams(settings);
                            list = filter.filterFiles(list);
                            rejected = list == null;
                        }
                        catch(Exception exception1)
                        {
                            exception1.printStackTrace();
                        }
                    } else
                    if(settings.isEnabled("gzip") && w.isGzipEnabled(w.this))
                    {
                        try
                        {
                            filter = (UploadContext)Class.forName("unnamed.GzipFilter").newInstance();
                            filter.setParams(settings);
                            filter.parentComponent = scrollPane;
                            list = filter.filterFiles(list);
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
                            list = filter.filterFiles(list);
                            rejected = list == null;
                        }
                        catch(Exception exception5)
                        {
                            exception5.printStackTrace();
                        }
                    }
                    try
                    {
                        // max_file is in kilobytes. A missing or non-numeric value leaves no
                        // limit.
                        maxFileSize = getSetting("max_file") == null ? 0L : Long.parseLong(getSetting("max_file")) * 1024L;
                    }
                    catch(NumberFormatException numberformatexception)
                    {
                        maxFileSize = 0L;
                    }
                }
                // checkFile sees the filtered list, so limits and totals apply to the files the
                // filter produced.
                Iterator iterator = list.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    File file = (File)iterator.next();
                    checkFile(file);
                } while(true);
                // The size overrun is checked first, so it takes precedence over the reject
                // message.
                if(exceedsMaxSize())
                {
                    reportSizeExceeded();
                    return;
                }
                // Outcomes are tried in this order: the rejection message, then an error when
                // nothing countable was found (totalBytes 0), and only otherwise an upload.
                if(rejected)
                {
                    String rejectMessage = getSetting("reject_message");
                    showError(rejectMessage != null ? rejectMessage : Messages.getMessage("mess.reject"));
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
                        // Marking the upload pending blocks new drops in embed_monitor mode and
                        // refuses them in bachelor mode.
                        uploadPending = true;
                        transferdialog.totalFiles = fileCount;
                        // The source file is the first item of the original drop, while the
                        // filtered list is what gets sent.
                        uploadconnection.setSourceFile((File)files.get(0));
                        uploadconnection.setMonitor(transferdialog);
                        if(filter != null)
                            uploadconnection.tempDirectory = filter.tempDir;
                        // The text fields gathered by setParam reach the connection through the
                        // settings object.
                        settings.setValue("textFields", w.getTextFields(w.this));
                        uploadconnection.send(list);
                    }
                }
            }

        };
        thread.start();
    }

    public final TransferDialog createMonitor()
    {
        // In embedded mode, the dialog's content panel replaces whatever the viewport showed, and
        // the wait cursor set during preparation is cleared.
        TransferDialog transferdialog = super.createMonitor();
        // embedded monitors show their panel inside the applet's viewport
        if((settings.isEnabled("embed_monitor") || settings.isEnabled("monitor.embed")) && isEmbedded())
        {
            JPanel panel = transferdialog.detachContentPanel();
            scrollPane.getViewport().removeAll();
            String bgcolor;
            // bgcolor is read as #RRGGBB from characters 1-2, 3-4 and 5-6 in hex; for example,
            // #336699 gives red 51, green 102 and blue 153.
            if((bgcolor = getSetting("bgcolor")) != null && !bgcolor.equals(""))
            {
                int red = Integer.parseInt(bgcolor.substring(1, 3), 16);
                int green = Integer.parseInt(bgcolor.substring(3, 5), 16);
                int blue = Integer.parseInt(bgcolor.substring(5, 7), 16);
                applet.getContentPane().setBackground(new Color(red, green, blue));
                scrollPane.getViewport().setBackground(new Color(red, green, blue));
            }
            panel.setOpaque(false);
            scrollPane.getViewport().add(panel);
            scrollPane.setCursor(null);
        } else
        if(isNotInteractive())
            transferdialog.positionWindow(getSetting("monitor.position"));
        return transferdialog;
    }

    public final void refreshEditor()
    {
        // With a zero delay and external_redir set, the editor is not refreshed, which leaves the
        // page to the immediate redirect in onComplete.
        if(redirectDelay() != 0 || getSetting("external_redir") == null)
            super.refreshEditor();
    }

    public final void onComplete()
    {
        redirectUrl = getSetting("external_redir");
        final int delay = redirectDelay();
        if(resultCode != 1)
            redirectUrl = getSetting("external_redir_fail");
        if(redirectUrl == null || !UploadContext.isUrl(redirectUrl))
            return;
        try
        {
            // The sleep, in milliseconds, runs on the calling thread before the page changes.
            if(delay != 0)
                Thread.sleep(delay);
            String target;
            // Without external_target, the page loads into the applet's own editor on the event
            // thread. With one, the browser shows it in that named target.
            if((target = getSetting("external_target")) == null || target.equals(""))
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            Document document = editor.getDocument();
                            // Clearing the stream property makes setPage load the URL again even
                            // when it equals the current page.
                            document.putProperty("stream", null);
                            editor.setPage(redirectUrl);
                            scrollPane.repaint();
                        }
                        catch(IOException ioexception)
                        {
                            ioexception.printStackTrace();
                            // If the immediate load fails, redirect_delay is set to 1 so that
                            // refreshEditor no longer skips its refresh.
                            if(delay == 0)
                            {
                                settings.setValue("redirect_delay", "1");
                                refreshEditor();
                            }
                        }
                    }

                });
            else
                applet.getAppletContext().showDocument(new URL(redirectUrl), target);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private int redirectDelay()
    {
        String delay;
        if((delay = getSetting("redirect_delay")) != null)
            try
            {
                return Integer.parseInt(delay);
            }
            catch(Exception exception) { }
        // Defaults to 1000 ms when redirect_delay is missing or not an integer.
        return 1000;
    }

    /**
     * These protocol codes permit image scaling or watermarking in uploadFiles.
     */
    private boolean isImageEnabled()
    {
        return protocol == 110 || protocol == 102 || protocol == 2 || protocol == 106 || protocol == 1;
    }

    private boolean isFilterEnabled()
    {
        return protocol == 110 || protocol == 102 || protocol == 2 || protocol == 1 || protocol == 106 || protocol == 104;
    }

    private boolean isGzipEnabled()
    {
        return protocol == 110 || protocol == 1 || protocol == 2;
    }

    public final boolean isEmbedded()
    {
        return protocol == 2 || protocol == 1;
    }

    private boolean isNotInteractive()
    {
        // This is the exact complement of isEmbedded.
        return protocol != 1 && protocol != 2;
    }

    public final void setParam(String name, String value)
    {
        // A later call with the same name replaces the value; Hashtable throws on a null name or
        // value.
        textFields.put(name, value);
    }

    public void configure(AppletSettings appletsettings)
    {
        super.configure(appletsettings);
        // The filter also receives the settings, so its static enabled flag follows filter_action.
        filter.setParams(appletsettings);
    }

    /**
     * Static wrappers that the upload thread calls as w.isFilterEnabled(w.this) and similar.
     */
    public static boolean isFilterEnabled(w w1)
    {
        return w1.isFilterEnabled();
    }

    public static boolean isImageEnabled(w w1)
    {
        return w1.isImageEnabled();
    }

    public static Hashtable getTextFields(w w1)
    {
        return w1.textFields;
    }

    public static boolean isGzipEnabled(w w1)
    {
        return w1.isGzipEnabled();
    }
}
