package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the result that a launched activity finishes with: its result code, the result intent
 * and that intent's extras.
 */
public interface ActivityResultListener {
    /**
     * extras are the result intent's extras; Auth reads the access token from them.
     */
    void onActivityResult(int resultCode, Intent data, Bundle extras);
}
