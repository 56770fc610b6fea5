package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request: instead of https://graph.facebook.com it is
 * answered from GraphData for the session's user, as the Graph API would answer it.
 */
public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", new Bundle(), HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject go = response.getGraphObject();
                callback.onCompleted(go == null ? null : new GraphUser(go.getInnerJSONObject()), response);
            }
        });
    }

    /**
     * The SDK sends the requests as one batched HTTP call; here each one is answered in turn from
     * GraphData in a background task.
     */
    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    Response run() {
        synchronized (GraphData.class) {
            try {
                return new Response(new GraphObject(reply()), null);
            } catch (JSONException | FacebookException e) {
                // Errors come back as a FacebookException inside the Response, whereas the SDK's
                // Response reports them as a FacebookRequestError.
                return new Response(null, new FacebookException(e.getMessage()));
            }
        }
    }

    private JSONObject reply() throws JSONException {
        String me = session == null ? null : session.getUserId();
        if (me == null) {
            throw new FacebookException("no open session");
        }
        String path = graphPath.replaceAll("^/+|/+$", "").replaceFirst("^me(?=/|$)", me);
        if (method == HttpMethod.POST) {
            // The publish permission is checked here against the session's own list, where the
            // real Graph server would decide.
            if (!session.getPermissions().contains("publish_stream")) {
                throw new FacebookException("publish_stream not granted");
            }
            JSONObject post = new JSONObject().put("from", GraphData.ref(me));
            for (String key : parameters.keySet()) {
                post.put(key, JSONObject.wrap(parameters.get(key)));
            }
            return new JSONObject().put("id", GraphData.add(path, post));
        }
        if (path.equals("fql")) {
            return friends(me, parameters.getString("q"));
        }
        JSONObject obj = GraphData.objects.get(path);
        List<String> ids = GraphData.edges.get(path);
        if (method == HttpMethod.DELETE && obj != null) {
            GraphData.objects.remove(path);
            for (List<String> edge : GraphData.edges.values()) {
                edge.remove(path);
            }
            return new JSONObject().put("success", true);
        }
        if (method == HttpMethod.GET && obj != null) {
            return obj;
        }
        if (method == HttpMethod.GET && ids != null) {
            JSONArray data = new JSONArray();
            for (String id : ids) {
                data.put(GraphData.objects.get(id));
            }
            return new JSONObject().put("data", data);
        }
        throw new FacebookException("unknown object " + path);
    }

    /** Answers the FQL that asks for the friends of me(), all or by is_app_user, with uid and name. */
    private static JSONObject friends(String me, String fql) throws JSONException {
        Matcher appUser = Pattern.compile("is_app_user=(\\d)").matcher(fql);
        String wanted = appUser.find() ? appUser.group(1) : null;
        JSONArray data = new JSONArray();
        List<String> ids = GraphData.edges.get(me + "/friends");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject friend = GraphData.objects.get(ids.get(i));
            if (wanted == null || friend.optBoolean("installed") == wanted.equals("1")) {
                data.put(new JSONObject().put("uid", ids.get(i)).put("name", friend.getString("name")));
            }
        }
        return new JSONObject().put("data", data);
    }
}
