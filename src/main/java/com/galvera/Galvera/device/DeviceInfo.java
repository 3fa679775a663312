/*
 * Answers device questions for the rest of the library: screen size and layout, network type and
 * speed, hardware features, permissions, installed packages, a developer setting and root
 * indicators. Most answers come from the activity held by ActivityHolder. Display metrics are read
 * through that activity and kept in displayMetrics, which refreshDisplayMetrics fills only until
 * it holds a nonzero width or height; getScreenSizeInches caches its estimate for isTablet,
 * isLargeScreen and LayoutConfig. hasFrontCamera, hasMicrophone and the two permission checks call
 * getBaseContext on the activity directly, so they need one to be set.
 */
package com.galvera.Galvera.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.galvera.Galvera.communication.ActivityHolder;

import java.io.File;
import java.lang.reflect.Method;

public final class DeviceInfo {
	
	
	private static DisplayMetrics displayMetrics=null;
	
	private static double screenSizeInches=-1;
	
	private static int cachedDisplayWidth=-1;
	
	private static int cachedScreenLayout=-1;
	
	private static int cachedOrientation=-1;
	
	private static AlertDialog unsupportedDialog = null;
	
	/**
	 * Scans the system feature list linearly by name, skipping entries with a null name; a feature
	 * that is not listed gives false.
	 */
	private static final boolean hasSystemFeature(Context context, String feature) {
		final PackageManager packageManager = context.getPackageManager();  
		final FeatureInfo[] featureList = packageManager.getSystemAvailableFeatures(); 
		boolean hasSystemFeature = false;
		for (FeatureInfo f : featureList != null ? featureList : new FeatureInfo[0]) { // null when the system reports no features
		    if (f.name != null) {
		        if (f.name.equals(feature)) {
		        	hasSystemFeature = true;
		            break;
		        }
		    }
		}	
		return hasSystemFeature;
	}
	
	static {
		// Tries to read metrics at class load; if no activity is held yet, later calls to
		// getScreenSizeInches try again.
		refreshDisplayMetrics();
	}
	
