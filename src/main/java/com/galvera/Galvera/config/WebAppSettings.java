/*
 * Keeps process-wide app settings in static fields and assembles them, together with device,
 * identity and capability facts, into a JSON object for the web app. buildWebAppSettings reads the
 * current activity from ActivityHolder and queries AppInfo, DeviceInfo, DeviceIds, LayoutConfig,
 * AuthConfig, ThemeLoader and FacebookSupport. It returns the object even when part of that work
 * fails. The environment field is shared with LayoutConfig, whose getConfigValue picks its URL
 * table by it.
 */
package com.galvera.Galvera.config;

import android.app.Activity;
import android.os.Build;

import com.galvera.Galvera.appsupport.AppInfo;
import com.galvera.Galvera.appsupport.ThemeLoader;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.facebook.FacebookSupport;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.GalveraBaseActivity;

import org.json.JSONObject;

public final class WebAppSettings {
	
	public static int defaultScreenLayout = WebAppSettings.LayoutModes.SMALL;
	
	public static int defaultOrientation = WebAppSettings.OrientationModes.PORTRAIT;
	
	public static boolean nativePlayerEnabled = true;
	
	/**
	 * Read by isDevEnvironment, and through it by LayoutConfig.getConfigValue, so changing it
	 * switches which URL table later lookups use.
	 */
	public static Environment environment = Environment.PRODUCTION;
	
	/**
	 * Matches by substring, so any package name containing that text counts; returns false when no
	 * activity is held.
	 */
	public static boolean isStandaloneApp() {
		Activity activity = ActivityHolder.getActivity();
		return  activity != null &&  activity.getComponentName().getPackageName() != null && activity.getComponentName().getPackageName().contains("com.galvera.everyplayapp");
	}
	
	public static boolean isDevEnvironment() {
		return environment == Environment.DEV;
	}
	
	/**
	 * Both conditions are evaluated and logged before being combined, so when the listener and the
	 * activity are both missing, two log lines are written.
	 */
	public static boolean isReadyForUse() {
		boolean isReadyForUse = ActivityHolder.isListenerSet();
		Activity activity = ActivityHolder.getActivity();
		boolean activitySet = activity != null;
		if (!isReadyForUse) {
			DeviceLog.logInfo("Galvera listener not set");
		}
		if (!activitySet) {
			DeviceLog.logInfo("Activity not set");
		}
		isReadyForUse = isReadyForUse && activitySet;
		return isReadyForUse;
	}
	
	public static boolean isPlayerViewActive() {
		// instanceof yields false for a null activity, so having no activity counts as inactive.
		return (ActivityHolder.getActivity() instanceof GalveraBaseActivity);
	}
	
	public static JSONObject buildWebAppSettings() {
		
		JSONObject settings = new JSONObject();
		
		
		Activity activity = ActivityHolder.getActivity();
		
		// Starts true and stays true if AppInfo throws, so a failed signature check reports the
		// sandbox flag as set.
		boolean debugSigned = true;
		try {
			debugSigned = !AppInfo.isNotDebugSigned(activity);
		} catch (Exception e) {
			debugSigned = true;
		} 
		
		
		// Each AppInfo lookup has its own try, so one failure nulls only its own value; null
		// values are left out of the JSON below rather than written.
		String hash = null;
		try {
			hash = AppInfo.getSignatureHash(activity);
		} catch (Exception e) {
			hash = null;
		}
		
		
		String packageName = null;
		try {
			packageName = AppInfo.getPackageName(activity);
		} catch (Exception e) {
			packageName = null;
		}
		
		
		String installerPackageName = null;
		try {
			installerPackageName = AppInfo.getInstallerPackage(activity);
		} catch (Exception e) {
			installerPackageName = null;
		}
		
		// All puts share one try: if one throws, the remaining keys are skipped, the error is
		// logged, and the partly filled object is still returned.
		try {
			settings.put(WebAppSettings.keys.VERSION, "1");
			settings.put(WebAppSettings.keys.BUILD, "1600");
			settings.put(WebAppSettings.keys.PLATFORM ,"android");
			settings.put(WebAppSettings.keys.PLATFORM_VERSION, Build.VERSION.SDK_INT);
			// deviceType joins the manufacturer-and-model string with the raw screenLayout int
			// after a ';', ending in ";-1" when no activity has ever been held.
			StringBuilder m = new StringBuilder();
			m.append(DeviceInfo.getDeviceModel());
			m.append(";");
			m.append(DeviceInfo.getScreenLayout());
			settings.put(WebAppSettings.keys.DEVICE_TYPE, m.toString());
			settings.put(WebAppSettings.keys.TABLET, DeviceInfo.isTablet());
			settings.put(WebAppSettings.keys.WEBVIEW, true);
			settings.put(WebAppSettings.keys.STANDALONE_APP, WebAppSettings.isStandaloneApp());
			settings.put(WebAppSettings.keys.SANDBOX, debugSigned);
			settings.put(WebAppSettings.keys.JAILBROKEN, DeviceInfo.isJailbroken());
			
			settings.put(WebAppSettings.keys.HAS_RESPONDS_TO, true);
			settings.put(WebAppSettings.keys.HAS_NATIVE_AUTH, true);
			settings.put(WebAppSettings.keys.HAS_NATIVE_PLAYER, true);
			settings.put(WebAppSettings.keys.HAS_NATIVE_TOP_BAR, true);
			settings.put(WebAppSettings.keys.HAS_NATIVE_TOP_BAR_ACTION_BUTTON, true);
			// Both heights are 45 dp in pixels, for example 135 at density 3.0, and 0 when no
			// activity is held.
			settings.put(WebAppSettings.keys.NATIVE_TOP_BAR_HEIGHT_LANDSCAPE, LayoutConfig.dpToPixels(45));
			settings.put(WebAppSettings.keys.NATIVE_TOP_BAR_HEIGHT_PORTRAIT, LayoutConfig.dpToPixels(45));
			settings.put(WebAppSettings.keys.HAS_NATIVE_TOP_BAR_OVERLAY, true);
			settings.put(WebAppSettings.keys.HAS_OAUTH2, false);
			settings.put(WebAppSettings.keys.HAS_SESSION_SUPPORT, true);
			settings.put(WebAppSettings.keys.CAN_USE_ADVERTISING_TRACKING, true);
			settings.put(WebAppSettings.keys.DEVICE_ID, DeviceIds.getDeviceId());
			// The same tracking id is sent under five keys.
			settings.put(WebAppSettings.keys.OPEN_UDID, DeviceIds.getTrackingId());
			settings.put(WebAppSettings.keys.ODIN1, DeviceIds.getTrackingId());
			settings.put(WebAppSettings.keys.UNHASHED_ADVERTISING_IDENTIFIER, DeviceIds.getTrackingId());
			settings.put(WebAppSettings.keys.ADVERTISING_IDENTIFIER, DeviceIds.getTrackingId());
			settings.put(WebAppSettings.keys.MAC_ADDRESS, DeviceIds.getTrackingId());
			settings.put(WebAppSettings.keys.CLIENT_ID, AuthConfig.clientId);
			settings.put(WebAppSettings.keys.HAS_FACEBOOK_SDK, FacebookSupport.isSdkAvailable());
			
			// The theme is stored as its JSON text, not as a nested object, and is omitted when
			// toJson returns null.
			JSONObject themeJson = ThemeLoader.toJson(ThemeLoader.getTheme());
			
			if (themeJson != null) {
				settings.put(WebAppSettings.keys.THEME, themeJson.toString());
			}
			
			
			if (hash != null) {
				settings.put(WebAppSettings.keys.KEYHASH, hash);
			}
			
			if (packageName != null) {
				settings.put(WebAppSettings.keys.PACKAGE_NAME, packageName);
			}
			
			if (installerPackageName != null) {
				settings.put(WebAppSettings.keys.INSTALLER_PACKAGE_NAME, installerPackageName);
			}
			
		} catch (Exception e) {
			DeviceLog.logError("Error while creating webapp settings: ");
			e.printStackTrace();
		}
		
		
		return settings;
	}
	
