package kd.bos.httpsse.server;

import java.util.Arrays;

import kd.bos.httpsse.core.MServiceNode;

/**
 * What this node knows of the cluster, from system properties that stand for its registry of
 * healthy nodes: sse.standalone, sse.apps (comma-separated) and sse.node.{appId} (host:port).
 */
public class HealthServiceUtils {

    public static boolean isStandaloneWebNode() {
        return Boolean.getBoolean("sse.standalone");
    }

    public static boolean isDeployApp(String appId) {
        return Arrays.asList(System.getProperty("sse.apps", "").split(",")).contains(appId);
    }

    public static MServiceNode getHealthMServiceNode(String appId) {
        String node = System.getProperty("sse.node." + appId);
        if (node == null) {
            throw new IllegalStateException("no healthy node for app " + appId);
        }
        int colon = node.lastIndexOf(':');
        return new MServiceNode(node.substring(0, colon), node.substring(colon + 1));
    }
}
