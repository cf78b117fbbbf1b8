package unnamed;

/**
 * Where a proxy is: host and port.
 */
public class ProxySettings {
    public String host;
    public int port;
}
