/*
 * Wraps a JSONObject and reads typed values from it, falling back to null, false or a default when
 * the object is null, the key is absent or the value can't be read as that type. Registered
 * VideoListener objects are told of changed fields through notifyListeners. The kind field stays
 * null until a subclass calls parseKind.
 */
package com.galvera.Galvera.appsupport;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base class for data models
 */
public class JsonModel
{
    protected JSONObject json = null;
    /**
     * Duplicates are allowed, so a listener added twice is called twice per notification; remove
     * drops one occurrence.
     */
    protected ArrayList<VideoListener> listeners = new ArrayList<VideoListener>();
    protected String kind = null;
    
    public JsonModel(JSONObject json)
    {
        this.json = json;
    }
    
    public final void addListener(VideoListener videoListener)
    {
        listeners.add(videoListener);
    }
    
    public final void removeListener(VideoListener videoListener)
    {
        listeners.remove(videoListener);
    }
    
    /**
     * Listeners are called in the order they were added, each with this model and the same fields
     * array.
     */
    public final void notifyListeners(String[] fields)
    {
        // The list is iterated directly, so a listener that adds or removes listeners inside
        // onVideoFieldsChanged causes a ConcurrentModificationException.
        for (VideoListener v : listeners)
        {
            v.onVideoFieldsChanged(this, fields);
        }
    }
    
    protected final String getString(String keyName)
    {
        String str = null;
        if (json != null && json.has(keyName))
        {
            try
            {
                str = json.getString(keyName);
            }
            catch (Exception ex){}
        }
        return str;
    }

    protected final JSONObject getJsonObject(String keyName)
    {
        JSONObject data = null;
        if (json != null && json.has(keyName))
        {
            try
            {
                data = json.getJSONObject(keyName);
            }
            catch (Exception ex){}
        }
        
        return data;
    }
    
    /**
     * For example, getIntOrDefault("count", 5) returns 5 when json has no "count" key.
     */
    protected final int getIntOrDefault(String keyName, int defaultVal)
    {
        int val = defaultVal;
        if (json != null && json.has(keyName))
        {
            try
            {
                val = json.getInt(keyName);
            }
            catch (Exception ex){}
        }
        return val;
    }
    
    /**
     * Never returns null: a missing or unreadable key yields false.
     */
    protected final Boolean getBoolean(String keyName)
    {
        boolean val = false;
        if (json != null && json.has(keyName))
        {
            try
            {
                val = json.getBoolean(keyName);
            }
            catch (Exception ex){}
        }
        return val;
    }
    
    public final JSONObject getJson()
    {
        return json;
    }
    
    /**
     * Reads the given object rather than the json field, and leaves kind unchanged when "kind" is
     * absent.
     */
    protected void parseKind(JSONObject json)
    {
        if (json != null && json.has("kind"))
        {
            try
            {
                kind = json.getString("kind");
            }
            catch (Exception ex){}
        }
        
    }
}
