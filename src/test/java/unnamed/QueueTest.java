/*
 * Checks the queued mode: dropped files fill a table that header clicks sort, the send button
 * uploads every queued file with an added form field, and FileComparator puts folders first,
 * reverses on a repeated column and compares large sizes. sortBy clicks a header on the Swing
 * thread and reads back the names in row order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class QueueTest {
    /**
     * Joins column 1 of every row with spaces, so an order compares as one string such as "b.txt
     * a.txt c.txt".
     */
    static String names(ag queue) {
        StringBuffer names = new StringBuffer();
        for (int row = 0; row < queue.table.getRowCount(); row++) {
            names.append(queue.table.getValueAt(row, 1)).append(' ');
        }
        return names.toString().trim();
    }

    static String sortBy(final ag queue, final int column) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JTableHeader header = queue.table.getTableHeader();
                // A left click 5 pixels inside the column's header cell is dispatched straight to
                // the header, on the event thread through invokeAndWait.
                int x = header.getHeaderRect(column).x + 5;
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
        return names(queue);
    }

    @Test
    void droppedFilesAreListedSortedAndSentByTheSendButton() throws Exception {
        AppletHarness harness = AppletHarness.start("queue=yes", "send_button=yes");
        try {
            final ag queue = (ag) harness.uploader;
            File b = harness.file("b.txt", 300), a = harness.file("a.txt", 200), c = harness.file("c.txt", 100);
            // Each column orders the files differently: sizes are b 300, a 200, c 100, and
            // modified times run a newest, then c, then b.
            a.setLastModified(3000000000000L);
            b.setLastModified(1000000000000L);
            c.setLastModified(2000000000000L);
            queue.handleTransfer(AppletHarness.fileList(b, a, c));
            // An empty task run with invokeAndWait returns only after the events queued before it,
            // such as those from handleTransfer, have been handled, so the table is complete when
            // read.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            assertTrue(queue.table.isShowing() && queue.sendButton.isShowing() && harness.applet.browseButton.isShowing());
            assertEquals("b.txt a.txt c.txt", names(queue));
            // Each column is clicked twice and the second click reverses the first: names give c b
            // a then a b c, sizes c a b then b a c, dates a c b (newest first) then b c a.
            assertEquals("c.txt b.txt a.txt", sortBy(queue, 1));
            assertEquals("a.txt b.txt c.txt", sortBy(queue, 1));
            assertEquals("c.txt a.txt b.txt", sortBy(queue, 3));
            assertEquals("b.txt a.txt c.txt", sortBy(queue, 3));
            assertEquals("a.txt c.txt b.txt", sortBy(queue, 2));
            assertEquals("b.txt c.txt a.txt", sortBy(queue, 2));

            // The added text field must reach the server with the files, as the "field note
            // queued" line in the harness log shows.
            harness.applet.jsAddTextField("note", "queued");
            harness.uploader.statusMessage = null;
            AppletHarness.click(queue.sendButton);
            assertTrue(harness.waitForResult().contains("Upload received"));
            for (File file : new File[] { a, b, c }) {
                HttpUploadTest.assertArrived(harness, file);
            }
            assertTrue(harness.log().contains("field note queued"));
            assertEquals(0, queue.table.getRowCount());
        } finally {
            harness.close();
        }
    }

    @Test
    void foldersComeBeforeFilesAndTheSameColumnTwiceReverses() throws Exception {
        AppletHarness harness = AppletHarness.start();
        try {
            File file = harness.file("z/a.txt", 1), folder = file.getParentFile(), other = harness.file("b.txt", 2);
            List files = new ArrayList(Arrays.asList(new File[] { file, other, folder }));
            FileComparator comparator = new FileComparator();
            Collections.sort(files, comparator);
            assertEquals(folder, files.get(0));
            // With column 1 the list becomes folder, b.txt, z/a.txt; setting the same column again
            // reverses the whole list, folder included.
            comparator.setSortColumn(1);
            Collections.sort(files, comparator);
            assertEquals(Arrays.asList(new File[] { folder, other, file }), files);
            comparator.setSortColumn(1);
            Collections.sort(files, comparator);
            assertEquals(Arrays.asList(new File[] { file, other, folder }), files);
        } finally {
            harness.close();
        }
    }

    @Test
    void theParentEntryAndSizesOver2GbCompareByTheirOwnValues() throws Exception {
        // A file whose name begins with "-" is compared with dir, the parent of currentDir, and
        // big.bin is made 4 GiB (1L << 32) by setLength without writing data, a size that does not
        // fit in an int.
        File dir = Files.createTempDirectory("sort").toFile(), dash = new File(dir, "-a.txt"), big = new File(dir, "big.bin");
        dash.createNewFile();
        RandomAccessFile sparse = new RandomAccessFile(big, "rw");
        sparse.setLength(1L << 32);
        sparse.close();
        FileComparator comparator = new FileComparator();
        comparator.currentDir = new File(dir, "z");
        comparator.setSortColumn(1);
        // Swapping the arguments must flip the sign of the result.
        assertEquals(-Integer.signum(comparator.compare(dir, dash)), Integer.signum(comparator.compare(dash, dir)));
        comparator.setSortColumn(3);
        comparator.sortDirection = 1;
        assertTrue(comparator.compare(big, dash) > 0);
        // The same holds for parsed listing entries: a size of 4294967296 must sort after a size
        // of 1.
        assertTrue(comparator.compare(Protocol.create("-rw-r--r-- 1 o g 4294967296 Jan 15  2009 big"), Protocol.create("-rw-r--r-- 1 o g 1 Jan 15  2009 a")) > 0);
        big.delete();
    }
}
