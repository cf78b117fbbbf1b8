package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One line of an MS-DOS style listing, as Windows FTP servers give it:
 * "01-15-09  10:30AM  &lt;DIR&gt;  name" or "01-15-09  10:30AM  12345 name". name stays null
 * when the line is not one.
 */
public final class HttpProtocol extends Protocol {
    public HttpProtocol(String line) {
        String[] items = line.trim().split(" +", 4);
        if (items.length < 4) return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
            ListingEntry parsed = new ListingEntry();
            parsed.modified = sdf.parse(items[0] + " " + items[1]).getTime();
            if (items[2].equals("<DIR>")) parsed.directory = true;
            else parsed.size = Long.parseLong(items[2]);
            entry = parsed;
            name = items[3];
        }
        catch (Exception e) {
            name = null;
        }
    }
}
