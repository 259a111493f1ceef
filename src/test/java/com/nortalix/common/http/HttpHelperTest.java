/*
 * Tests HttpHelper against a local JDK HttpServer that echoes each request's method, raw query,
 * Content-Type and body back as text. The collector puts each response body, or "error", into a
 * blocking queue, so a test can wait for a callback that arrives on another thread. The three
 * cases cover GET query encoding, POST form encoding, and a refused connection.
 */
package com.nortalix.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortalix.common.async.AsyncResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String url;
    /**
     * A thread-safe queue, because the callbacks run off the test thread.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final AsyncResult<HttpResponse> collect = new AsyncResult<HttpResponse>() {
        @Override
        public void onSuccess(HttpResponse value) {
            results.add(HttpHelper.readResponseBody(value));
        }

        @Override
        public void onError(Exception exception) {
            results.add("error");
        }
    };

    /** A server that answers each request with its method, query and form body. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p", ex -> {
            // Fields are joined by single spaces, and an absent query or header prints as "null".
            // A GET with a=1 and b=x y therefore echoes "GET a=1&b=x+y null " with a trailing
            // space for the empty body.
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String result() throws InterruptedException {
        // Returns null after 10 s without a callback, which makes the assertion fail instead of
        // hanging.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getPutsTheParamsAfterTheQuestionMark() throws Exception {
        HttpHelper.create(url).addParam("a", 1).addParam("b", "x y").withCallback(collect).execute();
        // Expects a space encoded as "+", no Content-Type on a GET, and an empty body.
        assertEquals("GET a=1&b=x+y null ", result());
    }

    @Test
    public void postSendsTheParamsAsAForm() throws Exception {
        HttpHelper.create(url).setUsePost().addParam("a", 1).addParam("b", "x y").addParam("c", "\u0436")
                .withCallback(collect).execute();
        String result = result();
        // A POST leaves the query empty. Only the start and end are checked, so a charset suffix
        // after the content type is allowed.
        assertTrue(result, result.startsWith("POST null application/x-www-form-urlencoded"));
        // The non-ASCII value must appear as its UTF-8 bytes, percent-encoded.
        assertTrue(result, result.endsWith(" a=1&b=x+y&c=%D0%B6"));
    }

    @Test
    public void aRefusedConnectionReachesOnError() throws Exception {
        // Stopping the server first makes the connection fail, so the error path is what gets
        // tested.
        server.stop(0);
        HttpHelper.create(url).withCallback(collect).execute();
        assertEquals("error", result());
    }
}
