package unnamed;

/**
 * One entry of a remote folder listing: its kind from the permission field, size and date.
 */
public class ListingEntry {
    public boolean directory = false;
    public boolean linked = false;
    public int blocks;
    public long size;
    public long modified;

    // "drwxr-xr-x" is a folder, "lrwxrwxrwx" a link
    public final void parse(String permissions) {
        directory = permissions.startsWith("d");
        linked = permissions.startsWith("l");
    }
}
