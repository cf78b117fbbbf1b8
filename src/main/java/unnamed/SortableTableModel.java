package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The queued Files as a table of type, name, date and size, sorted by a column through
 * FileComparator.
 */
public class SortableTableModel extends AbstractTableModel {
    public List files = new ArrayList();
    public FileComparator comparator = new FileComparator();
    public String[] columnNames = { "Type", "Name", "Date", "Size" };

    public int getRowCount() {
        return files.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        File file = (File) files.get(row);
        switch (column) {
        case 0:
            String extension = UploadContext.extension(file.getName());
            return file.isDirectory() ? "Folder" : extension == null ? "" : extension;
        case 1:
            return file.getName();
        case 2:
            return new Date(file.lastModified());
        default:
            return Long.valueOf(file.length());
        }
    }

    // The same column twice reverses the order
    public void sortByColumn(int column) {
        comparator.setSortColumn(column);
        Collections.sort(files, comparator);
        fireTableDataChanged();
    }
}
