/*
 * Checks HttpManager.exec against a JDK HttpServer on a free loopback port. The server records
 * each request as one line of method, URI, body, Content-Type, User-Agent, X-Game and Cookie. It
 * answers with a status chosen by path, plus Set-Cookie headers for /cookie/ paths. The exec
 * helper blocks until HttpManager posts its result Bundle to a main-looper Handler. The tests
 * cover parameter encoding per method and encoding, cookies merged by name, and error results.
 */
package com.fenvimex.platform.api.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer mServer;
    private String mUrl;
    /**
     * Written by server threads and read by the test thread, so every access locks the list.
     */
    private final List<String> mRequests = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NPConfig config = new NPConfig("http-test", "salt");
        // Builds the user agent from the activity before initialize, so the later getUserAgent()
        // without a context returns it.
        config.getUserAgent(activity);
        FenvimexPlatform.initialize(activity, config, null);
        // Port 0 lets the system pick a free port; the real port is read back for mUrl.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        FenvimexPlatform.shutdown();
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until read returns -1 at the end of the body; an empty body leaves the recorded
        // body empty.
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String path = exchange.getRequestURI().getPath();
        synchronized (mRequests) {
            // The request URI includes the query, and a header that is absent prints as "null".
            // For example: "GET /get?a=1%202&b=x |  | null | agent | miramolla | null".
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | " + body.toString("UTF-8")
                    + " | " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " | " + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " | " + exchange.getRequestHeaders().getFirst("X-Game")
                    + " | " + exchange.getRequestHeaders().getFirst("Cookie"));
        }
        int status = path.equals("/missing") ? 404 : path.equals("/broken") ? 500 : 200;
        if (path.startsWith("/cookie/")) {
            // For "/cookie/hmA=1,hmB=2", substring(8) drops "/cookie/" and leaves "hmA=1,hmB=2",
            // which becomes two Set-Cookie headers, each with Path=/.
            for (String cookie : path.substring(8).split(",")) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
            }
        }
        byte[] answer = ("answer " + path).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private Bundle exec(HttpManager.HttpMethod method, String url, HttpConst.ParameterEncoding encoding, NameValuePair... params)
            throws InterruptedException {
        // A one-element array lets the anonymous Handler hand the Bundle back to this method.
        final Bundle[] result = new Bundle[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.getData();
            }
        };
        List<NameValuePair> headers = Arrays.<NameValuePair>asList(new BasicNameValuePair("X-Game", "miramolla"));
        // An empty varargs list is passed as null, so the no-parameter case exercises null
        // parameters.
        HttpManager.exec(method, url, headers, params.length == 0 ? null : Arrays.asList(params), encoding, handler);
        // Waits at most 500 rounds of 20 ms, about 10 seconds, idling the main looper so the
        // Handler runs; a null return means no result arrived in time.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private String lastRequest() {
        synchronized (mRequests) {
            // Returns the newest request; this throws if the server recorded none.
            return mRequests.get(mRequests.size() - 1);
        }
    }

    @Test
    public void sendsEachMethodWithParametersHeadersAndUserAgent() throws Exception {
        String agent = FenvimexPlatform.getConfig().getUserAgent();
        NameValuePair a = new BasicNameValuePair("a", "1 2");
        NameValuePair b = new BasicNameValuePair("b", "x");
        HttpConst.ParameterEncoding form = HttpConst.ParameterEncoding.FORM_URL_PARAMETER;

        Bundle result = exec(HttpManager.HttpMethod.METHOD_GET, mUrl + "/get", form, a, b);
        assertEquals(NPConst.RESULT_OK, result.getInt("http_result_code"));
        assertEquals(200, result.getInt("http_status"));
        assertArrayEquals("answer /get".getBytes(StandardCharsets.UTF_8), result.getByteArray("http_response"));
        assertNull(result.getString("http_error"));
        // GET puts the parameters in the query with the space encoded as %20, and sends no body,
        // no Content-Type and no cookie.
        assertEquals("GET /get?a=1%202&b=x |  | null | " + agent + " | miramolla | null", lastRequest());

        exec(HttpManager.HttpMethod.METHOD_DELETE, mUrl + "/del", form, a);
        assertTrue(lastRequest(), lastRequest().startsWith("DELETE /del?a=1%202 |  | "));

        exec(HttpManager.HttpMethod.METHOD_POST, mUrl + "/form", form, a, b);
        // A form POST puts the parameters in the body with the space as '+', and sets a UTF-8 form
        // Content-Type.
        assertTrue(lastRequest(), lastRequest().startsWith("POST /form | a=1+2&b=x | application/x-www-form-urlencoded; charset=UTF-8 | "));

        exec(HttpManager.HttpMethod.METHOD_POST, mUrl + "/json", HttpConst.ParameterEncoding.JSON_PARAMETER, a, b);
        // The second " | " field is the body, which JSON encoding makes a JSON object of the
        // parameters.
        JSONObject json = new JSONObject(lastRequest().split(" \\| ")[1]);
        assertEquals("1 2", json.getString("a"));
        assertEquals("x", json.getString("b"));

        // Parameters may be null: the form body is then empty.
        assertEquals(NPConst.RESULT_OK, exec(HttpManager.HttpMethod.METHOD_POST, mUrl + "/none", form).getInt("http_result_code"));
        assertTrue(lastRequest(), lastRequest().startsWith("POST /none |  | application/x-www-form-urlencoded; charset=UTF-8 | "));
    }

    @Test
    public void keepsCookiesMergedByName() throws Exception {
        HttpConst.ParameterEncoding form = HttpConst.ParameterEncoding.FORM_URL_PARAMETER;
        exec(HttpManager.HttpMethod.METHOD_GET, mUrl + "/cookie/hmA=1,hmB=2", form);
        exec(HttpManager.HttpMethod.METHOD_GET, mUrl + "/cookie/hmB=3,hmC=4", form);
        String cookieHeader = lastRequest().substring(lastRequest().lastIndexOf(" | ") + 3);
        // The second request carries the cookies set by the first, read from the last field of the
        // record.
        assertTrue(cookieHeader, cookieHeader.contains("hmA=1") && cookieHeader.contains("hmB=2"));

        List<String> kept = new ArrayList<String>();
        for (Cookie cookie : HttpManager.getCookies()) {
            if (cookie.getName().startsWith("hm")) {
                kept.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        // The second response replaces hmB and adds hmC, so hmB=2 becomes hmB=3 while hmA=1 is
        // kept. Other cookies are filtered out by the "hm" prefix.
        assertEquals(Arrays.asList("hmA=1", "hmB=3", "hmC=4"), kept);
    }

    @Test
    public void failuresGiveErrorCodesWithoutBody() throws Exception {
        HttpConst.ParameterEncoding form = HttpConst.ParameterEncoding.FORM_URL_PARAMETER;
        for (String path : new String[] {"/missing", "/broken"}) {
            Bundle result = exec(HttpManager.HttpMethod.METHOD_GET, mUrl + path, form);
            // Both 404 and 500 map to RESULT_ERROR_SERVER, keep the HTTP status, drop the body and
            // give an error text starting with the status line.
            assertEquals(NPConst.RESULT_ERROR_SERVER, result.getInt("http_result_code"));
            assertEquals(path.equals("/missing") ? 404 : 500, result.getInt("http_status"));
            assertNull(result.getByteArray("http_response"));
            assertTrue(result.getString("http_error").startsWith(path.equals("/missing") ? "404 Not Found" : "500 error"));
        }

        int closedPort;
        // Binds a free port and closes it at once, so the request below finds nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Bundle refused = exec(HttpManager.HttpMethod.METHOD_GET, "http://127.0.0.1:" + closedPort + "/", form);
        assertNotEquals(NPConst.RESULT_OK, refused.getInt("http_result_code"));
        // A refused connection reaches no server, so the status is 0.
        assertEquals(0, refused.getInt("http_status"));
        assertNull(refused.getByteArray("http_response"));
    }
}
