/*
 * Supplies two kinds of lookup: string settings such as web, API and auth URLs from a table chosen
 * by WebAppSettings.environment, and integer dp sizes from a table chosen by the screen diagonal
 * that DeviceInfo estimates. All tables are built once in the static initializer and only read
 * afterwards. getDimension picks the size, and scaledDpToPixels turns it into pixels using the
 * display of the activity held by ActivityHolder, giving 0 when there is none. getConfigValue lets
 * a JVM system property with the same name as a key replace the table value.
 */
package com.galvera.Galvera.config;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.device.DeviceInfo;

import java.util.HashMap;

public final class LayoutConfig {

	private static SparseArray<Number> dimensionsTiny=null;

	private static SparseArray<Number> dimensionsSmall=null;

	private static SparseArray<Number> dimensionsMedium=null;

	private static SparseArray<Number> dimensionsLarge=null;

	/**
	 * Fallback for keys a band table lacks; tiny, medium and large start as copies of it.
	 */
	private static SparseArray<Number> dimensionsDefault=null;

	private static HashMap<String, String> productionConfig=null;

	private static HashMap<String, String> devConfig=null;

	/**
	 * Maps each environment to its string table; an environment without an entry yields null in
	 * getConfigValue unless a system property supplies the key.
	 */
	private static HashMap<WebAppSettings.Environment, HashMap<String, String>> configByEnvironment = null;



