package unnamed;

public class Protocol
{

    public static Protocol create(String s)
    {
        Protocol protocol = null;
        if(isWindows())
        {
            protocol = new HttpProtocol(s);
            if(protocol.getStatusText() == null)
                try
                {
                    protocol = new FileListingParser(s);
                }
                catch(Exception exception)
                {
                    return null;
                }
        } else
        if(!s.startsWith("total"))
            protocol = new FileListingParser(s);
        if(protocol != null && protocol.getStatusText() != null)
            return protocol;
        else
            return null;
    }

    public final String getStatusText()
    {
        return statusText;
    }

    public final ListingEntry getHandler()
    {
        return handler;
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
        return osName.indexOf("MS") != -1 || osName.indexOf("Windows") != -1;
    }

    public static boolean isWuServer()
    {
        if(version != null)
            return version.indexOf("Version wu-2") != -1;
        else
            return false;
    }

    public ListingEntry handler;
    public String statusText;
    private static String osName = "";
    private static String version = "";

}
