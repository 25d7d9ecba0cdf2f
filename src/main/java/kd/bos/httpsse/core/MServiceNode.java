package kd.bos.httpsse.core;

/**
 * A node of the cluster that a call can be forwarded to.
 */
public class MServiceNode {

    private final String host;
    private final String port;

    public MServiceNode(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
