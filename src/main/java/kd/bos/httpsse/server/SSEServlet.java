/*
 * Decides for each GET or POST whether the SSE service runs on this node or is forwarded to
 * another, then hands the request to that behavior. Outside the dev environment the choice depends
 * on whether this is a standalone web node and whether the app is deployed here. In the dev
 * environment the choice is random, and a static flag makes the request after a routed one run
 * directly.
 */
package kd.bos.httpsse.server;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SSEServlet extends HttpServlet {

    private final Log log = LogFactory.getLog(SSEServlet.class);

    @Override
    public void init(ServletConfig cfg) throws ServletException {
        super.init(cfg);
    }

    /**
     * These are static, so every request and servlet instance shares the counter and the flag;
     * atomic, as concurrent requests update them.
     */
    private static final AtomicInteger executedRequestCount = new AtomicInteger();
    private static final AtomicBoolean isRouted = new AtomicBoolean();

    public SSEServletBehavior getBehaviorImpl(SSEServiceInfo svcInfo) {
        if (SSEConfig.current().getSSEDevEnv()) {
            log.info("!!!sse thread id:" + Thread.currentThread().getId());
            log.info("!!!sse thread name:" + Thread.currentThread().getName());

            // In dev mode a coin flip picks direct execution. The counter counts only these flips,
            // not requests that run directly because of the flag.
            boolean toExecute = new Random().nextBoolean();
            if (toExecute) {
                log.info("!!!execute directly!!!,times:" + executedRequestCount.incrementAndGet());
            } else {
                log.info("!!!execute by router");
            }

            // getAndSet runs first, so the flag is cleared on every call even when toExecute is
            // true. Starting from false, a false flip routes the request and sets the flag, and
            // the next request runs directly; in dev mode that is usually the forwarded one.
            if (isRouted.getAndSet(false) || toExecute) {
                return new SSEServiceExecute(svcInfo);
            } else {
                isRouted.set(true);
            }
        } else if (executeDirectly(svcInfo.getAppId())) {
            return new SSEServiceExecute(svcInfo);
        }

        return new SSEServiceRoute(svcInfo);
    }

    /**
     * Returns true only on a node that is not a standalone web node and has the app deployed; a
     * standalone web node always routes.
     */
    private boolean executeDirectly(String appId) {
        boolean isStandaloneWebNode = HealthServiceUtils.isStandaloneWebNode();
        /*
        If the current node is not a standalone node,
        check if the deployed apps on this node contain the given appId.
         */
        if (!isStandaloneWebNode) {
            return HealthServiceUtils.isDeployApp(appId);
        }
        return false;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SSEServiceInfo svcInfo = HttpUtils.getService(request);
        getBehaviorImpl(svcInfo).doGet(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SSEServiceInfo svcInfo = HttpUtils.getService(request);
        getBehaviorImpl(svcInfo).doPost(request, response);
    }
}
