package kd.bos.httpsse.core;

/**
 * The module's settings, read from system properties on each call so that a change takes effect at
 * once.
 */
public class SSEConfig {

    private static final SSEConfig CURRENT = new SSEConfig();

    public static SSEConfig current() {
        return CURRENT;
    }

    public boolean getSSEDevEnv() {
        return Boolean.getBoolean("sse.devenv");
    }
}
