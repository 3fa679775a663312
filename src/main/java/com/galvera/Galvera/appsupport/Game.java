package com.galvera.Galvera.appsupport;

import org.json.JSONObject;

/**
 * A game of the platform, as its API describes it: "package_name" and "icon" ({"url"}).
 */
public final class Game extends JsonModel
{
    public static final class Icon extends JsonModel
    {
        public final String url;

        public Icon(JSONObject json)
        {
            super(json);
            url = getString("url");
        }
    }

    public final String packageName;
    /**
     * null when the JSON has no icon.
     */
    public final Icon icon;

    public Game(JSONObject json)
    {
        super(json);
        packageName = getString("package_name");
        JSONObject iconJson = getJsonObject("icon");
        // No Icon is built when there is no icon, so callers check icon for null before reading
        // url.
        icon = iconJson == null ? null : new Icon(iconJson);
    }
}
