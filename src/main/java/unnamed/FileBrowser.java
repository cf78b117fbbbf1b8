package unnamed;

/**
 * Names shared with the file listings.
 */
public class FileBrowser {
    // the name the parent folder's entry is listed under
    public static String parentDirName = "..";
}
