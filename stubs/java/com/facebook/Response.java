package com.facebook;

import com.facebook.model.GraphObject;

/** Stand-in for the Facebook SDK's Graph reply: the object, or the error. */
public class Response {
    private final GraphObject graphObject;
    private final FacebookException error;

    Response(GraphObject graphObject, FacebookException error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookException getError() {
        return error;
    }
}
