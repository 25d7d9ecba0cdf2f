package kd.bos.httpsse.core;

/**
 * The target of a call: the app that deploys the service and the service's class name.
 */
public class SSEServiceInfo {

    private final String appId;
    private final String serviceClass;

    public SSEServiceInfo(String appId, String serviceClass) {
        this.appId = appId;
        this.serviceClass = serviceClass;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceClass() {
        return serviceClass;
    }
}
