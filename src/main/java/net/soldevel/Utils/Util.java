/*
 * General helpers for dp-to-pixel conversion, fingerprint readiness checks, colour lookup by API
 * level, and finding the Activity behind a Context. Every member is static except getColor, which
 * is reached through the shared instance that getInstance returns.
 */
package net.soldevel.Utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class Util {

    public static final String TAG = Util.class.getName();
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final Util util = new Util();

    /**
     * Get instance from the Util
     *
     * @return the instance that is one
     */
    public static Util getInstance() {
        return util;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Converts the value from dp to pixels
     */
    public static int getPixelsFromDps(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 is 10.5,
        // plus 0.5 gives 11.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * All four checks must pass, evaluated left to right so the SDK test comes before any
     * fingerprint call: API 23 or later, USE_FINGERPRINT granted, hardware present, and at least
     * one fingerprint enrolled.
     */
    public static boolean isFingerprintEnrolled(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints());
    }

    /**
     * Looser than isFingerprintEnrolled: the API level, the permission and the hardware are
     * enough, and no enrolled fingerprint is required.
     */
    public static boolean isFingerprintAvailable(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return fingerprintManager.isHardwareDetected();
    }

    /**
     * On API 23 and later Context.getColor is used, which applies the context's theme; older
     * versions fall back to Resources.getColor.
     */
    @TargetApi(23)
    public int getColor(Context context, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorRes);
        } else {
            return context.getResources().getColor(colorRes);
        }
    }

    /**
     * Recurses through ContextWrapper base contexts until it reaches an Activity; a chain with no
     * Activity, such as the application context, ends in null.
     */
    public static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

}