	/**
	 * Looks up a dp size with getDimension and converts it at the current display density: at
	 * density 3.0, a size of 28 dp becomes 84 px, and the int cast drops any fraction.
	 */
	public static int scaledDpToPixels(int dimen) {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = ActivityHolder.getActivity();
		int pixels = 0;
		if (activity!=null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDimension(dimen), metrics);
		}
		return pixels;
	}

	static {
		configByEnvironment = new HashMap<WebAppSettings.Environment, HashMap<String,String>>();

		
		if (productionConfig==null) {
			productionConfig = new HashMap<String, String>();
			productionConfig.put(Config.kGalveraBaseWebUrlKey, "https://m.platform.example");
			productionConfig.put(Config.kGalveraDefaultPathKey, "/feed");
			productionConfig.put(Config.kGalveraFacebookAppId, "YOUR_FACEBOOK_APP_ID");
			productionConfig.put(Config.kGalveraSocnetURLKey, "https://platform.example/apiv2/auth/connect");
			productionConfig.put(Config.kGalveraAppAPIURLKey, "https://platform.example/");
			productionConfig.put(Config.kGalveraAPIURLKey, "https://api.platform.example/");
			productionConfig.put(Config.kGalveraAccessTokenURLKey, "https://platform.example/apiv2/auth/oauth/access_token");
			productionConfig.put(Config.kGalveraAuthURLKey, "https://m.platform.example/newconnect");
			productionConfig.put(Config.kGalveraTosURLKey, "https://platform.example/terms-of-service");
			productionConfig.put(Config.kGalveraPrivacyPolicyURLKey, "https://platform.example/privacy-policy");
			productionConfig.put(Config.kGalveraAnalyticsBaseWebUrlKey, "https://platform.example");
			productionConfig.put(Config.kGalveraLoginDomainKey, "platform.example");	
			configByEnvironment.put(WebAppSettings.Environment.PRODUCTION, productionConfig);
		}
		
		if (devConfig==null) {
			// The dev table holds the same keys and values as the production table, so switching
			// environment returns the same strings.
			devConfig = new HashMap<String, String>();
			devConfig.put(Config.kGalveraBaseWebUrlKey, "https://m.platform.example");
			devConfig.put(Config.kGalveraDefaultPathKey, "/feed");
			devConfig.put(Config.kGalveraFacebookAppId, "YOUR_FACEBOOK_APP_ID");
			devConfig.put(Config.kGalveraSocnetURLKey, "https://platform.example/apiv2/auth/connect");
			devConfig.put(Config.kGalveraAppAPIURLKey, "https://platform.example/");
			devConfig.put(Config.kGalveraAPIURLKey,"https://api.platform.example/");
			devConfig.put(Config.kGalveraAccessTokenURLKey,"https://platform.example/apiv2/auth/oauth/access_token");
			devConfig.put(Config.kGalveraAuthURLKey, "https://m.platform.example/newconnect");
			devConfig.put(Config.kGalveraTosURLKey, "https://platform.example/terms-of-service");
			devConfig.put(Config.kGalveraPrivacyPolicyURLKey, "https://platform.example/privacy-policy");
			devConfig.put(Config.kGalveraAnalyticsBaseWebUrlKey, "https://platform.example");
			devConfig.put(Config.kGalveraLoginDomainKey, "platform.example");	
			configByEnvironment.put(WebAppSettings.Environment.DEV, devConfig);
		}
	

		if (dimensionsDefault==null) {
			dimensionsDefault = new SparseArray<Number>();
			dimensionsDefault.put(1, 50);
			dimensionsDefault.put(2001, 38);
			dimensionsDefault.put(2002, 58);
			dimensionsDefault.put(4003, 50);
			dimensionsDefault.put(7001, 365);
		}

		if (dimensionsTiny==null) {
			// clone gives each band its own arrays, so a put on one table leaves the default
			// unchanged.
			dimensionsTiny = dimensionsDefault.clone();
		}

		// Small is the only band with its own numbers; for example, key 2001 is 28 dp here but 38
		// dp in the default table.
		if (dimensionsSmall==null) {
			dimensionsSmall = new SparseArray<Number>();
			dimensionsSmall.put(1, 50);
			dimensionsSmall.put(2001, 28);
			dimensionsSmall.put(2002, 44);
			dimensionsSmall.put(4003, 40);
			dimensionsSmall.put(7001, 296);
		}

		if (dimensionsMedium==null) {
			dimensionsMedium = dimensionsDefault.clone();
		}

		if (dimensionsLarge==null) {
			dimensionsLarge = dimensionsDefault.clone();
		}

	}

	/**
	 * Chooses the band table from the screen diagonal, then falls back to dimensionsDefault when
	 * that table has no entry for key. For example, a 6-inch screen uses dimensionsMedium, and a
	 * 4.5-inch screen asking for 7001 gets 296.
	 */
	public static int getDimension(int key) {
		double screenInches = DeviceInfo.getScreenSizeInches();
		SparseArray<Number> dimensions = null;
		// The bands are: up to 3.7 is tiny; over 3.7 and under 5 is small; 5 up to under 7.3 is
		// medium; 7.3 and over is large. The default 4.5 used when metrics are missing falls into
		// small.
		if (screenInches<=3.7) {
			dimensions = dimensionsTiny;
		} else if(screenInches>3.7 && screenInches<5) {
			dimensions = dimensionsSmall;	
		} else if(screenInches>=5 && screenInches<7.3) {
			dimensions = dimensionsMedium;
		} else if(screenInches>=7.3) {
			dimensions = dimensionsLarge;	
		}
		if (dimensions.get(key) == null) {
			dimensions = dimensionsDefault;
		}

		return dimensions.get(key).intValue();
	}


	/**
	 * Unlike scaledDpToPixels, converts the given dp value directly without a band table;
	 * WebAppSettings uses it for the 45 dp top bar height.
	 */
	public static int dpToPixels(int dimen) {
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = ActivityHolder.getActivity();
		int pixels =0;
		if (activity!=null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimen, metrics);
		}
		return pixels;
	}

	/**
	 * Each call returns a new Handler bound to the main looper, so posted Runnables run on the UI
	 * thread.
	 */
	public static Handler createMainHandler() {
		return new Handler(Looper.getMainLooper());
	}
	
	
	/**
	 * The environment is DEV only when WebAppSettings.isDevEnvironment is true, otherwise
	 * PRODUCTION. A key missing from the chosen table gives null before the system property check.
	 */
	public static String getConfigValue(String key) {
		WebAppSettings.Environment environment = WebAppSettings.Environment.PRODUCTION;
		if (WebAppSettings.isDevEnvironment()) {
			environment = WebAppSettings.Environment.DEV;
		}
		HashMap<String, String> config = null;
		if (configByEnvironment != null && configByEnvironment.containsKey(environment)) {
			config = configByEnvironment.get(environment);
		}
		String configValue = null;
		if (config != null) {
			if (config.containsKey(key)) {
				configValue = config.get(key);
			}
		}
		configValue = System.getProperty(key, configValue); // a system property named after the key overrides the table

		return configValue;
	}
	

	/**
	 * Key names for the environment tables. Each constant's value equals its own name, which is
	 * also the system property name that getConfigValue consults.
	 */
	private static final class Config {
		
		static final String kGalveraLoginDomainKey = "kGalveraLoginDomainKey";

		static final String kGalveraBaseWebUrlKey = "kGalveraBaseWebUrlKey";
			
		static final String kGalveraDefaultPathKey = "kGalveraDefaultPathKey";

		static final String kGalveraFacebookAppId = "kGalveraFacebookAppId";

		static final String kGalveraSocnetURLKey = "kGalveraSocnetURLKey";

		static final String kGalveraAppAPIURLKey = "kGalveraAppAPIURLKey";

		static final String kGalveraAPIURLKey = "kGalveraAPIURLKey";

		static final String kGalveraAccessTokenURLKey = "kGalveraAccessTokenURLKey";

		static final String kGalveraAuthURLKey = "kGalveraAuthURLKey";

		static final String kGalveraTosURLKey = "kGalveraTosURLKey";

		static final String kGalveraPrivacyPolicyURLKey = "kGalveraPrivacyPolicyURLKey";
		static final String kGalveraAnalyticsBaseWebUrlKey = "kGalveraAnalyticsBaseWebUrlKey";
	}
}
