/*
 * Asks a fixed HTTP address for a proxy returned as a single "host:port" line and stores it in the
 * inherited host and port fields; any exception is swallowed and the connection is disconnected in
 * finally.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ProxyLookup extends ProxySettings {
    public final void fetchProxy() {
        HttpURLConnection con = null;
        try {
            URL url = new URL("http://www.uploads.example/proxy.php");
            con = (HttpURLConnection)url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String response = in.readLine();
            in.close();
            // A line without a colon leaves both fields as they were.
            if(response.indexOf(":") != -1) {
                String[] hostInfo = response.split(":");
                host = hostInfo[0];
                port = Integer.parseInt(hostInfo[1]);
            }
        }
        catch(Exception e) { }
        finally {
            if(con != null) con.disconnect();
        }
    }
}
