package com.galvera.Galvera.appsupport;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.galvera.Galvera.communication.ActivityHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's theme, handed to the web app as its colours.
 */
public final class ThemeLoader
{
    /**
     * ATTRIBUTES and NAMES go by index: the colour of ATTRIBUTES[i] goes under NAMES[i]. Keep both
     * arrays the same length and order.
     */
    private static final int[] ATTRIBUTES = { android.R.attr.colorPrimary, android.R.attr.colorAccent };
    private static final String[] NAMES = { "primaryColor", "accentColor" };

    /**
     * The current activity's theme, null while no activity is set.
     */
    public static Resources.Theme getTheme()
    {
        Activity activity = ActivityHolder.getActivity();
        return activity != null ? activity.getTheme() : null;
    }

    /**
     * The colours the theme sets, as "#RRGGBB" strings; null for a null theme.
     */
    public static JSONObject toJson(Resources.Theme theme)
    {
        if (theme == null)
        {
            return null;
        }
        JSONObject json = new JSONObject();
        // The indices of values follow ATTRIBUTES. The finally block recycles values on every
        // path.
        TypedArray values = theme.obtainStyledAttributes(ATTRIBUTES);
        try
        {
            for (int i = 0; i < ATTRIBUTES.length; i++)
            {
                // An attribute the theme leaves unset is left out of the JSON rather than given
                // the fallback 0.
                if (values.hasValue(i))
                {
                    // The mask drops the alpha byte. Example: 0x80FF5722 becomes "#FF5722".
                    json.put(NAMES[i], String.format("#%06X", 0xFFFFFF & values.getColor(i, 0)));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            values.recycle();
        }
        return json;
    }
}
