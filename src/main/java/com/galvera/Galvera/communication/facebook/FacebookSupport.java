/*
 * Runs Facebook login and permission requests through a Facebook SDK reached only by class name
 * and reflection, so nothing here links against SDK types directly. The static login and
 * requestPermissions methods start this activity with a "type" extra, then turn the result code
 * and extras it finishes with into callbacks; checkSdkEnabled asks the game API whether the
 * feature is switched on. Inside the activity, onCreate opens or reuses a session, and a proxy
 * status callback watches its state changes. The flow ends through deliverSessionResult or an
 * error bundle. The session and statusCallback fields and the loginStarted and alive flags carry
 * state between these steps.
 */
package com.galvera.Galvera.communication.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AppContextProvider;
import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.config.LayoutConfig;
import com.galvera.Galvera.view.ActivityLauncher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one SDK flow per launch and ends it with setResultAndFinish; the "type" extra picks the
 * flow, where "login" opens a read session and any other value runs the permissions flow with the
 * "access_token" and "permissions" extras.
 */
public class FacebookSupport extends com.galvera.Galvera.view.BaseActivity {

    /**
     * Result of requestPermissions: onSuccess gets every permission the session reports after the
     * flow, not only the requested ones; onFailure gets an Exception whose message is the error
     * extra.
     */
    public static interface PermissionsCallback {
        public void onSuccess(List<String> permissions);
        public void onFailure(Exception exception);
    }

    /**
     * Filled only by deliverSessionResult from the active session and copied into the result
     * bundle; expiresAt is the expiration date in milliseconds since the epoch, scopes the
     * permission names joined by commas.
     */
    private String accessToken;
    private long expiresAt;
    private String scopes;
    /**
     * Set before an extra permissions request so that request is made at most once per activity;
     * the login flow sets it in onCreate, so a login never asks for more permissions and the first
     * opened state delivers.
     */
    boolean loginStarted = false;
    /**
     * Cleared in onDestroy; the status callback checks it and drops state changes that arrive
     * after that without setting a result.
     */
    boolean alive = true;

    /**
     * Reads a public static int field by name, returning -1 when the field is missing or
     * unreadable; getAppId uses it to find R.string.app_id without referring to that resource
     * directly.
     */
    private static int getIntConstant(final Class<?> clazz, final String name) {
        int id = -1;
        try {
            final Field field = clazz.getField(name);
            if (field != null) {
                id = field.getInt(null);
            }
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Returns null instead of throwing when the class cannot be found or loaded; isSdkAvailable
     * treats null as no SDK.
     */
    private static Class<?> findClass(final String name) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(name);
        } catch (NoClassDefFoundError e) {
        } catch (ClassNotFoundException e) {
        }
        return clazz;
    }

