package com.galvera.Galvera.appsupport;

import org.json.JSONObject;

/**
 * The platform's answer to a posted upload session; its "video" entry describes the video the
 * session's files make.
 */
public final class SessionData extends JsonModel
{
    public SessionData(JSONObject json)
    {
        super(json);
    }

    public JSONObject getVideo()
    {
        return getJsonObject("video");
    }

    public JSONObject toJson()
    {
        // Returns the model's json field itself, so changes made to the result reach this model
        // too.
        return json;
    }
}
