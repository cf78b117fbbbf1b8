package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class FileListingParser extends Protocol {

    /**
     * Parses one space-separated line of a Unix-style long directory listing into entry and
     * name.
     */
    public FileListingParser(String line) {
        String[] items = line.split(" ");
        int field = 0;
        Calendar today = Calendar.getInstance();
        String datePart = "";
        // verify number of fields
        if(items.length < 8) {
            name = null;
            return;
        }
        for(int n=0; n < items.length; n++) {
            // Runs of spaces yield empty items; these are skipped without advancing the field
            // counter.
            if(items[n].trim().equals("")) continue;
            switch (field) {
                case 0: // type
                    entry = new ListingEntry();
                    entry.parse(items[n]);
                    break;
                case 1: // links
                    try {
                        Integer.parseInt(items[n]);
                    } catch (NumberFormatException e) {
                    }
                    break;
                case 2:
                    try {
                        Integer.parseInt(items[n]);
                    } catch (NumberFormatException e) {
                    }
                    break;
                case 3:
                    // blocks
                    try {
                        entry.blocks = Integer.parseInt(items[n]);
                    } catch (NumberFormatException e) {
                        entry.blocks = 0;
                    }
                    break;
                case 4:
                    // size
                    try {
                        entry.size = Long.parseLong(items[n]);
                    } catch (NumberFormatException e) {
                        // Some servers omit a column. There, the number read as blocks is the
                        // size, and n-- makes the current item be read again as field 5.
                        if(isWuServer()) {
                            entry.size = entry.blocks;
                            entry.blocks = 0;
                            n--;
                        }
                    }
                    break;
                case 5:
                    // modified date, falls through to collect the date part
                    items[n + 2].indexOf(":");
                case 6:
                    datePart+=items[n]+" ";
                    break;
                case 7:
                    datePart+=items[n];
                    // process date part if possible
                    try {
                        // A time in place of the year means no year is listed, so the current year
                        // is prefixed to match "yyyy MMM dd HH:mm", or last year's when that date is
                        // more than a day ahead. Month names parse in the default locale.
                        if(items[n].indexOf(":") != -1) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm");
                            datePart = today.get(Calendar.YEAR) + " " + datePart;
                            Date mod = sdf.parse(datePart);
                            if(mod.getTime() > today.getTimeInMillis() + 86400000L) {
                                mod = sdf.parse((today.get(Calendar.YEAR) - 1) + datePart.substring(4));
                            }
                            entry.modified = mod.getTime();
                        }
                        else {
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
                            Date mod = sdf.parse(datePart);
                            entry.modified = mod.getTime();
                        }
                    }
                    catch(Exception e) {
                        // On a parse failure, modified keeps its previous value and the line is
                        // still accepted.
                        System.err.println("unparsable data for " + line);
                    }
                    break;
                case 8: // item name
                    name = items[n] == null ? "" : items[n];
                    break;
                case 9: // arrow
                    // Joins the remaining items so names containing spaces survive; for linked
                    // entries joining stops at "->".
                    if(n > 8) {
                        while(n < items.length) {
                            if(entry.linked && items[n].trim().equals("->")) {
                                n++;
                                break;
                            }
                            name = name + " " + items[n++];
                        }
                    }
                    break;
            }

            field++;
        }
        
        name = name.trim();
    }

    public FileListingParser() {
    }
}
