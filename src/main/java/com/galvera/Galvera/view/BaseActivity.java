package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

/**
 * An activity that hands its result to the listener ActivityLauncher registered when it started
 * the activity.
 */
public class BaseActivity extends Activity {

    public void setResultAndFinish(int resultCode, Bundle extras) {
        Intent data = new Intent();
        // The extras reach the listener both inside data and as the bundle given.
        data.putExtras(extras);
        setResult(resultCode, data);
        // Taking removes the listener, so the take in onDestroy finds nothing and the listener is
        // called at most once.
        ActivityResultListener listener = ActivityLauncher.takeListener(getIntent());
        if (listener != null) {
            listener.onActivityResult(resultCode, data, extras);
        }
        // The result is set before finish, as an activity requires.
        finish();
    }

    @Override
    protected void onDestroy() {
        // An activity that ends without a result drops its listener, which is then never called.
        ActivityLauncher.takeListener(getIntent());
        super.onDestroy();
    }
}
