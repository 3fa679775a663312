/*
 * Tests WebAppSettings.buildWebAppSettings and isReadyForUse, AuthConfig.isConfigValid, and
 * LayoutConfig's config lookup and screen-based dimensions. launch() clears the cached screen,
 * starts MyActivity and sets the package's signatures through the shadow PackageManager. The
 * signatures set the key hash and decide whether the build counts as a debug build. AuthConfig
 * fields, the environment, the API URL property and the screen cache are static. restore() puts
 * them back after each test so the next test starts from production defaults.
 */
package com.galvera.Galvera.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.ScreenCache;
import com.ixderex.main.MyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;

/** WebAppSettings, AuthConfig and LayoutConfig. */
@RunWith(RobolectricTestRunner.class)
public class WebAppSettingsTest {
    /** A certificate of the Android debug subject, CN=Android Debug,O=Android,C=US. */
    private static final String DEBUG_CERT = "MIIBRjCB+aADAgECAgg9pBH2K/acFDAFBgMrZXAwNzELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0FuZHJvaWQxFjAUBgNVBAMTDUFuZHJvaWQg"
            + "RGVidWcwIBcNMjYxMjEyMTc0NTI2WhgPMjEyNjExMTgxNzQ1MjZaMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCow"
            + "BQYDK2VwAyEAMxq3ISIUVSoAgrA3C6y2jw1y+F6tpOY6ko37uokoyUyjITAfMB0GA1UdDgQWBBRIlcXPMr7ZUX3vbGGT46OZxOWqvDAFBgMrZXADQQCaiGETV46dev9tT1RI"
            + "QPAufPswBjnWuK/vzFuUDf2qgye8fwsTz0psrqQ+oa4lKtUas6pkWFCkSH0vT5uhfUoI";

    /**
     * Set by launch. It stays null in tests that have not launched yet.
     */
    private Activity activity;

    @After
    public void restore() throws Exception {
        // The chained assignment sets all three AuthConfig fields to null.
        AuthConfig.clientId = AuthConfig.clientSecret = AuthConfig.redirectUri = null;
        WebAppSettings.environment = WebAppSettings.Environment.PRODUCTION;
        System.clearProperty("kGalveraAPIURLKey");
        ScreenCache.forget();
    }

    private void launch(byte[] signature) throws Exception {
        ScreenCache.forget();
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        sign(signature);
    }

    private void sign(byte[] signature) {
        // The signatures can be changed after launch; sign is called again to switch from a debug
        // build to a release build.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.ixderex.main").signatures = new Signature[] {new Signature(signature)};
    }

    private static boolean logged(String message) {
        // Log lines end in ":: " followed by the text, as DeviceTest shows, so matching on the
        // ending ignores the caller and line prefix.
        return ShadowLog.getLogsForTag("Galvera").stream().anyMatch(l -> l.msg.endsWith(":: " + message));
    }

    @Test
    public void settingsFromDeviceAppAndConfig_readyOnlyWithActivityAndListener() throws Exception {
        byte[] signature = {1, 2, 3}; // no certificate: not a debug build
        launch(signature);
        // The installer name and ANDROID_ID set here reappear as installerPackageName and deviceId
        // in the settings.
        activity.getPackageManager().setInstallerPackageName("com.ixderex.main", "com.android.vending");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        AuthConfig.clientId = "client-1";
        JSONObject s = WebAppSettings.buildWebAppSettings();
        // The settings object has 33 keys.
        assertEquals(33, s.length());
        // deviceType is the manufacturer, a space, the model, a semicolon, then the screenLayout
        // bit field.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + ";" + activity.getResources().getConfiguration().screenLayout, s.get("deviceType"));
        // Eight settings are joined with spaces so that one assert checks them all.
        assertEquals("false false 45 client-1 false a1b2 com.ixderex.main com.android.vending", s.get("tablet") + " " + s.get("sandbox") + " "
                + s.get("nativeTopBarHeightPortrait") + " " + s.get("clientId") + " " + s.get("hasFacebookSDK") + " " + s.get("deviceId")
                + " " + s.get("packageName") + " " + s.get("installerPackageName"));
        // keyHash is the SHA-1 digest of the signature bytes, Base64-encoded with NO_WRAP so it
        // has no line breaks.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signature), Base64.NO_WRAP), s.get("keyHash"));
        assertEquals(DeviceIds.getTrackingId(), s.get("advertisingIdentifier"));

        assertTrue(WebAppSettings.isReadyForUse());
        ActivityHolder.setListener(null);
        ActivityHolder.setActivity(null);
        // Readiness needs both an activity and a listener. With both cleared it fails, and each
        // missing one is logged.
        assertFalse(WebAppSettings.isReadyForUse());
        assertTrue(logged("Galvera listener not set") && logged("Activity not set"));
    }

    @Test
    public void configCheck_missingFieldsInDialogOnDebugBuild_onlyLoggedOnRelease() throws Exception {
        // These signature bytes make the build count as a debug build, so missing config is shown
        // in a dialog.
        launch(Base64.decode(DEBUG_CERT, Base64.DEFAULT));
        AuthConfig.clientId = "x"; // shorter than 2 characters: not set
        AuthConfig.clientSecret = "secret";
        assertFalse(AuthConfig.isConfigValid());
        // The dialog is posted to the main looper, so it appears only after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // clientSecret is set, so only clientId and redirectUri are listed.
        assertEquals("You have not configured the following: clientId, redirectUri. Galvera will not open or function properly.",
                shadowOf(dialog).getMessage().toString());
        assertTrue(logged("Galvera redirectUri not set or invalid"));
        AuthConfig.clientId = "client-1";
        AuthConfig.redirectUri = "app://auth";
        assertTrue(AuthConfig.isConfigValid());

        ShadowAlertDialog.reset();
        // The package is re-signed with bytes that are not a certificate, so from now on the build
        // counts as a release build.
        sign(new byte[] {1, 2, 3});
        AuthConfig.clientSecret = null;
        assertFalse(AuthConfig.isConfigValid());
        shadowOf(Looper.getMainLooper()).idle();
        // On a release build, missing config is only logged and no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(logged("Galvera clientSecret not set or invalid"));
    }

    @Test
    public void configValuesPerEnvironmentAndSetting_dimensionsByScreenBand() throws Exception {
        // With no property set, the production environment's API URL is returned.
        assertEquals("https://api.platform.example/", LayoutConfig.getConfigValue("kGalveraAPIURLKey"));
        WebAppSettings.environment = WebAppSettings.Environment.DEV;
        assertEquals("https://m.platform.example/newconnect", LayoutConfig.getConfigValue("kGalveraAuthURLKey"));
        System.setProperty("kGalveraAPIURLKey", "http://127.0.0.1:9/");
        // A system property with the same key overrides the environment's value.
        assertEquals("http://127.0.0.1:9/", LayoutConfig.getConfigValue("kGalveraAPIURLKey"));
        assertNull(LayoutConfig.getConfigValue("noSuchKey"));

        launch(new byte[1]);
        // 320x470 px at 160 dpi, about 3.2 inches: the tiny band, the default table
        assertEquals("38 45", LayoutConfig.getDimension(2001) + " " + LayoutConfig.dpToPixels(45));
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        // DeviceInfo keeps the first screen it measured, so the cache must be forgotten after the
        // qualifiers change.
        ScreenCache.forget();
        // 1080x1920 px at 480 dpi, about 4.5 inches: the small band's own table
        assertEquals("28 135", LayoutConfig.getDimension(2001) + " " + LayoutConfig.dpToPixels(45));
    }
}
