/*
 * Forwards an SSE request to another node and streams its reply back. Each GET or POST builds a
 * fresh Router, which resolves the service from the request and picks the target URL. It copies
 * the method, the UTF-8 body and the cookies into an Apache HttpClient request, then relays the
 * upstream status and body line by line to the servlet response. In the dev environment the target
 * is this same request URL; otherwise it is the host and port of the node that HealthServiceUtils
 * reports for the service's app id.
 */
package kd.bos.httpsse.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.MServiceNode;
import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.httpsse.core.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class SSEServiceRoute extends SSEServletBehavior {

    private final Log log = LogFactory.getLog(SSEServiceRoute.class);
    private final SSEServiceInfo serviceInfo;

    public SSEServiceRoute(SSEServiceInfo svcInfo) {
        this.serviceInfo = svcInfo;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        new Router(request, response).forwardRequest();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        new Router(request, response).forwardRequest();
    }

    /**
     * Holds one request and response pair, so a new instance serves each call. Its service info is
     * read from the request itself rather than taken from the enclosing instance.
     */
    private static class Router {
        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final SSEServiceInfo serviceInfo;

        public Router(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
            this.serviceInfo = HttpUtils.getService(request);
        }

        public void forwardRequest() throws IOException {

            // A cookie store and a client are created for each forwarded request, and the
            // try-with-resources closes the client when streaming ends or fails.
            CookieStore cookieStore = new BasicCookieStore();
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
                String targetUrl = getForwardUrl();
                HttpUriRequest uriRequest;
                // Only POST carries a body; every other method, PUT or DELETE included, is sent
                // upstream as a GET with no body.
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    HttpPost postRequest = new HttpPost(targetUrl);
                    String requestContent = HttpUtils.getRequestBody(request);
                    StringEntity entity = new StringEntity(requestContent, StandardCharsets.UTF_8);
                    postRequest.setEntity(entity);
                    uriRequest = postRequest;
                } else {
                    uriRequest = new HttpGet(targetUrl);
                }

                HttpUtils.setRequestHeaders(uriRequest);

                // getCookies returns null rather than an empty array when the request has none,
                // and the Cookie header is then left out. Cookies are joined as name=value pairs
                // separated by "; ", so a=1 and b=2 give "a=1; b=2".
                if (request.getCookies() != null) {
                    StringBuilder cookieHeader = new StringBuilder();
                    for (Cookie cookie : request.getCookies()) {
                        if (cookieHeader.length() > 0) {
                            cookieHeader.append("; ");
                        }
                        cookieHeader.append(cookie.getName()).append("=").append(cookie.getValue());
                    }
                    uriRequest.setHeader("Cookie", cookieHeader.toString());
                }

                // Response headers are set before the upstream call because, once body bytes are
                // flushed, the response is committed and later headers would be dropped.
                HttpUtils.setResponseHeaders(response, new HashMap<>());

                try (CloseableHttpResponse resp = httpClient.execute(uriRequest)) {
                    // The upstream status is copied as is, so an error status from the target node
                    // reaches the client unchanged.
                    response.setStatus(resp.getStatusLine().getStatusCode());
                    HttpEntity entity = resp.getEntity();
                    // With no entity, only the status is relayed.
                    if (entity != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                            String line;
                            // Each line is written and flushed at once so events stream through
                            // instead of being buffered. readLine strips terminators and CRLF is
                            // added back, which keeps the blank lines that separate events. The
                            // bytes are UTF-8, as declared; println takes only ISO-8859-1 text.
                            while ((line = reader.readLine()) != null) {
                                response.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                                response.getOutputStream().flush();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds the target URL from the incoming one, keeping the scheme, path and raw query
         * string and replacing only the host and port.
         */
        private String getForwardUrl() {
            // In the dev environment the request is sent back to its own URL, so this servlet
            // receives it a second time.
            if (SSEConfig.current().getSSEDevEnv()) {
                String url = request.getRequestURL().toString();
                String queryString = request.getQueryString();
                return StringUtils.isEmpty(queryString) ? url: url + "?" + queryString;
            }

            MServiceNode node = HealthServiceUtils.getHealthMServiceNode(serviceInfo.getAppId());

            try {
                // the full request URL carries the scheme; the query string is appended as received
                URI originalUri = new URI(request.getRequestURL().toString());
                String newHost = node.getHost();
                // A port value that is not a decimal integer throws NumberFormatException here,
                // and it is not caught.
                int newPort = Integer.parseInt(node.getPort());

                URI newUri = new URI(originalUri.getScheme(), originalUri.getUserInfo(), newHost, newPort,
                        originalUri.getPath(), originalUri.getQuery(), originalUri.getFragment());

                String queryString = request.getQueryString();
                return StringUtils.isEmpty(queryString) ? newUri.toString() : newUri + "?" + queryString;
            } catch (URISyntaxException e) {
                // A malformed request URL surfaces as an unchecked exception thrown out of doGet
                // or doPost.
                throw new RuntimeException(e);
            }
        }
    }
}
