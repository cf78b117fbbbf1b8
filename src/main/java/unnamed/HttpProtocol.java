package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One line of an MS-DOS style listing, as Windows FTP servers give it:
 * "01-15-09  10:30AM  &lt;DIR&gt;  name" or "01-15-09  10:30AM  12345 name". statusText stays null
 * when the line is not one.
 */
public final class HttpProtocol extends Protocol {
    public HttpProtocol(String line) {
        String[] items = line.trim().split(" +", 4);
        if (items.length < 4) return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
            ListingEntry entry = new ListingEntry();
            entry.modified = sdf.parse(items[0] + " " + items[1]).getTime();
            if (items[2].equals("<DIR>")) entry.directory = true;
            else entry.size = Long.parseLong(items[2]);
            handler = entry;
            statusText = items[3];
        }
        catch (Exception e) {
            statusText = null;
        }
    }
}
