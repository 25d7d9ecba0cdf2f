package kd.bos.httpsse.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An app's SSE service. The deploying app supplies the subclasses; each call creates a new one.
 */
public abstract class ServletHandler {

    public static ServletHandler getImpl(String serviceName) throws Exception {
        // An unknown class throws ClassNotFoundException, whose message is the class name.
        return (ServletHandler) Class.forName(serviceName).getDeclaredConstructor().newInstance();
    }

    /**
     * Runs the service with its JSON arguments and writes its events to the response.
     */
    public abstract void callSSEService(String serviceName, String json, HttpServletRequest request,
            HttpServletResponse response) throws Exception;
}
