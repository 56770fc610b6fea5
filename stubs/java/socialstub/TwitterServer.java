/*
 * Answers twitter4j's OAuth 1.0a login and a few REST 1.1 calls for one user, and keeps request
 * tokens, verifiers and access tokens in memory. Authorization header fields are merged into the
 * parameters, so oauth_token may arrive either way. Posted statuses are recorded in statuses.
 */
package socialstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Twitter's API (OAuth 1.0a and REST 1.1), as twitter4j calls it: one user with
 * friends and statuses. start() points twitter4j's system properties here. Signatures are not
 * checked; tokens are.
 */
public final class TwitterServer extends StubServer {
    /** Friends per friends/list page. */
    public static final int PAGE = 2;
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public final long userId;
    public final String screenName;
    /** Friends as {id, screen name}. */
    public final List<String[]> friends = new ArrayList<String[]>();
    /** Posted statuses as {text, picture bytes or null}. */
    public final List<String[]> statuses = new ArrayList<String[]>();

    // Request token -> callback, then -> verifier once authorised.
    private final Map<String, String> mCallbacks = new HashMap<String, String>();
    private final Map<String, String> mVerifiers = new HashMap<String, String>();
    private final List<String> mAccessTokens = new ArrayList<String>();
    private int mSerial = 0;

    private TwitterServer(long userId, String screenName) throws IOException {
        this.userId = userId;
        this.screenName = screenName;
    }

    public static TwitterServer start(long userId, String screenName) throws IOException {
        TwitterServer server = new TwitterServer(userId, screenName);
        System.setProperty("twitter4j.restBaseURL", server.url() + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", server.url() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", server.url() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", server.url() + "oauth/access_token");
        return server;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = OAUTH_PARAM.matcher(header == null ? "" : header);
        while (matcher.find()) {
            params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
        }
        String token = params.get("oauth_token");
        try {
            if (path.equals("oauth/request_token")) {
                token = "request" + ++mSerial;
                mCallbacks.put(token, params.get("oauth_callback"));
                send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=rsecret&oauth_callback_confirmed=true");
            } else if (path.equals("oauth/authorize") && mCallbacks.containsKey(token)) {
                // The user allows the application.
                String verifier = "verifier" + ++mSerial;
                mVerifiers.put(token, verifier);
                redirect(exchange, mCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            } else if (path.equals("oauth/access_token") && mVerifiers.containsKey(token)
                    && mVerifiers.remove(token).equals(params.get("oauth_verifier"))) {
                mCallbacks.remove(token);
                token = "access" + ++mSerial;
                mAccessTokens.add(token);
                send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=asecret&user_id=" + userId
                        + "&screen_name=" + screenName);
            } else if (!mAccessTokens.contains(token)) {
                send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            } else if (path.equals("1.1/account/verify_credentials.json")) {
                send(exchange, 200, user(userId, screenName).toString());
            } else if (path.equals("1.1/friends/list.json")) {
                // Cursors are plain list offsets here, and any negative cursor means the start.
                // The count parameter is ignored. A request without cursor fails on parsing,
                // whereas Twitter defaults it to -1 and hands out opaque cursor values.
                long cursor = Long.parseLong(params.get("cursor"));
                int from = cursor < 0 ? 0 : (int) cursor;
                JSONArray users = new JSONArray();
                for (int i = from; i < Math.min(from + PAGE, friends.size()); i++) {
                    users.put(user(Long.parseLong(friends.get(i)[0]), friends.get(i)[1]));
                }
                int next = from + PAGE < friends.size() ? from + PAGE : 0;
                send(exchange, 200, new JSONObject().put("users", users).put("next_cursor", next)
                        .put("previous_cursor", from == 0 ? 0 : -from).toString());
            } else if (path.equals("1.1/statuses/update.json") || path.equals("1.1/statuses/update_with_media.json")) {
                // Status ids are positions in statuses counting from 1, not Twitter's large
                // generated ids.
                statuses.add(new String[] {params.get("status"), params.get("media[]")});
                send(exchange, 200, new JSONObject().put("id", statuses.size()).put("text", params.get("status"))
                        .put("created_at", now()).put("user", user(userId, screenName)).toString());
            } else {
                send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject user(long id, String screenName) throws JSONException {
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", screenName)
                .put("screen_name", screenName).put("created_at", now());
    }

    private static String now() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
    }
}
