package com.galvera.Galvera.appsupport;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.galvera.Galvera.device.DeviceLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers for application package and signing information
 *
 */
public final class AppInfo
{
    /**
     * Resolve installer package name from given context
     * @param ctx Context of the application
     * @return Resolved package name or null if not resolved
     */
    public static String getInstallerPackage(Context ctx)
    {
        String installerPackage = null;
        try
        {
            String packageName = AppInfo.getPackageName(ctx);
            // Any failure, including a null context, yields null.
            installerPackage = ctx.getApplicationContext().getPackageManager().getInstallerPackageName(packageName);
        }
        catch (Exception ex){}
        return installerPackage;
    }
    
    /**
     * Resolve signature 'hash' from given context
     * @param ctx Context of the application
     * @return Resolved signature hash or null if not resolved
     */
    public static String getSignatureHash(Context ctx)
    {
        String signatureHash = null;
        try
        {
            String packageName = ctx.getApplicationContext().getPackageName();
            PackageInfo info = ctx.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // When there are several signatures, only the hash of the last one is returned.
            for (Signature signature : info.signatures)
            {
                // "SHA" means SHA-1, whose 20-byte digest becomes 28 Base64 characters without
                // line breaks.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                signatureHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        }
        
        catch (PackageManager.NameNotFoundException nnf)
        {
            DeviceLog.logWarning(nnf.getMessage());
        }
        
        catch (NoSuchAlgorithmException nsae)
        {
            DeviceLog.logWarning(nsae.getMessage());
        }
        
        return signatureHash;
    }
    
    /**
     * !NPE helper to access packageName from given Context object
     * @param ctx Context of the application
     * @return Packagename or null if not resolved
     */
    public static String getPackageName(Context ctx)
    {
        String packageName = null;
        try
        {
            packageName = ctx.getApplicationContext().getPackageName();
        }
        catch (Exception ex){}
        return packageName;
    }
    
    /**
     * Subject principal of the Android debug signing certificate
     */
    private static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");
    
    /**
     * Cutoff date definition.
     * Year, month, day, hour, minute
     */
    public static final GregorianCalendar CUTOFF_DATE = new GregorianCalendar(2018, 8, 12, 16, 0);
    
    /**
     * Helper to determine if the current application is not signed with the debug certificate [Android Debug].
     * @return boolean result
     */
    public static boolean isApplicationNotDebugSigned()
    {
        boolean result = false;
        
        Application app = null;
        try
        {
            // ActivityThread is not public API, so it is reached by reflection. Any failure leaves
            // app null and the result false.
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Method method = activityThreadClass.getMethod("currentApplication");
            app = (Application)method.invoke(null);
        }
        catch (final Exception e)
        {
            DeviceLog.logWarning("Weird error");
        }
        
        if (app != null)
        {
            Context context = app.getApplicationContext();
            
            result = AppInfo.isNotDebugSigned(context);
        }

        return result;
    }

    
    /**
     * Helper to determine if given application is not signed with the debug certificate [Android Debug].
     * 
     * @param context Context of the application
     * @return boolean
     */
    public static boolean isNotDebugSigned(Context context)
    {
        // This defaults to true, so a failed package or certificate lookup reports the app as not
        // debug-signed.
        boolean rv = true;

        try
        {
            String packageName = context.getApplicationContext().getPackageName();
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (int x = 0; x < signatures.length; x++)
            {
                InputStream stream = new ByteArrayInputStream(signatures[x].toByteArray());
                X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(stream);
                X500Principal prin = cert.getSubjectX500Principal();
                // A single debug certificate makes the result false and ends the loop.
                if (prin.equals(DEBUG_PRINCIPAL))
                {
                    rv = false;
                }
                if (!rv)
                {
                    break;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DeviceLog.logWarning("Error resolving signature");
        }
        catch (CertificateException e)
        {
            DeviceLog.logWarning("Error resolving signature");
        }

        return rv;
    }
    
    
}
