/*
 * Orders File or Protocol entries of a listing by one of four columns: 0 type, 1 name, 2 date, 3
 * size. compare picks a helper from sortColumn and multiplies its result by sortDirection, so -1
 * reverses the helpers' ascending order, and setSortColumn flips that sign when the same column is
 * chosen twice. Each helper treats both arguments as the type of the first. Name ordering reads
 * currentDir so that its parent is compared under FileBrowser.parentDirName.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

import javax.swing.filechooser.FileSystemView;

public final class FileComparator implements Comparator {
    /**
     * Column index that compare switches on; any value outside 0 to 3 makes every pair compare
     * equal.
     */
    public int sortColumn = 0;
    /**
     * Multiplier applied to every helper result; starting at -1 and only ever negated, it stays 1
     * or -1.
     */
    public int sortDirection = -1;

    /**
     * Directory being listed, possibly null; its parent is the entry that name sorting compares
     * under FileBrowser.parentDirName.
     */
    public File currentDir;

    public FileComparator() {
        FileSystemView.getFileSystemView();
    }

    public final int compare(Object obj1, Object obj2) {
        int i;
        switch (sortColumn) {
        case 0:
            i = compareByType(obj1, obj2);
            break;

        case 1:
            i = compareByName(obj1, obj2);
            break;

        case 2:
            i = compareByDate(obj1, obj2);
            break;

        case 3:
            i = compareBySize(obj1, obj2);
            break;

        default:
            return 0;
        }
        return i * sortDirection;
    }

    private static int compareByType(Object o1, Object o2) {
        if (o1 instanceof File) {
            File f1 = (File) o1;
            File f2 = (File) o2;
            // The directory weight dominates: a directory scores 10000000 against a plain file's
            // -10000000, and a root with no parent adds 1000. Directory against file gives
            // 20000000, so the directory ranks higher.
            int v1 = f1.isDirectory() ? 10000000 : -10000000;
            int v2 = f2.isDirectory() ? 10000000 : -10000000;

            if (f1.getParent() == null) v1 += 1000;
            if (f2.getParent() == null) v2 += 1000;

            return v1 - v2;
        }
        else {
            Protocol p1 = (Protocol) o1,
                     p2 = (Protocol) o2;

            // Protocol entries only tell directory (2) from non-directory (1), giving -1, 0 or 1.
            int v1 = p1.getEntry().directory ? 2 : 1,
                v2 = p2.getEntry().directory ? 2 : 1;

            return v1 - v2;
        }
    }

    private int compareByName(Object o1, Object o2) {
        if (o1 instanceof File) {
            File f1 = (File) o1,
                 f2 = (File) o2;
            try {
                // The parent of currentDir is shown under a display name, so it is compared by
                // that name instead of its real one.
                File parent = currentDir != null ? currentDir.getParentFile() : null;
                if (parent != null) {
                    if (f1.getAbsolutePath().equals(parent.getAbsolutePath())) return FileBrowser.parentDirName.compareTo(f2.getName());
                    else if (f2.getAbsolutePath().equals(parent.getAbsolutePath())) return f1.getName().compareTo(FileBrowser.parentDirName);
                    else return f1.getName().compareTo(f2.getName());
                }
                else return f1.getName().compareTo(f2.getName());
            }
            catch (Exception e) {}
            // Reached only when the try block threw, and the pair then counts as equal.
            return 0;
        }
        else if (o1 instanceof Protocol) {
            Protocol p1 = (Protocol) o1,
                     p2 = (Protocol) o2;
            return p1.getName().compareTo(p2.getName());
        }
        else return 0;
    }

    private static int compareBySize(Object o1, Object o2) {
        if (o1 instanceof File) {
            File f1 = (File) o1,
                 f2 = (File) o2;
            // Lengths at or above Integer.MAX_VALUE would not survive the int cast, so those pairs
            // go through Long.compare. Smaller ones return the plain difference, so 500 and 200
            // give 300.
            if (f1.length() >= Integer.MAX_VALUE || f2.length() >= Integer.MAX_VALUE)
                return Long.compare(f1.length(), f2.length());
            else return (int) (f1.length()) - (int) (f2.length());
        }
        else {
            Protocol p1 = (Protocol) o1,
                     p2 = (Protocol) o2;
            return Long.compare(p1.getEntry().size, p2.getEntry().size);
        }
    }

    private static int compareByDate(Object o1, Object o2) {
        if (o1 instanceof File) {
            File f1 = (File) o1,
                 f2 = (File) o2;
            // Difference in whole seconds, truncated toward zero, so times under a second apart
            // tie: 5999 ms against 5000 ms gives 0.
            return (int) ((f1.lastModified() - f2.lastModified()) / 1000L);
        }
        else {
            Protocol p1 = (Protocol) o1,
                     p2 = (Protocol) o2;
            return (int) ((p1.getEntry().modified - p2.getEntry().modified) / 1000L);
        }
    }

    public final void setSortColumn(int sortColumn) {
        // Choosing the current column again reverses the direction, while a new column keeps the
        // current one.
        if (this.sortColumn == sortColumn) sortDirection *= -1;
        this.sortColumn = sortColumn;
    }
}
