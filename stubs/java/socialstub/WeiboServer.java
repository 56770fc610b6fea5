/*
 * Answers Weibo's OAuth 2 authorization-code login and a few REST v2 calls for one user. Each code
 * can be exchanged once, and only with its own redirect_uri, for a token that later calls must
 * send as access_token.
 */
package socialstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Weibo's API (OAuth 2 and REST v2): one user with friends and statuses. start()
 * points WeiboManager here through its "weibo.baseURL" system property.
 */
public final class WeiboServer extends StubServer {
    /** Friends per friendships/friends page at most, whatever count asks. */
    public static final int PAGE = 2;

    public final String uid;
    public final String screenName;
    /** Friends as {idstr, screen name}. */
    public final List<String[]> friends = new ArrayList<String[]>();
    /** Posted statuses as {text, picture bytes or null}. */
    public final List<String[]> statuses = new ArrayList<String[]>();

    // Authorisation code -> redirect URI it was given for; live access tokens.
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final List<String> mAccessTokens = new ArrayList<String>();
    private int mSerial = 0;

    private WeiboServer(String uid, String screenName) throws IOException {
        this.uid = uid;
        this.screenName = screenName;
    }

    public static WeiboServer start(String uid, String screenName) throws IOException {
        WeiboServer server = new WeiboServer(uid, screenName);
        System.setProperty("weibo.baseURL", server.url());
        return server;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        try {
            if (path.equals("oauth2/authorize") && "code".equals(params.get("response_type"))) {
                // The user allows the application.
                String code = "code" + ++mSerial;
                mCodes.put(code, params.get("redirect_uri"));
                redirect(exchange, params.get("redirect_uri") + "?code=" + code);
            } else if (path.equals("oauth2/access_token")) {
                String redirect = mCodes.remove(params.get("code"));
                if (!"authorization_code".equals(params.get("grant_type")) || redirect == null
                        || !redirect.equals(params.get("redirect_uri"))) {
                    error(exchange, 21325, "invalid_grant");
                    return;
                }
                String token = "token" + ++mSerial;
                mAccessTokens.add(token);
                send(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", 157679999)
                        .put("uid", uid).toString());
            } else if (!mAccessTokens.contains(params.get("access_token"))) {
                error(exchange, 21332, "invalid_access_token");
            } else if (path.equals("2/users/show.json") && uid.equals(params.get("uid"))) {
                send(exchange, 200, user(uid, screenName).toString());
            } else if (path.equals("2/friendships/friends.json") && uid.equals(params.get("uid"))) {
                // Both cursor and count must be sent, because a missing one fails on parsing,
                // whereas Weibo falls back to defaults.
                int from = Integer.parseInt(params.get("cursor"));
                int to = Math.min(from + Math.min(PAGE, Integer.parseInt(params.get("count"))), friends.size());
                JSONArray users = new JSONArray();
                for (int i = from; i < to; i++) {
                    users.put(user(friends.get(i)[0], friends.get(i)[1]));
                }
                send(exchange, 200, new JSONObject().put("users", users).put("next_cursor", to < friends.size() ? to : 0)
                        .put("previous_cursor", from).put("total_number", friends.size()).toString());
            } else if (path.equals("2/statuses/update.json") || path.equals("2/statuses/upload.json")) {
                statuses.add(new String[] {params.get("status"), params.get("pic")});
                send(exchange, 200, new JSONObject().put("id", statuses.size()).put("idstr", String.valueOf(statuses.size()))
                        .put("text", params.get("status")).put("user", user(uid, screenName)).toString());
            } else {
                error(exchange, 10014, "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void error(HttpExchange exchange, int code, String error) throws IOException, JSONException {
        send(exchange, code == 10014 ? 404 : 400, new JSONObject().put("error", error).put("error_code", code).toString());
    }

    private static JSONObject user(String id, String screenName) throws JSONException {
        return new JSONObject().put("id", Long.parseLong(id)).put("idstr", id).put("screen_name", screenName)
                .put("name", screenName);
    }
}
