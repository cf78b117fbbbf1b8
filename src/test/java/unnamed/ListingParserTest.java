/*
 * Feeds single FTP LIST lines to Protocol.create and checks the parsed name, directory flag, size
 * and modification year, plus the link flag and the null result for a "total" line. The OS name
 * and version strings set on Protocol decide which layout is expected, so each test starts and
 * ends with both cleared.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Protocol.create on LIST lines as FTP servers send them: Unix long listings (FileListingParser)
 * and, with a Windows SYST answer, MS-DOS ones (HttpProtocol).
 */
public class ListingParserTest {

    /**
     * setOsName and setVersion are called on the class, so their values outlive a test; clearing
     * both on each side keeps one test's server kind out of the next.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        Protocol.setOsName("");
        Protocol.setVersion("");
    }

    /**
     * Only the year is compared, read from the modified milliseconds in the default time zone,
     * because a listing line gives either a year or a time of day.
     */
    static int year(Protocol entry) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(entry.getEntry().modified);
        return calendar.get(Calendar.YEAR);
    }

    static void check(Protocol entry, String name, boolean directory, long size, int year) {
        assertEquals(name, entry.getName());
        assertEquals(directory, entry.getEntry().directory);
        assertEquals(size, entry.getEntry().size);
        assertEquals(year, year(entry));
    }

    @Test
    void unixLinesGiveNameKindSizeAndDate() {
        // A line with a time instead of a year, such as "Jan 01 10:30", is expected in the current
        // year, so the expected year is taken at run time.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        check(Protocol.create("-rw-r--r--   1 owner group   12345 Jan 01 10:30 file.txt"), "file.txt", false, 12345, thisYear);
        check(Protocol.create("drwxr-xr-x   2 owner group    4096 Jan 15  2009 folder with spaces"), "folder with spaces", true, 4096, 2009);

        Protocol link = Protocol.create("lrwxrwxrwx   1 owner group       9 Jan 01 10:30 link name -> ../target");
        check(link, "link name", false, 9, thisYear);
        assertTrue(link.getEntry().linked);

        assertNull(Protocol.create("total 24"));
    }

    @Test
    void wuFtpdListsWithoutTheGroupColumn() {
        // Only the greeting is set, with no SYST answer, and the lines have one name column where
        // the tests above have two.
        Protocol.setVersion("220 ftp.example.com FTP server (Version wu-2.6.2(1) Mon Jan 1 00:00:00 UTC 2009) ready.");

        check(Protocol.create("-rw-r--r--   1 owner     12345 Jan 15  2009 file.txt"), "file.txt", false, 12345, 2009);
        check(Protocol.create("drwxr-xr-x   2 owner      4096 Jan 01 10:30 folder"), "folder", true, 4096, Calendar.getInstance().get(Calendar.YEAR));
    }

    @Test
    void msDosLinesFromAWindowsServer() {
        Protocol.setOsName("215 Windows_NT");

        check(Protocol.create("01-15-09  10:30AM       <DIR>          folder name"), "folder name", true, 0, 2009);
        check(Protocol.create("01-15-09  10:30PM            12345 file.txt"), "file.txt", false, 12345, 2009);
        // IIS can be set to list in Unix style while SYST still says Windows_NT
        check(Protocol.create("-rw-r--r--   1 owner group   12345 Jan 15  2009 file.txt"), "file.txt", false, 12345, 2009);
    }
}