    /**
     * Calls a public static method whose parameter types are the runtime classes of args, so the
     * declared parameters must match those classes exactly; any failure, including an exception
     * thrown by the method itself, is printed and gives null.
     */
    private static Object invokeStatic(final Class<?> clazz, final String name, final Object... args) {
        Object result = null;
        try {
            final Class<?>[] paramClasses = new Class<?>[args.length];
            int index = 0;
            for (Object arg : args) {
                paramClasses[index++] = arg.getClass();
            }
            final Method method = clazz.getMethod(name, paramClasses);
            result = method.invoke(null, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves an enum constant through the enum's static valueOf(String); a missing class gives
     * null, and so does an unknown constant name, because valueOf then throws and invokeStatic
     * catches it.
     */
    private static Object getEnumValue(final String enumClass, final String enumValue) {
        Object result = null;
        try {
            final Class<?> clazz = Class.forName(enumClass);
            result = invokeStatic(clazz, "valueOf", enumValue);
        } catch (NoClassDefFoundError e) {
        } catch (ClassNotFoundException e) {
        }
        return result;
    }

    /**
     * Builds Session.NewPermissionsRequest(activity, list) for the requested names; gives null
     * when the SDK class is absent or construction fails, which requestNewPermissions reports as
     * an error.
     */
    private Object newPermissionsRequest(final String[] permissions) {
        final Class<?> clazz = findClass("com.facebook.Session$NewPermissionsRequest");
        if (clazz != null) {
            final List<String> perms = Arrays.asList(permissions);
            try {
                final Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { Activity.class, List.class });
                return constructor.newInstance(this, perms);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The callback gets true only when the response has facebook_sdk_enabled set to true; a
     * missing field, a field that can't be read as a boolean, or a failed request all give false.
     */
    public static void checkSdkEnabled(final BooleanCallback callback) {
        final String path = "/games/current?fields=facebook_sdk_enabled";
        ApiClient.request(ApiClient.HttpMethod.GET, path, (HttpEntity) null, new ApiCallback() {

            @Override
            public void onProgress(final long progress) {
            }

            @Override
            public void onSuccess(final Object payload) {
                final JSONObject json = (JSONObject) payload;
                try {
                    callback.onResult(json.has("facebook_sdk_enabled") && json.getBoolean("facebook_sdk_enabled"));
                } catch (JSONException jsonException) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onFailure(final Exception exception) {
                callback.onResult(false);
            }
        });
    }

    /**
     * Maps the activity's result: RESULT_OK passes the token, expiry and comma-joined scopes to
     * onLoginSuccess, RESULT_CANCELED wraps the error extra in an Exception for onLoginFailure,
     * and any other result code reaches no callback.
     */
    public static void login(final LoginCallback callback) {
        final Intent intent = new Intent(AppContextProvider.getContext(), FacebookSupport.class);
        intent.putExtra("type", "login");
        ActivityLauncher.startForResult(intent, new ActivityResultListener() {

            @Override
            public void onActivityResult(final int resultCode, final Intent data, final Bundle extras) {
                switch (resultCode) {
                case Activity.RESULT_OK:
                    callback.onLoginSuccess(LoginCallback.LoginProvider.FACEBOOK, extras.getString("access_token"), extras.getLong("expires_at"), extras.getString("scopes"));
                    break;
                case Activity.RESULT_CANCELED:
                    callback.onLoginFailure(LoginCallback.LoginProvider.FACEBOOK, new Exception(extras.getString("error")));
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Starts the permissions flow with the caller's token and wanted names. On RESULT_OK the
     * callback gets the full list the session reports, which may hold more than was asked for; on
     * RESULT_CANCELED it gets the error extra; other result codes are ignored.
     */
    public static void requestPermissions(final String accessToken, final String[] permissions, final PermissionsCallback callback) {
        final Intent intent = new Intent(AppContextProvider.getContext(), FacebookSupport.class);
        intent.putExtra("type", "permissions");
        intent.putExtra("access_token", accessToken);
        intent.putExtra("permissions", permissions);
        ActivityLauncher.startForResult(intent, new ActivityResultListener() {

            @Override
            public void onActivityResult(final int resultCode, final Intent data, final Bundle extras) {
                switch (resultCode) {
                case Activity.RESULT_OK:
                    final String[] perms = extras.getStringArray("permissions");
                    final List<String> granted = Arrays.asList(perms);
                    callback.onSuccess(granted);
                    break;
                case Activity.RESULT_CANCELED:
                    callback.onFailure(new Exception(extras.getString("error")));
                    break;
                default:
                    break;
                }
            }
        });
    }

    public static boolean isSdkAvailable() {
        return findClass("com.facebook.Session") != null;
    }

    /**
     * Sets the open request's permissions to exactly public_profile through setPermissions(List);
     * returns false if that method can't be found or invoked.
     */
    private static boolean addPublicProfilePermission(final Object request) {
        try {
            final Class<?> clazz = request.getClass();
            final List<String> permissions = Arrays.asList(new String[] { "public_profile" });
            final Method method = clazz.getMethod("setPermissions", new Class<?>[] { List.class });
            method.invoke(request, permissions);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps a raw token string in an SDK AccessToken via createFromExistingAccessToken, passing
     * null for both dates and the permission list and WEB_VIEW as the source; gives null on any
     * failure, such as the SDK class being absent.
     */
    private static Object createAccessToken(final String accessToken) {
        Object token = null;
        try {
            final Class<?> clazz = findClass("com.facebook.AccessToken");
            final Class<?> sourceClass = findClass("com.facebook.AccessTokenSource");
            Object source = getEnumValue("com.facebook.AccessTokenSource", "WEB_VIEW");
            final Method method = clazz.getMethod("createFromExistingAccessToken", new Class<?>[] { String.class, Date.class, Date.class,
                    sourceClass, List.class });
            token = method.invoke(null, accessToken, null, null, source, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Same lookup rule as invokeStatic but on an instance; it only reports whether the call ran
     * without throwing and discards the return value.
     */
    private static boolean invokeSucceeded(final Object target, final String name, final Object... args) {
        boolean result = true;
        try {
            final Class<?>[] paramClasses = new Class<?>[args.length];
            int index = 0;
            for (Object arg : args) {
                paramClasses[index++] = arg.getClass();
            }
            final Method method = target.getClass().getMethod(name, paramClasses);
            method.invoke(target, args);
        } catch (Exception e) {
            target.getClass();
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Instance call that returns the method's result, or null on failure, so a null return can't
     * be told apart from a method that itself returned null; for an exception thrown inside the
     * method, the underlying cause is printed.
     */
    private static Object invokeMethod(final Object target, final String name, final Object... args) {
        try {
            final Class<?>[] paramClasses = new Class<?>[args.length];
            int index = 0;
            for (Object arg : args) {
                paramClasses[index++] = arg.getClass();
            }
            final Method method = target.getClass().getMethod(name, paramClasses);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            target.getClass();
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            target.getClass();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Session built by this activity through openSession or buildSession; getActiveSession prefers
     * it over the SDK's global active session.
     */
    private Object session;

    /**
     * Used when the permissions flow finds no active session. It builds a session for the app id
     * and stores it in session before registerStatusCallback, so the callback attaches to this
     * session. It then opens the session with the caller's token. Returns null if a step fails,
     * though the field may already hold the built session by then.
     */
    private Object openSession(final String accessToken) {
        Object session = null;
        try {
            final Class<?> clazz = findClass("com.facebook.Session$Builder");
            Object builder = null;
            try {
                final Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { Context.class });
                builder = constructor.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null id from getAppId makes setApplicationId fail, because invokeSucceeded takes
            // parameter types from its arguments, so build is never reached.
            if (builder != null && invokeSucceeded(builder, "setApplicationId", getAppId())) {
                final Object newSession = invokeMethod(builder, "build");
                this.session = newSession;
                registerStatusCallback();
                final Class<?> accessTokenClass = findClass("com.facebook.AccessToken");
                final Class<?> statusCallbackClass = findClass("com.facebook.Session$StatusCallback");
                // Looked up with the SDK's declared types because a null status callback is
                // passed, which the runtime-class lookup of invokeSucceeded cannot express; state
                // changes reach the proxy registered above instead.
                final Method method = findClass("com.facebook.Session").getMethod("open",
                        new Class<?>[] { accessTokenClass, statusCallbackClass });
                final Object token = createAccessToken(accessToken);
                method.invoke(newSession, token, null);
                session = newSession;
            }
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    /**
     * Reads the com.facebook.sdk.ApplicationId meta-data value; returns null when the package
     * isn't found or the app has no meta-data bundle.
     */
    private String getAppIdFromManifest() {
        try {
            final ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            return bundle.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Tries three sources in order and stops at the first non-null one: the layout config key
     * kGalveraFacebookAppId, a string resource named app_id if R.string has such a field, then the
     * manifest meta-data; null when none supplies an id.
     */
    private String getAppId() {
        String appId = LayoutConfig.getConfigValue("kGalveraFacebookAppId");
        if (appId == null) {
            final int stringId = getIntConstant(R.string.class, "app_id");
            if (stringId != -1) {
                appId = getResources().getString(stringId);
            }
        }
        if (appId == null) {
            appId = getAppIdFromManifest();
        }
        return appId;
    }

    /**
     * Returns this activity's own session first, else the SDK's static Session.getActiveSession();
     * null when neither exists or the SDK is absent.
     */
    private Object getActiveSession() {
        if (session != null) {
            return session;
        }
        final Class<?> sessionClass = findClass("com.facebook.Session");
        if (sessionClass != null) {
            try {
                final Method getActive = sessionClass.getMethod("getActiveSession");
                final Object activeSession = getActive.invoke(null);
                return activeSession;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when there is no session or its state reports isClosed(); if the state can't be read
     * the answer is false, so onCreate goes on to the opened check instead of building a new
     * session.
     */
    private boolean isSessionClosed() {
        final Object activeSession = getActiveSession();
        if (activeSession == null) {
            return true;
        }
        try {
            final Class<?> sessionClass = activeSession.getClass();
            final Method getState = sessionClass.getMethod("getState");
            final Object state = getState.invoke(activeSession);
            final Class<?> stateClass = state.getClass();
            final Method isClosed = stateClass.getMethod("isClosed");
            final Object isClosedResult = isClosed.invoke(state);
            if (isClosedResult != null && isClosedResult instanceof Boolean) {
                return (Boolean) isClosedResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when a session exists and its isOpened() returns true; no session or a failed call
     * gives false.
     */
    private boolean isSessionOpened() {
        final Object activeSession = getActiveSession();
        if (activeSession != null) {
            try {
                final Class<?> sessionClass = activeSession.getClass();
                final Method isOpened = sessionClass.getMethod("isOpened");
                final Object isOpenedResult = isOpened.invoke(activeSession);
                if (isOpenedResult != null && isOpenedResult instanceof Boolean) {
                    return (Boolean) isOpenedResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds Session.OpenRequest(activity) for openForRead in onCreate; null when the SDK class is
     * absent or construction fails.
     */
    private Object createOpenRequest() {
        final Class<?> clazz = findClass("com.facebook.Session$OpenRequest");
        if (clazz != null) {
            try {
                final Constructor<?> constructor = clazz.getConstructor(new Class<?>[] { Activity.class });
                return constructor.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * With no active session this opens one from the token, and the status callback re-enters this
     * method once it reports OPENED. Example: wanted {"a"}, no session. openSession opens it, and
     * the callback sees "a" missing with loginStarted false. It sets loginStarted and calls back
     * here, which now finds the session active and asks for the permission.
     */
    final void requestNewPermissions() {
        final String accessToken = getIntent().getStringExtra("access_token");
        final Object request = newPermissionsRequest(getIntent().getStringArrayExtra("permissions"));
        if (request != null) {
            Object active = getActiveSession();
            if (active == null) {
                openSession(accessToken);
            } else {
                // registerStatusCallback adds the proxy only once; when the field is already set
                // it returns true without touching the session.
                registerStatusCallback();
                // The request goes to requestNewPublishPermissions whatever names were asked for,
                // and its outcome arrives through the status callback rather than the return
                // value.
                invokeSucceeded(active, "requestNewPublishPermissions", request);
            }
        } else {
            // Without the Facebook SDK there is no request to make: the caller gets the error.
            final Bundle result = new Bundle();
            result.putString("error", "Could not construct permissions request");
            setResultAndFinish(Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Ends with RESULT_OK plus the active session's token, expiration in milliseconds, scopes and
     * permission array. Example: permissions [public_profile, email] give scopes
     * "public_profile,email" and the array {public_profile, email}. login reads the first three
     * keys, requestPermissions the array.
     */
    final void deliverSessionResult() {
        final Object active = getActiveSession();
        accessToken = (String) invokeMethod(active, "getAccessToken");
        expiresAt = ((Date) invokeMethod(active, "getExpirationDate")).getTime();
        final Bundle result = new Bundle();
        result.putString("access_token", accessToken);
        result.putLong("expires_at", expiresAt);
        final List<String> perms = (List<String>) invokeMethod(active, "getPermissions");
        scopes = TextUtils.join(",", perms);
        result.putString("scopes", scopes);
        result.putStringArray("permissions", perms.toArray(new String[0]));
        setResultAndFinish(Activity.RESULT_OK, result);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Hands the activity result to the session so the SDK can finish its login or
            // permission flow: this activity's own session, else the global active one. A fixed
            // request code is passed in place of requestCode.
            Method method = findClass("com.facebook.Session").getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
            method.invoke(getActiveSession(), this, 64206, resultCode, data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        }
    }

    /**
     * Used by login when the session is closed or missing: builds a fresh session for the app id
     * and keeps it in session so getActiveSession returns it. Unlike openSession it neither
     * registers the callback nor opens the session, which onCreate does next. Null when the
     * builder or app id fails.
     */
    private Object buildSession() {
        final Class<?> sessionBuilderClass = findClass("com.facebook.Session$Builder");
        Object builder = null;
        try {
            final Constructor<?> constructor = sessionBuilderClass.getConstructor(new Class<?>[] { Context.class });
            builder = constructor.newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (builder != null && invokeSucceeded(builder, "setApplicationId", getAppId())) {
            final Object session = invokeMethod(builder, "build");
            if (session != null) {
                this.session = session;
                return session;
            }
        }
        return null;
    }

    /**
     * Proxy implementing Session.StatusCallback; created once by registerStatusCallback and set
     * back to null only by a successful unregisterStatusCallback.
     */
    private Object statusCallback;

    /**
     * Creates the proxy once and adds it to the active session. The field is assigned before
     * addCallback runs, and once it is set, later calls return true without touching any session.
     * Returns false when addCallback can't be called, for example when there is no active session.
     */
    private boolean registerStatusCallback() {
        final Object activeSession = getActiveSession();
        if (statusCallback == null) {
            final Class<?> statusCallbackClass = findClass("com.facebook.Session$StatusCallback");
            Object callback = null;
            if (statusCallbackClass != null) {
                ClassLoader classLoader = statusCallbackClass.getClassLoader();
                final Class<?>[] interfaces = new Class<?>[] { statusCallbackClass };
                // Implements Session.StatusCallback at runtime, since the SDK classes are only known by name
                statusCallback = Proxy.newProxyInstance(classLoader, interfaces, new InvocationHandler() {

                    @Override
                    public Object invoke(final Object proxy, final Method method, final Object[] args) {
                        // Only StatusCallback.call(session, state, exception) is handled. equals
                        // is identity, so the session can find and remove this callback; other
                        // proxied methods return null.
                        if (!method.getName().equalsIgnoreCase("call")) {
                            return method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
                        }
                        final Object session = args[/* session */0];
                        final Object state = args[/* state */1];
                        final Exception exception = (Exception) args[/* exception */2];

                        if (!alive) {
                            return null;
                        }

                        Bundle result = null;
                        String message = null;
                        // Cancellation is matched by the SDK exception class and reported as "User
                        // cancelled"; any other exception is reported by its toString, and both
                        // end the activity with RESULT_CANCELED.
                        final Class<?> canceledClass = findClass("com.facebook.FacebookOperationCanceledException");
                        if (canceledClass != null && canceledClass.isInstance(exception)) {
                            result = new Bundle();
                            message = "User cancelled";
                            result.putString("error", message);
                        } else if (exception != null) {
                            result = new Bundle();
                            result.putString("error", exception.toString());
                        } else {
                            // The state's enum name decides the outcome; a name that can't be read
                            // is reported as an unreadable state.
                            final String stateName = (String) invokeMethod(state, "name");
                            if (stateName != null) {
                                // Other session states are ignored until the session opens
                                if (stateName.equalsIgnoreCase("OPENED") || stateName.equalsIgnoreCase("OPENED_TOKEN_UPDATED")) {
                                    // Stays false when the intent has no permissions extra, as in
                                    // the login flow, where loginStarted alone then decides.
                                    // Example: wanted {"a","b"} with session [a] gives false;
                                    // session [a, b, c] gives true.
                                    boolean hasNeededPermissions = false;
                                    final String[] neededPermissions = getIntent().getStringArrayExtra("permissions");
                                    if (neededPermissions != null) {
                                        final List<String> perms = (List<String>) invokeMethod(session, "getPermissions");
                                        hasNeededPermissions = true;
                                        for (String permission : neededPermissions) {
                                            if (perms.indexOf(permission) == -1) {
                                                hasNeededPermissions = false;
                                                break;
                                            }
                                        }
                                    }

                                    // Missing permissions lead to one request; once loginStarted
                                    // is set, a later opened state ends with RESULT_OK and the
                                    // permissions actually held, even if some wanted ones are
                                    // still missing.
                                    if (!hasNeededPermissions && !loginStarted) {
                                        loginStarted = true;
                                        requestNewPermissions();
                                    } else {
                                        deliverSessionResult();
                                    }
                                }
                                // Every readable state returns here, so only the exception and
                                // unreadable-state branches reach the canceled result below.
                                return null;
                            } else {
                                result = new Bundle();
                                message = "Could not read session state";
                                result.putString("error", message);
                            }
                        }
                        setResultAndFinish(Activity.RESULT_CANCELED, result);

                        return null;
                    }
                });
                callback = statusCallback;
            }

            // A missing active session or a missing SDK class makes this lookup or call fail, and
            // false is returned.
            try {
                final Class<?> sessionCallbackClass = findClass("com.facebook.Session$StatusCallback");
                final Method addCallbackMethod = activeSession.getClass().getMethod("addCallback",
                        new Class<?>[] { sessionCallbackClass });
                addCallbackMethod.invoke(activeSession, callback);
            } catch (InvocationTargetException e) {
                e.getTargetException().printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Detaches the proxy and clears the field so a later register would create a new one; returns
     * false and leaves the field set when there is no session or removeCallback can't be called.
     */
    private boolean unregisterStatusCallback() {
        final Object active = getActiveSession();
        try {
            final Class<?> sessionCallbackClass = findClass("com.facebook.Session$StatusCallback");
            final Method removeCallbackMethod = active.getClass().getMethod("removeCallback",
                    new Class<?>[] { sessionCallbackClass });
            removeCallbackMethod.invoke(active, statusCallback);
            statusCallback = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar has to be removed before any content view is set, so this comes straight
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final String requestType = getIntent().getStringExtra("type");
        // Login reuses an already open session at once; otherwise it makes sure a session exists
        // and opens it for reading, and the status callback later finishes the activity.
        if (requestType.equals("login")) {
            loginStarted = true;
            boolean openedSession = false;
            String message = null;
            // A closed or missing session is replaced by buildSession; when that succeeds, control
            // goes on to the opened check and, failing that, to the open branch.
            if (isSessionClosed() && buildSession() == null) {
                message = "Could not construct new active session";
            } else if (isSessionOpened()) {
                deliverSessionResult();
                return;
            } else {
                // The callback is registered before openForRead so it is attached when the open
                // starts reporting state changes.
                registerStatusCallback();
                final Object request = createOpenRequest();
                if (request != null) {
                    // Each step needs the previous one to succeed: audience FRIENDS, login
                    // behaviour SSO_WITH_FALLBACK, the public_profile permission, then openForRead
                    // on the active session; any failure leaves openedSession false.
                    final Object defaultAudience = getEnumValue("com.facebook.SessionDefaultAudience", "FRIENDS");
                    if (defaultAudience != null && invokeSucceeded(request, "setDefaultAudience", defaultAudience)) {
                        final Object loginBehaviour = getEnumValue("com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK");
                        if (loginBehaviour != null && invokeSucceeded(request, "setLoginBehavior", loginBehaviour)) {
                            if (addPublicProfilePermission(request)) {
                                final Object active = getActiveSession();
                                if (active != null && invokeSucceeded(active, "openForRead", request)) {
                                    openedSession = true;
                                } else {
                                    openedSession = false;
                                }
                            } else {
                                openedSession = false;
                            }
                        } else {
                            openedSession = false;
                        }
                    } else {
                        openedSession = false;
                    }
                } else {
                    openedSession = false;
                }
                // A started open returns without a result; the status callback finishes the
                // activity when the session opens or fails.
                if (openedSession) {
                    return;
                }
                message = "Could not open active session";
            }
            // Both failure paths above end here with RESULT_CANCELED and their own message.
            final Bundle result = new Bundle();
            result.putString("error", message);
            setResultAndFinish(Activity.RESULT_CANCELED, result);
        } else {
            // Any type other than "login" runs the permissions flow.
            requestNewPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the callback first, then clears alive so a callback the SDK still delivers is
        // dropped.
        unregisterStatusCallback();
        alive = false;
        super.onDestroy();
    }
}
