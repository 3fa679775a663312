package com.galvera.Galvera.appsupport;

/**
 * Told by a JsonModel which of its fields changed.
 */
public interface VideoListener
{
    /**
     * Receives the model whose fields changed, together with the names of those fields.
     */
    void onVideoFieldsChanged(JsonModel model, String[] fields);
}
