package com.facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the data on Facebook's Graph servers, which Request and WebDialog read and change:
 * objects by id (users with "name" and "installed", posts, app requests) and connections by
 * "<id>/friends", "<id>/feed", "<id>/photos", "<id>/apprequests" (ids in order). The host (tests)
 * sets them up. Lock on GraphData.class around use.
 */
public final class GraphData {
    public static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
    public static final Map<String, List<String>> edges = new HashMap<String, List<String>>();
    private static int sLastId = 1000;

    private GraphData() {
    }

    public static synchronized void clear() {
        objects.clear();
        edges.clear();
    }

    public static synchronized String newId() {
        return String.valueOf(++sLastId);
    }

    /** Stores obj under its "id" (a new one if it has none), on the connection edge unless null; returns the id. */
    public static synchronized String add(String edge, JSONObject obj) throws JSONException {
        String id = obj.has("id") ? obj.getString("id") : newId();
        objects.put(id, obj.put("id", id));
        if (edge != null) {
            List<String> ids = edges.get(edge);
            if (ids == null) {
                edges.put(edge, ids = new ArrayList<String>());
            }
            ids.add(id);
        }
        return id;
    }

    /** The id and name of a user, as replies name one. */
    public static synchronized JSONObject ref(String userId) throws JSONException {
        JSONObject user = objects.get(userId);
        if (user == null) {
            throw new JSONException("unknown user " + userId);
        }
        return new JSONObject().put("id", userId).put("name", user.getString("name"));
    }
}
