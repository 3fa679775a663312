/*
 * Checks that the three static OAuth settings below were assigned, logging each one that is null
 * or shorter than two characters and collecting its name into a comma-separated list. When
 * anything is missing and AppInfo.isNotDebugSigned reports false, that list is shown in an alert
 * dialog posted to the main thread.
 */
package com.galvera.Galvera.config;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.appsupport.AppInfo;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.device.DeviceLog;

public final class AuthConfig {
	
	
	public static String clientId = null;
	
	
	public static String clientSecret = null;
	
	
	public static String redirectUri = null;
	
	private static String missingFields = null;
	
	
	/**
	 * Builds the list in check order, so a missing clientId and redirectUri give "clientId,
	 * redirectUri".
	 */
	private static void addMissingField(String key) {
		if (missingFields != null) {
			missingFields += ", "+key;
		} else {
			missingFields = key;
		}
	}
	
	/**
	 * 
	 * @return true if Galvera was setup correctly according to Galvera's requirements
	 */
	public static boolean isConfigValid() {
		boolean isConfigValid = true;
		if (clientId == null || (clientId != null && clientId.length() < 2)) {
			DeviceLog.logInfo("Galvera clientId not set or invalid");
			addMissingField("clientId");
			isConfigValid = false;
		} 
		
		if (clientSecret == null || (clientSecret != null && clientSecret.length() < 2)) {
			DeviceLog.logInfo("Galvera clientSecret not set or invalid");
			addMissingField("clientSecret");
			isConfigValid = false;
		} 
		
		
		if (redirectUri ==null || (redirectUri != null && redirectUri.length() < 2)) {
			DeviceLog.logInfo("Galvera redirectUri not set or invalid");
			addMissingField("redirectUri");
			isConfigValid = false;
		} 
		
		if (!isConfigValid && !AppInfo.isNotDebugSigned(ActivityHolder.getActivity())) {
			// The list is copied into msg here, so resetting missingFields below cannot change the
			// dialog text.
			final String msg = "You have not configured the following: "+missingFields + ". Galvera will not open or function properly.";
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// The dialog is built inside a Runnable on the main looper because Android views must
			// be created on the UI thread.
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getActivity());
					builder.setTitle("Galvera Initialization Error");
				    builder.setMessage(msg);
				    builder.create().show();			
					
				}
			});

			// Reset only on this branch, after msg has captured the list.
			missingFields = null;
		} 
		
		return isConfigValid;
		
	}
	
}
