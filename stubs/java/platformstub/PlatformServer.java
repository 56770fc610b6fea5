package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Fenvimex platform server (the game's connect server): a local HTTP server with
 * its state in memory. It gives each device an id and keeps it, answers the id check, and keeps
 * device tokens and error logs. Requests are form POSTs to /connect, /check_id, /device_token and
 * /error_log; answers are JSON.
 */
public final class PlatformServer {
    public static final String URL_PROPERTY = "platform.server.url";

    private final HttpServer mServer;
    private final Map<String, String> mFenvimexIds = new HashMap<String, String>();
    private final List<String> mDeviceTokens = new ArrayList<String>();
    private final List<String> mErrorLogs = new ArrayList<String>();
    private boolean mFailing = false;
    private int mLastId = 0;

    private PlatformServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = answer(exchange.getRequestURI().getPath(), readForm(exchange.getRequestBody()));
                byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/");
        return server;
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty(URL_PROPERTY);
    }

    public synchronized List<String> deviceTokens() {
        return new ArrayList<String>(mDeviceTokens);
    }

    public synchronized List<String> errorLogs() {
        return new ArrayList<String>(mErrorLogs);
    }

    public synchronized void setFailing(boolean failing) {
        mFailing = failing;
    }

    /** Gives the device that has oldId a new id. */
    public synchronized void changeFenvimexId(String oldId) {
        for (Map.Entry<String, String> entry : mFenvimexIds.entrySet()) {
            if (entry.getValue().equals(oldId)) {
                entry.setValue(newId());
            }
        }
    }

    private String newId() {
        return "fx" + (++mLastId);
    }

    /** The JSON answer, or null for HTTP 500. */
    private synchronized String answer(String path, Map<String, String> form) {
        String deviceId = form.get("device_id");
        if (mFailing || form.get("app_id") == null || form.get("hash") == null || deviceId == null) {
            return null;
        }
        if (path.equals("/connect")) {
            if (!mFenvimexIds.containsKey(deviceId)) {
                mFenvimexIds.put(deviceId, newId());
            }
            return "{\"fenvimex_id\":\"" + mFenvimexIds.get(deviceId) + "\"}";
        } else if (path.equals("/check_id")) {
            boolean changed = !String.valueOf(mFenvimexIds.get(deviceId)).equals(form.get("fenvimex_id"));
            return "{\"changed\":" + changed + "}";
        } else if (path.equals("/device_token")) {
            mDeviceTokens.add(form.get("device_token"));
        } else if (path.equals("/error_log")) {
            mErrorLogs.add(form.get("level") + ": " + form.get("message"));
        } else {
            return null;
        }
        return "{}";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
