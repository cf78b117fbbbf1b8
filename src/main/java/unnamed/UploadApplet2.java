/*
 * Extends UploadApplet with a Swing file chooser and a choice of upload panel. The constructor
 * sets the user agent, installs a context menu whose header clicks sort table columns, and creates
 * the JFileChooser inside a privileged block, recording any failure in permissionDenied.
 * loadProperties picks the panel class from the queue parameter and hooks the menu to the panel's
 * editor. init builds the browse controls unless permission was denied or they already exist.
 * jsAddTextField forwards name/value pairs to the panel's text fields.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;

public class UploadApplet2 extends UploadApplet
{

    public UploadApplet2()
    {
        userAgent = "Thin Que and Upload. Version 0.99.0";
        // Header clicks sort by the clicked column. A model that is not a SortableTableModel
        // raises ClassCastException, which is ignored, so the click does nothing. Any other click
        // goes to the base menu handling.
        popupMenu = new ContextMenu() {

            public void mouseClicked(MouseEvent event)
            {
                // clicks on a column header are passed to the table model
                if(event.getSource() instanceof JTableHeader)
                    try
                    {
                        JTableHeader header = (JTableHeader)event.getSource();
                        ((SortableTableModel)header.getTable().getModel()).sortByColumn(header.columnAtPoint(event.getPoint()));
                    }
                    catch(ClassCastException classcastexception) { }
                else
                    super.mouseClicked(event);
            }

        };
        // The chooser is created with the applet's own privileges. If creation throws, the trace
        // is printed and permissionDenied is set, which later stops loadProperties and init from
        // touching the chooser.
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run()
            {
                try
                {
                    fileChooser = new JFileChooser();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    permissionDenied = true;
                }
                return null;
            }

        });
    }

    public void init()
    {
        super.init();
        // An existing accessory means setupBrowse already ran, so this keeps it to a single run.
        if(accessory == null && !permissionDenied)
            setupBrowse();
    }

    public final void setupBrowse()
    {
        // The ImagePreview is registered both as the chooser's accessory and as a property change
        // listener on it.
        accessory = new ImagePreview();
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setDialogTitle(Messages.getMessage("upload"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setAccessory(accessory);
        fileChooser.addPropertyChangeListener(accessory);
        // With browse_button enabled, the button goes at the south edge of the content pane. It
        // shares a panel with the ag panel's send button when send_button is on. Otherwise, when
        // browse is enabled, browseOnClick is set instead and no button is added.
        if(params.isEnabled("browse_button"))
        {
            browseButton.addActionListener(browseListener);
            if(params.isEnabled("send_button") && (uploadPanel instanceof ag))
            {
                JPanel panel = new JPanel();
                panel.add(browseButton);
                panel.add(((ag)uploadPanel).sendButton);
                getContentPane().add(panel, BorderLayout.SOUTH);
            } else
            {
                getContentPane().add(browseButton, BorderLayout.SOUTH);
            }
        } else
        if(params.isEnabled("browse"))
            browseOnClick = true;
        // The label is set in every case, even when the button is never placed.
        browseButton.setText(Messages.getMessage("browse"));
    }

    public final void loadProperties()
    {
        super.loadProperties();
        if(permissionDenied)
            return;
        try
        {
            // queue=yes, matched exactly, selects ag; any other value or no value selects w. Both
            // classes are loaded by name and cast to DropUploader.
            if(params.getParam("queue") != null && params.getParam("queue").equals("yes"))
                uploadPanel = (DropUploader)Class.forName("unnamed.ag").newInstance();
            else
                uploadPanel = (DropUploader)Class.forName("unnamed.w").newInstance();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // If reflective loading fails, a directly built w is used instead.
            uploadPanel = new w();
        }
        // For a w panel, protocol 2 makes isEmbedded true and isNotInteractive false, and it
        // passes the image, filter and gzip checks.
        uploadPanel.protocol = 2;
        displayComponent = uploadPanel.editor;
        displayComponent.addMouseListener(popupMenu);
    }

    public void jsAddTextField(final String name, final String value)
    {
        AccessController.doPrivileged(new PrivilegedAction() {

            // The panel is cast to w, so this call expects a w-based panel. The pair is stored and
            // travels with the next upload as the textFields setting.
            public Object run()
            {
                ((w)uploadPanel).setParam(name, value);
                return null;
            }

        });
    }


}
