/*
 * Turns one text line into a Protocol subclass instance that carries a name and a ListingEntry,
 * picking the parser from a statically stored OS name. setOsName and setVersion fill the static
 * state that isWindows and isWuServer read, so they must be called before create for those checks
 * to see anything but the empty defaults.
 */
package unnamed;

public class Protocol
{

    public static Protocol create(String line)
    {
        Protocol protocol = null;
        // isWindows reads the stored osName, not the JVM's os.name property; with the empty
        // default it is false, so the non-Windows branch runs.
        if(isWindows())
        {
            protocol = new HttpProtocol(line);
            // A null name marks the first parse as failed; only then is the second parser tried,
            // and any exception from it makes create return null.
            if(protocol.getName() == null)
                try
                {
                    protocol = new FileListingParser(line);
                }
                catch(Exception exception)
                {
                    return null;
                }
        } else
        if(!line.startsWith("total"))
            protocol = new FileListingParser(line);
        // A result whose name stayed null is discarded, so callers get either a named instance or
        // null.
        if(protocol != null && protocol.getName() != null)
            return protocol;
        else
            return null;
    }

    public final String getName()
    {
        return name;
    }

    public final ListingEntry getEntry()
    {
        return entry;
    }

    public static void setOsName(String s)
    {
        osName = s;
    }

    public static void setVersion(String s)
    {
        version = s;
    }

    public static boolean isWindows()
    {
        // Matches anywhere in the text, so "Windows NT" or any value containing "MS" counts.
        return osName.indexOf("MS") != -1 || osName.indexOf("Windows") != -1;
    }

    public static boolean isWuServer()
    {
        // A null version gives false; otherwise the result is true only when the text contains
        // "Version wu-2".
        if(version != null)
            return version.indexOf("Version wu-2") != -1;
        else
            return false;
    }

    public ListingEntry entry;
    public String name;
    private static String osName = "";
    private static String version = "";

}
