package unnamed;

import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Queue mode: files dropped, pasted or picked are listed in a table instead of being sent; the
 * send button hands the listed files to w's upload and empties the list.
 */
public class ag extends w
{
    public SortableTableModel tableModel = new SortableTableModel();
    public JTable table = new JTable(tableModel);
    public JButton sendButton = new JButton();

    public ag()
    {
        new DropTarget(table, this);
        table.setFillsViewportHeight(true);
        sendButton.setText(Messages.getMessage("upload"));
        sendButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionevent)
            {
                List list = new ArrayList(tableModel.files);
                if(list.isEmpty())
                    return;
                tableModel.files.clear();
                tableModel.fireTableDataChanged();
                showView(editor);
                ag.super.uploadFiles(list);
            }

        });
    }

    public void configure(AppletSettings appletsettings)
    {
        super.configure(appletsettings);
        // header clicks reach the applet's popup listener, which sorts through the model
        table.getTableHeader().addMouseListener(applet.popupMenu);
        table.addMouseListener(applet.popupMenu);
    }

    public void uploadFiles(final List files)
    {
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                tableModel.files.addAll(files);
                tableModel.fireTableDataChanged();
                showView(table);
            }

        });
    }

    public final void showView(java.awt.Component component)
    {
        scrollPane.getViewport().removeAll();
        scrollPane.getViewport().add(component);
        if(component != table)
            scrollPane.setColumnHeader(null);
        scrollPane.revalidate();
        scrollPane.repaint();
    }
}
