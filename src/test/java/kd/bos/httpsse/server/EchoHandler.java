package kd.bos.httpsse.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example service, standing for a deploying app's own: writes its JSON arguments back as one
 * event.
 */
public class EchoHandler extends ServletHandler {

    @Override
    public void callSSEService(String serviceName, String json, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        HttpUtils.setResponseHeaders(response, new HashMap<>());
        response.getOutputStream().write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
    }
}
