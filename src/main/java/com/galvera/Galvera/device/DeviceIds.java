package com.galvera.Galvera.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.galvera.Galvera.communication.AppContextProvider;

import java.util.UUID;

/**
 * Identifiers sent to the web app: the system's ANDROID_ID, and a tracking id that is made once
 * and then kept in the app's preferences.
 */
public final class DeviceIds {
	
	private static final String PREFS_NAME = "galvera_device";
	
	private static final String TRACKING_ID_KEY = "tracking_id";
	
	public static String getDeviceId() {
		return Settings.Secure.getString(AppContextProvider.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Synchronized so that two first calls cannot make and store two different ids.
	 */
	public static synchronized String getTrackingId() {
		SharedPreferences prefs = AppContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String trackingId = prefs.getString(TRACKING_ID_KEY, null);
		if (trackingId == null) {
			trackingId = UUID.randomUUID().toString();
			// commit, not apply, so the id is written before it is returned; clearing the app's
			// data makes a new id.
			prefs.edit().putString(TRACKING_ID_KEY, trackingId).commit();
		}
		return trackingId;
	}
}
