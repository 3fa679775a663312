package com.galvera.Galvera.communication.settings;

import com.galvera.Galvera.appsupport.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the SDK's settings from settings.json in the cache directory.
 */
public final class ConfigStore {

    /**
     * The setting's value as text; "" when the file or the key is missing or the file is not JSON.
     */
    public static String get(String key) {
        // The file is read again at each call, so a change to it is seen at once.
        String data = StorageUtils.readFile(StorageUtils.getCacheDir() + "/settings.json", false);
        if (data == null) {
            return "";
        }
        try {
            // A value that is not a string comes back as its text, for example 5 as "5".
            return new JSONObject(data).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