	/**
	 * Reads the "Do not keep activities" developer option and, when it is on, shows a dialog asking to turn it off.
	 * @return true if the "Do not keep activities" option is on
	 */
	public static boolean isDoNotKeepActivitiesOn() {
		boolean isDoNotKeepActivitiesOn = false;
		Activity activity = ActivityHolder.getActivity();
		Context context =null;
		int doNotKeepActivitiesState = 0;
		if (activity != null) {
			 context = activity.getBaseContext();
		}
		if (context != null) {
			// Settings.Global exists from API 17, and older releases keep the option in
			// Settings.System. The class is looked up by name and getInt is invoked by reflection,
			// and any failure along the way leaves the state at 0, so the method reports false.
			String namespace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "Global" : "System";
			Class<?> settingsClass =  null;
			try {
			    settingsClass = Class.forName("android.provider.Settings");
			} catch (Exception e) {
			   e.printStackTrace();
			}
			if (settingsClass != null) {
				Class<?> namespaceClass = null;
				try {
				  namespaceClass = Class.forName("android.provider.Settings$" + namespace);
				} catch (Exception e){
				}
				if (namespaceClass != null) {
					Method methodInt = null;
					try {
						methodInt = namespaceClass.getMethod("getInt",ContentResolver.class, String.class, int.class);
					} catch (Exception e){
					}
					if (methodInt!=null) {
						 try {
							 // A stored value of 1 means the option is on; the trailing 0 is the
							 // default returned when the setting is absent.
							 doNotKeepActivitiesState = (Integer) methodInt.invoke(null, context.getContentResolver(), "always_finish_activities", 0);
						} catch (Exception e1) {
						}
					}
				}	
			}
		}
		if (doNotKeepActivitiesState==1) {
			DeviceLog.logWarning("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
			isDoNotKeepActivitiesOn = true;
			// At most one dialog exists at a time: the field is set here and cleared on dismiss,
			// so a later call can show it again.
			if (unsupportedDialog==null && activity!=null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("Galvera Couldn't Open");
		    	builder.setMessage("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
		    	unsupportedDialog = builder.create();
		    	unsupportedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						unsupportedDialog = null;					
					}
				});
		    	
		    	// show is posted to the UI thread, where Android windows are shown; the method
		    	// returns true without waiting for it.
		    	activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						unsupportedDialog.show();						
					}
				});
	    	
				
			}
		}
		return isDoNotKeepActivitiesOn;
	}
	
	/**
	 * Asks PackageManager for the package and treats NameNotFoundException as not installed; also
	 * returns false when no activity is held.
	 */
	public static final boolean isPackageInstalled(String packagename) {
	    Activity activity = ActivityHolder.getActivity();
	    boolean packageInstalled = false;
	    if (activity != null) {
	    	PackageManager pm = activity.getPackageManager();
	    	try {
	    		pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    		packageInstalled = true;
	    	} catch (android.content.pm.PackageManager.NameNotFoundException e) {
	    		packageInstalled = false;
	    	}    
	    }
	    return packageInstalled;
	}
	
	
	/**
	 * Uses the screensize heuristic to determine 7" screens 
	 * @return true if screen size is larger than 6.7 inches
	 */
	public static boolean isTablet() {
		return getScreenSizeInches() > 6.7;
	}
	
	/**
	 * Checks the permission against this app's own package name; any result other than
	 * PERMISSION_GRANTED gives false.
	 */
	private static final boolean hasPermission(Context context, String permission) {
	    final PackageManager packageManager = context.getPackageManager();
	    int hasPermission = packageManager.checkPermission(permission,
	            context.getPackageName());
	    if (hasPermission != PackageManager.PERMISSION_GRANTED )
	        return false;
	    return true;
	}
	
	public static boolean isLargeScreen() {
		// True for screens over 5.4 inches, tablets included.
		if (isTablet() || getScreenSizeInches() > 5.4) {
			return true;
		}
		return false;
	}
	
	/**
	 * Wi-Fi counts as fast whenever it is the active type, without checking isConnected. On
	 * mobile, only the listed subtypes (LTE, UMTS, EVDO 0/A/B, the HSPA family, eHRPD) count, so
	 * EDGE or GPRS give false, as does any other network type.
	 */
	public static boolean hasFastConnection() {
		boolean hasFastConnection = false;
		NetworkInfo activeNetwork= getActiveNetworkInfo();  
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				hasFastConnection = true;
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch(activeNetwork.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_LTE: 
						hasFastConnection = true;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						hasFastConnection = true;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						hasFastConnection = true;
						break;
				    case TelephonyManager.NETWORK_TYPE_EVDO_A:
				    	hasFastConnection = true;
                break;
				    case TelephonyManager.NETWORK_TYPE_EVDO_B:
				    	hasFastConnection = true;
                break;
				    case TelephonyManager.NETWORK_TYPE_HSDPA:
				    	hasFastConnection = true;
                break;
				    case TelephonyManager.NETWORK_TYPE_HSPA:
				    	hasFastConnection = true;
                break;
				    case TelephonyManager.NETWORK_TYPE_HSUPA:
				    	hasFastConnection = true;
                break;
				    case TelephonyManager.NETWORK_TYPE_EHRPD:
				    	hasFastConnection = true;
				    	break;
				    case TelephonyManager.NETWORK_TYPE_HSPAP:
				    	hasFastConnection = true;
				    	break;
				}
			}
		} 
		return hasFastConnection;
	}
	
	/**
	 * Returns "none" also when the active network is neither Wi-Fi nor mobile.
	 */
	public static String getConnectionType() {
		String connectionType = "none";
		NetworkInfo activeNetwork= getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				connectionType = "wifi";
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				connectionType = "mobile";
			}
		}
		return connectionType;
	}

	
	/**
	 * Calculates a ballpark estimate for the screen size in inches.
	 * @return Screen size in inches
	 */
	public static double getScreenSizeInches() {
		// refreshDisplayMetrics reads only while no valid metrics are held, so once read they are
		// reused for every later call.
		refreshDisplayMetrics();
		if (hasDisplayMetrics()) {
			// The first pair divides by densityDpi and the second by the float xdpi/ydpi, both
			// keeping fractions: 1080 px / 480 dpi gives 2.25.
			double x = Math.pow((double) displayMetrics.widthPixels/displayMetrics.densityDpi, 2);
			double y = Math.pow((double) displayMetrics.heightPixels/displayMetrics.densityDpi, 2);
			// For example, 1080 x 1920 px at 480 dpi gives 2.25² + 4² = 21.06 in both pairs, so
			// each root and their mean are about 4.59 inches.
			double x1 = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
	        double y1 = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
			// The result is the mean of the densityDpi estimate and the xdpi/ydpi estimate, and it
			// is cached in screenSizeInches. While metrics are unavailable, the last cached value
			// is returned, or the default when there is none yet.
			screenSizeInches = (Math.sqrt(x+y)+Math.sqrt(x1+y1))/2;
		} 
		// 4.5 is used only when no estimate was ever made; it falls in LayoutConfig's small band
		// and is below both the isTablet and isLargeScreen limits.
		if (!hasDisplayMetrics() && screenSizeInches==-1) {
			screenSizeInches = 4.5; //DEFAULT SCREEN SIZE...
		}
		
		return screenSizeInches;
	}
	
	public static String getDeviceModel() {
		return Build.MANUFACTURER+" " +Build.MODEL;
	}
	
	/**
	 * Read once from the activity's configuration and cached, staying -1 until an activity is
	 * held; the raw screenLayout bitfield is returned unmasked.
	 */
	public static int getScreenLayout() {
		Activity activity = ActivityHolder.getActivity();
		if (activity!=null && cachedScreenLayout==-1) {
			cachedScreenLayout = activity.getResources().getConfiguration().screenLayout;
		}
		return cachedScreenLayout;
	}
	

	/**
	 * Unlike hasFastConnection, also requires the Wi-Fi network to report connected.
	 */
	public static boolean isWifiConnected() {
		boolean isWifiConnected = false;
		NetworkInfo activeNetwork= getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			isWifiConnected = activeNetwork.isConnected();
		}
		return isWifiConnected;
	}
	
	public static boolean hasFrontCamera() {
		return hasSystemFeature(ActivityHolder.getActivity().getBaseContext(), PackageManager.FEATURE_CAMERA_FRONT);
	}
	
	public static boolean hasMicrophone() {
		return hasSystemFeature(ActivityHolder.getActivity().getBaseContext(), PackageManager.FEATURE_MICROPHONE);
	}
	
	public static boolean hasRecordAudioPermission() {
		return hasPermission(ActivityHolder.getActivity().getBaseContext(), Manifest.permission.RECORD_AUDIO);
	}
	
	public static boolean hasCameraPermission() {
		return hasPermission(ActivityHolder.getActivity().getBaseContext(), Manifest.permission.CAMERA);
	}
	
	/**
	 * @return true if probably jailbroken
	 */
    public static boolean isJailbroken() {
        // check for test-keys
        boolean isJailbroken = false;
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            isJailbroken = true;
        }

        // check if /system/app/Superuser.apk is present
        if (!isJailbroken) {
            try {
                File file = new File("/system/app/Superuser.apk");
                // A SecurityException or other failure while checking leaves the result false.
                if (file.exists()) {
                    isJailbroken = true;
                }
            } catch (Exception e1) {
                // ignore
            }
        }

        return isJailbroken;
    }
	
	/**
	 * Leaves displayMetrics untouched when the activity, its window manager or its display is
	 * missing, so the next call tries again.
	 */
	private static void refreshDisplayMetrics() {
		if (!hasDisplayMetrics()) {
			Activity activity = ActivityHolder.getActivity();
			if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay()!= null) {
				displayMetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			}
		}
	}
	
	/**
	 * Metrics count as valid when width or height is positive; a DisplayMetrics left at zero
	 * counts as missing.
	 */
	private static boolean hasDisplayMetrics() {
		if (displayMetrics==null) return false;		
		return displayMetrics.widthPixels>0 || displayMetrics.heightPixels> 0;
	}
	
	/**
	 * Returns null when there is no activity or ConnectivityManager, or when the call throws; the
	 * callers above treat null as no active network.
	 */
	private static NetworkInfo getActiveNetworkInfo() {
		NetworkInfo activeNetworkInfo = null;
		Activity activity = ActivityHolder.getActivity();
		if (activity != null) {
			ConnectivityManager manager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				try {
					activeNetworkInfo = manager.getActiveNetworkInfo();
				} catch (Exception e) {
					DeviceLog.logWarning("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
				}	
			}
		}
		return activeNetworkInfo;
	}
}
