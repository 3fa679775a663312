package com.galvera.Galvera.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AppContextProvider;
import com.galvera.Galvera.config.AuthConfig;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.auth.OAuthActivity;

/**
 * Holds the credentials of the logged in user and logs the user in, through OAuthActivity, when
 * an action needs it.
 */
public final class Auth {
    /**
     * null while logged out. Only a RESULT_OK login sets it, and nothing here clears it.
     */
    private static Credentials credentials = null;

    public static boolean isLoggedIn() {
        return credentials != null;
    }

    public static Credentials getCredentials() {
        return credentials;
    }

    /**
     * Runs the action now when logged in. Otherwise opens the login page with AuthConfig's client
     * values, keeps the access token that a RESULT_OK brings, and then runs the action; a
     * cancelled or failed login drops it.
     */
    public static void execute(final AuthAction action) {
        if (isLoggedIn()) {
            // Runs on the caller's thread. After a login, it runs from the result callback
            // instead.
            action.run();
            return;
        }
        Intent intent = new Intent(AppContextProvider.getContext(), OAuthActivity.class);
        intent.putExtra("client_id", AuthConfig.clientId);
        intent.putExtra("client_secret", AuthConfig.clientSecret);
        intent.putExtra("redirect_uri", AuthConfig.redirectUri);
        ActivityLauncher.startForResult(intent, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                // Any other result code drops the action without calling it, so the caller is not
                // told of a cancelled login.
                if (resultCode == Activity.RESULT_OK) {
                    // Set before the action runs, so the action's ApiClient requests already carry
                    // the token.
                    credentials = new Credentials(extras.getString("access_token"));
                    action.run();
                }
            }
        });
    }
}
