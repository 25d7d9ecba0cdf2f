/*
 * Carries an SSE call between the servlet and an HTTP client: it pulls the target service and its
 * JSON arguments out of an incoming request, sets the headers that make a forwarded request ask
 * for an event stream, and marks the answer as an uncached UTF-8 event stream.
 */
package kd.bos.httpsse.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEServiceInfo;

import org.apache.http.client.methods.HttpUriRequest;

public class HttpUtils {

    /**
     * The path after the servlet is /{appId}/{serviceClass}.
     */
    public static SSEServiceInfo getService(HttpServletRequest request) {
        // A path of /demo/a.B splits to "", "demo", "a.B", so the app sits at index 1 and the
        // class at 2; extra segments are ignored and fewer throw ArrayIndexOutOfBoundsException.
        String[] parts = request.getPathInfo().split("/");
        return new SSEServiceInfo(parts[1], parts[2]);
    }

    public static String getQueryString(HttpServletRequest request, String name, String defaultValue) {
        // The default is used only when the parameter is absent; an empty value comes back as an
        // empty string.
        String value = request.getParameter(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Reads the body as UTF-8, as JSON is, rather than the servlet's default ISO-8859-1.
     */
    public static String getRequestBody(HttpServletRequest request) {
        try (InputStream in = request.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1, so an empty body gives an empty
            // string.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void setRequestHeaders(HttpUriRequest request) {
        request.setHeader("Accept", "text/event-stream");
        request.setHeader("Content-Type", "application/json;charset=UTF-8");
    }

    public static void setResponseHeaders(HttpServletResponse response, Map<String, String> headers) {
        response.setContentType("text/event-stream;charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Applied after the defaults, so a caller's Cache-Control entry replaces no-cache.
            response.setHeader(header.getKey(), header.getValue());
        }
    }
}