	public enum Environment {
		PRODUCTION,
		DEV
	}
	
	public static final class OrientationModes {
		
		/**
		 * The protected constructor of a final class limits instantiation to code in this package.
		 */
		protected OrientationModes() { }
		
		public static final int PORTRAIT = 1;
		public static final int LANDSCAPE = 2;
		
	}
	
	public static final class LayoutModes {
		
		protected LayoutModes() { }
		
		public static final int SMALL = 1;
		public static final int NORMAL = 2;
		public static final int LARGE = 3;
		public static final int XLARGE = 4;
		
	}
	
	/**
	 * JSON field names written by buildWebAppSettings; changing a value changes the field name in
	 * the payload.
	 */
	private static final class keys {
		static final String VERSION = "version";
		static final String BUILD = "build";
		static final String PLATFORM = "platform";
		static final String PLATFORM_VERSION = "platformVersion";
		static final String DEVICE_TYPE = "deviceType";
		static final String TABLET = "tablet";
		static final String WEBVIEW = "webview";
		static final String STANDALONE_APP = "standaloneApp";
		static final String SANDBOX = "sandbox";
		static final String JAILBROKEN = "jailbroken";
		static final String ADVERTISING_IDENTIFIER = "advertisingIdentifier";
		static final String ODIN1 = "odin1";
		static final String OPEN_UDID = "openUDID";
		static final String MAC_ADDRESS = "macAddress";
		static final String UNHASHED_ADVERTISING_IDENTIFIER = "unhashedAdvertisingIndentifier";
		static final String CAN_USE_ADVERTISING_TRACKING = "canUseAdvertisingTracking";
		static final String HAS_RESPONDS_TO = "hasRespondsTo";
		static final String HAS_NATIVE_AUTH = "hasNativeAuth";
		static final String HAS_OAUTH2 = "hasOAuth2";
		static final String HAS_NATIVE_PLAYER = "hasNativePlayer";
		static final String HAS_FACEBOOK_SDK = "hasFacebookSDK";
		static final String HAS_SESSION_SUPPORT = "hasSessionSupport";
		static final String HAS_NATIVE_TOP_BAR_ACTION_BUTTON = "hasNativeTopBarActionButton";
		static final String CLIENT_ID = "clientId";
		static final String DEVICE_ID = "deviceId";
		static final String HAS_NATIVE_TOP_BAR = "hasNativeTopBar";
		static final String NATIVE_TOP_BAR_HEIGHT_PORTRAIT = "nativeTopBarHeightPortrait";
		static final String NATIVE_TOP_BAR_HEIGHT_LANDSCAPE = "nativeTopBarHeightLandscape";
		static final String HAS_NATIVE_TOP_BAR_OVERLAY = "hasNativeTopBarOverlay";
		static final String THEME = "theme";
		static final String KEYHASH = "keyHash";
		static final String PACKAGE_NAME = "packageName";
		static final String INSTALLER_PACKAGE_NAME = "installerPackageName";
		
	}
}
