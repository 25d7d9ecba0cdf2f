/*
 * Runs an SSE service on this node. GET takes the JSON arguments from the args query parameter and
 * POST takes them from the request body. Both pass the arguments, with the service class name, to
 * the ServletHandler chosen for that class, which writes the response. A failure becomes a 500
 * status carrying the exception message.
 */
package kd.bos.httpsse.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SSEServiceExecute extends SSEServletBehavior {

    private final Log log = LogFactory.getLog(SSEServiceExecute.class);
    private final SSEServiceInfo serviceInfo;

    public SSEServiceExecute(SSEServiceInfo svcInfo) {
        this.serviceInfo = svcInfo;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // "[]", an empty JSON array, is passed as the default value.
        String json = HttpUtils.getQueryString(request, "args", "[]");
        callHandler(json, request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        String json = HttpUtils.getRequestBody(request);
        callHandler(json, request, response);
    }

    private void callHandler(String json, HttpServletRequest request, HttpServletResponse response) {
        try {
            String serviceName = serviceInfo.getServiceClass();
            ServletHandler handler = ServletHandler.getImpl(serviceName);
            handler.callSSEService(serviceName, json, request, response);
        } catch (Exception ex) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                // UTF-8 bytes, as an event stream is read; println takes only ISO-8859-1 text.
                response.getOutputStream().write((ex.getMessage() + "\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Only the write failure is logged; the exception caught above is not.
                log.error(e);
            }
        }
    }
}
