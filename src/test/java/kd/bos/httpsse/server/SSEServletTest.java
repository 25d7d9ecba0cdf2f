package kd.bos.httpsse.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SSEServletTest {

    /**
     * The servlet mapping followed by /{appId}/{serviceClass}, the shape HttpUtils.getService
     * parses.
     */
    private static final String ECHO = "/sse/demo/kd.bos.httpsse.server.EchoHandler";

    private Server server;
    /**
     * Set only by tests that call startAppNode, hence the null check in stop.
     */
    private HttpServer appNode;
    private int port;

    @Before
    public void start() throws Exception {
        // Mapped as web.xml maps it.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(SSEServlet.class, "/sse/*");
        server.setHandler(context);
        server.start();
        // Read only after start, because port 0 lets the server pick any free port.
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        if (appNode != null) {
            appNode.stop(0);
        }
        // System properties are JVM-wide, so every one a test may set is cleared here.
        for (String name : new String[] {"sse.apps", "sse.standalone", "sse.devenv", "sse.node.demo"}) {
            System.clearProperty(name);
        }
    }

    /**
     * Calls this node and answers "status body".
     */
    private String call(String method, String pathAndQuery, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        conn.setRequestMethod(method);
        // A fixed two-pair cookie lets the routing tests check that the Cookie header reaches the
        // app node unchanged.
        conn.setRequestProperty("Cookie", "a=1; b=2");
        if (body != null) {
            // Output is enabled only when there is a body, so a GET sends none.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so error answers
        // are read from the error stream.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        return status + " " + read(in);
    }

    /**
     * Reads to the end and closes the stream; serves both client answers and the app node's
     * request bodies.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Stands in for the app's node: answers 202 and one event telling what it received.
     */
    private void startAppNode() throws Exception {
        // Port 0 and backlog 0 let the system choose a free port and the default backlog.
        appNode = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        appNode.createContext("/", exchange -> {
            // Method, URI with its query, Cookie header and body are joined by spaces so an
            // assertion sees exactly what was forwarded; an absent Cookie would print as null.
            String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " " + read(exchange.getRequestBody());
            byte[] answer = ("data: " + seen + "\n\n").getBytes(StandardCharsets.UTF_8);
            // Status 202 lets assertions tell a forwarded answer from a local 200, so the servlet
            // must pass the app node's status on.
            exchange.sendResponseHeaders(202, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        appNode.start();
        // Registered as host:port, which HealthServiceUtils.getHealthMServiceNode splits at the
        // last colon.
        System.setProperty("sse.node.demo", "localhost:" + appNode.getAddress().getPort());
    }

    @Test
    public void getRunsTheServiceWithArgsOrEmptyArgs() throws Exception {
        // Marks app demo as deployed on this node, so the call is expected to run EchoHandler
        // locally.
        System.setProperty("sse.apps", "demo");
        String args = URLEncoder.encode("[\"a\",\"b\"]", "UTF-8");
        assertEquals("200 data: [\"a\",\"b\"]\n\n", call("GET", ECHO + "?args=" + args, null));
        // With no args parameter the service is expected to receive an empty JSON array.
        assertEquals("200 data: []\n\n", call("GET", ECHO, null));
    }

    @Test
    public void postReadsTheBodyAsUtf8() throws Exception {
        System.setProperty("sse.apps", "demo");
        // A non-ASCII character checks that the body is decoded as UTF-8 on the way in and encoded
        // as UTF-8 on the way out.
        assertEquals("200 data: [\"中\",1]\n\n", call("POST", ECHO, "[\"中\",1]"));
    }

    @Test
    public void unknownServiceAnswers500WithItsName() throws Exception {
        System.setProperty("sse.apps", "demo");
        String answer = call("GET", "/sse/demo/no.Such", null);
        // ClassNotFoundException carries the class name as its message, and the answer must start
        // with it.
        assertTrue(answer, answer.startsWith("500 no.Such"));
        // A percent-encoded class name must show up decoded and intact in the answer.
        answer = call("GET", "/sse/demo/no.%E4%B8%AD", null);
        assertTrue(answer, answer.startsWith("500 no.中"));
    }

    @Test
    public void standaloneNodeRoutesToTheAppNode() throws Exception {
        // Standalone mode forwards even though sse.apps lists the app.
        System.setProperty("sse.standalone", "true");
        System.setProperty("sse.apps", "demo");
        startAppNode();
        // The query string reaches the app node still encoded and a GET forwards an empty body.
        assertEquals("202 data: GET " + ECHO + "?args=%5B%5D a=1; b=2 \r\n\r\n", call("GET", ECHO + "?args=%5B%5D", null));
        assertEquals("202 data: POST " + ECHO + " a=1; b=2 [\"中\"]\r\n\r\n", call("POST", ECHO, "[\"中\"]"));
    }

    @Test
    public void nodeWithoutTheAppRoutesToTheAppNode() throws Exception {
        // Only app other is deployed here, so a call for demo has to go to the node registered
        // under sse.node.demo.
        System.setProperty("sse.apps", "other");
        startAppNode();
        assertEquals("202 data: GET " + ECHO + " a=1; b=2 \r\n\r\n", call("GET", ECHO, null));
    }

    @Test
    public void devModeAnswersEachCallWhicheverPathItTakes() throws Exception {
        System.setProperty("sse.devenv", "true");
        // No app node is started and no apps are listed; each call carries its own number so every
        // answer can be matched to the call that sent it.
        for (int i = 0; i < 6; i++) {
            // A routed answer comes back with CRLF line ends.
            assertEquals("200 data: [" + i + "]\n\n", call("POST", ECHO, "[" + i + "]").replace("\r", ""));
        }
    }
}
