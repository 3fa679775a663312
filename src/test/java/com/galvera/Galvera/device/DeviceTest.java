/*
 * Tests DeviceInfo's screen size and its tablet and large-screen checks, connection type and
 * speed, front camera, microphone and permissions, and DeviceLog's message format and on/off
 * switches. DeviceInfo caches the screen it measured, so each screen test forgets the cache before
 * launching MyActivity. restore() forgets it again and turns both DeviceLog switches back on.
 */
package com.galvera.Galvera.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixderex.main.MyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @After
    public void restore() throws Exception {
        ScreenCache.forget();
        DeviceLog.enabled = DeviceLog.warningEnabled = true;
    }

    /**
     * Sets the active network through the shadow ConnectivityManager, or no network when type is
     * negative. Returns "type fast wifi": for example, mobile with LTE gives "mobile true false".
     */
    private static String connection(Activity activity, int type, int subtype) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        return DeviceInfo.getConnectionType() + " " + DeviceInfo.hasFastConnection() + " " + DeviceInfo.isWifiConnected();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void answersFromTheActivity() throws Exception {
        ScreenCache.forget();
        Activity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // 800 × 1280 dp at mdpi is 800 × 1280 px at 160 dpi. The diagonal is √(800² + 1280²) ≈
        // 1509.4 px, and 1509.4 / 160 ≈ 9.43 inches.
        assertEquals(9.43, DeviceInfo.getScreenSizeInches(), 0.01);
        assertTrue(DeviceInfo.isTablet());
        assertEquals("wifi true true", connection(activity, ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("mobile true false", connection(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("mobile false false", connection(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("none false false", connection(activity, -1, 0));
        assertFalse(DeviceInfo.hasFrontCamera()); // PackageManager answers null while the system reports no feature
        FeatureInfo camera = new FeatureInfo();
        camera.name = PackageManager.FEATURE_CAMERA_FRONT;
        shadowOf(activity.getPackageManager()).addSystemAvailableFeature(camera);
        assertTrue(DeviceInfo.hasFrontCamera());
        // No microphone feature has been added to the package manager, so the answer is false.
        assertFalse(DeviceInfo.hasMicrophone());
        assertTrue(DeviceInfo.hasRecordAudioPermission() && DeviceInfo.hasCameraPermission());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phoneScreenSizeKeepsFractions_notLarge() throws Exception {
        ScreenCache.forget();
        Robolectric.buildActivity(MyActivity.class).setup();
        // 1080 × 1920 px at 480 dpi gives √(1080² + 1920²) ≈ 2202.9 px, and 2202.9 / 480 ≈ 4.59
        // inches, kept with its fraction instead of cut down to 4.
        assertEquals(4.59, DeviceInfo.getScreenSizeInches(), 0.01);
        assertFalse(DeviceInfo.isLargeScreen());
    }

    @Test
    public void logLineUnderGalveraTag_levelsSwitchedOff() {
        // The line number is taken on the same line as the call, so it matches the line DeviceLog
        // reports.
        DeviceLog.logWarning("low disk"); int line = new Throwable().getStackTrace()[0].getLineNumber();
        // Turning warnings off hides only warnings: the info message below is still logged.
        DeviceLog.warningEnabled = false;
        DeviceLog.logWarning("hidden");
        DeviceLog.logInfo("shown");
        // With enabled off, errors are hidden as well.
        DeviceLog.enabled = false;
        DeviceLog.logError("hidden");
        String self = "com.galvera.Galvera.device.DeviceTest.logLineUnderGalveraTag_levelsSwitchedOff()"; // not other tests' late work
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Galvera").stream().filter(l -> l.msg.startsWith(self)).collect(Collectors.toList());
        assertEquals(2, logs.size());
        // The message is the caller's class and method, then " (line:N) :: ", then the text.
        assertEquals(self + " (line:" + line + ") :: low disk", logs.get(0).msg);
        // The first message has WARN priority, and the second is the info message.
        assertTrue(logs.get(0).type == Log.WARN && logs.get(1).msg.endsWith(":: shown"));
    }
}
