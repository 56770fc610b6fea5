package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.GraphData;
import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's web dialogs. The requests dialog is frictionless: show() sends
 * one app request to each id in "to" at once (GraphData "<id>/apprequests", ids
 * "<request>_<recipient>") and completes with "request" and "to[0]", "to[1]" ...
 */
public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Context context;
    private final Session session;
    private final Bundle parameters;
    private OnCompleteListener listener;

    private WebDialog(Context context, Session session, Bundle parameters) {
        this.context = context;
        this.session = session;
        this.parameters = parameters;
    }

    public static class RequestsDialogBuilder {
        private final WebDialog dialog;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            dialog = new WebDialog(context, session, parameters);
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            dialog.listener = listener;
            return this;
        }

        public WebDialog build() {
            return dialog;
        }
    }

    /**
     * Shows no dialog: unlike the SDK's web dialog, where the user picks friends and confirms, the
     * requests go out at once with no user step, and without "to" it completes with an empty
     * bundle instead of showing a friend picker.
     */
    public void show() {
        Bundle values = new Bundle();
        String to = parameters.getString("to");
        try {
            if (to != null) {
                synchronized (GraphData.class) {
                    String request = GraphData.newId();
                    JSONObject app = new JSONObject().put("id", session.getApplicationId())
                            .put("name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
                    String[] ids = to.split(",");
                    for (int i = 0; i < ids.length; i++) {
                        GraphData.add(ids[i] + "/apprequests", new JSONObject().put("id", request + "_" + ids[i])
                                .put("application", app).put("message", parameters.getString("message"))
                                .put("from", GraphData.ref(session.getUserId())).put("to", GraphData.ref(ids[i])));
                        values.putString("to[" + i + "]", ids[i]);
                    }
                    values.putString("request", request);
                }
            }
        } catch (JSONException e) {
            listener.onComplete(null, new FacebookException(e.getMessage()));
            return;
        }
        listener.onComplete(values, null);
    }
}
