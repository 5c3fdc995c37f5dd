package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for a Facebook Graph answer: its JSON. */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
