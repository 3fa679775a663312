/*
 * Turns the outcome of the access token request into the result of the activity it was built with,
 * which it then finishes. onProgress only logs the bytes received; onSuccess and onFailure each
 * end the activity once.
 */
package com.galvera.Galvera.view.auth;

import android.app.Activity;
import android.os.Bundle;

import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.BaseActivity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Ends the login page with the access token answer: RESULT_OK with every field of the answer as a
 * string extra ("access_token", ...), or result 1 with an "error" extra.
 */
final class AccessTokenCallback implements ApiCallback {

  private final BaseActivity activity;

  AccessTokenCallback(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgress(long progress) {
    DeviceLog.logInfo("Access token request: " + progress + " bytes");
  }

  @Override
  public void onSuccess(Object response) {
    Bundle data = new Bundle();
    // A successful request whose answer is not a JSON object, or has no "access_token", still
    // takes the error branch.
    if (response instanceof JSONObject && ((JSONObject) response).has("access_token")) {
      JSONObject json = (JSONObject) response;
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // optString turns every value into text, so a number such as 3600 arrives as "3600".
        data.putString(key, json.optString(key));
      }
      activity.setResultAndFinish(Activity.RESULT_OK, data);
    } else {
      data.putString("error", "no access_token returned");
      activity.setResultAndFinish(1, data);
    }
  }

  @Override
  public void onFailure(Exception exception) {
    Bundle data = new Bundle();
    // The "error" extra is null for an exception without a message.
    data.putString("error", exception.getMessage());
    activity.setResultAndFinish(1, data);
  }
}
