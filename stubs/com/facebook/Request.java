package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for a Facebook Graph request. Facebook's servers are not reachable from here and no
 * session opens, so every request answers with an error.
 */
public class Request {
    private final Session session;
    private final String graphPath;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        this.session = session;
        this.graphPath = graphPath;
    }

    public Response executeAndWait() {
        String reason = session == null || !session.isOpened() ? "no open session" : "Facebook is not reachable";
        return new Response(null, new FacebookRequestError(graphPath + ": " + reason));
    }
}
