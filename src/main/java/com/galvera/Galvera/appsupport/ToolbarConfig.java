package com.galvera.Galvera.appsupport;

import org.json.JSONObject;

/**
 * What a page's toolbar shows. A page's config JSON sets the title, the back button and the
 * custom back behaviour; a null JSON leaves the defaults, and the page owner sets the rest.
 */
public final class ToolbarConfig
{
    public enum ToolbarStyle
    {
        LABEL
    }

    public ToolbarStyle style = ToolbarStyle.LABEL;
    public String title = null;
    public boolean showHeader = false;
    public boolean showDivider = false;
    public boolean showBackButton = false;
    public boolean customBackButtonBehaviour = false;
    public String closeAction = null;
    public String closeText = null;

    public ToolbarConfig(JSONObject json)
    {
        if (json != null)
        {
            // The null fallback keeps title null when the key is absent, instead of an empty
            // string.
            title = json.optString("title", null);
            // A missing key reads as false, the same as the field's default.
            showBackButton = json.optBoolean("show_back_button");
            customBackButtonBehaviour = json.optBoolean("custom_back_button_behaviour");
        }
    }
}
