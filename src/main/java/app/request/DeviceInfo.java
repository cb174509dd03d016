/*
 * Reads screen, location, battery, network, app and locale values from the Android framework and
 * returns most of them as strings ready for placeholders. Every method is static and keeps no
 * state, except getUdid, which stores its id in a private SharedPreferences file. Lookups that can
 * throw are caught and logged through Logger, and then give "" or null, so callers get a value
 * instead of an exception.
 */
package app.request;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import sdk.internal.core.log.Logger;

/**
 * Reads the device's state through its Context for the request placeholders.
 */
public class DeviceInfo {
    /**
     * A private preferences file that holds only the generated device id, separate from the user
     * settings file.
     */
    private static final String PREFERENCES_NAME = "sdk_device_info";
    private static final String KEY_UDID = "udid";

    /**
     * The raw pixel count of the current display metrics; for example, a 360dp-wide screen at
     * xhdpi gives "720".
     */
    public static String getScreenWidth(Context context) {
        return Integer.toString(context.getResources().getDisplayMetrics().widthPixels);
    }

    public static String getScreenHeight(Context context) {
        return Integer.toString(context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Physical pixels per inch along the x axis, as float text such as "320.0".
     */
    public static String getScreenDensityX(Context context) {
        return Float.toString(context.getResources().getDisplayMetrics().xdpi);
    }

    public static String getScreenDensityY(Context context) {
        return Float.toString(context.getResources().getDisplayMetrics().ydpi);
    }

    /** The name of the density bucket that the screen falls in. */
    public static String getScreenDensityCategory(Context context) {
        // Each bucket takes densities up to and including its constant, so exactly 320 dpi gives
        // "xhdpi", and anything above the XXHIGH constant falls through to "xxxhdpi".
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /** The newest last-known location of any provider; null when none or not permitted. */
    public static Location getLocation(Context context) {
        // Either the fine or the coarse permission is enough; the method returns null here only
        // when both are missing.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            // getProviders(false) also lists disabled providers, so a cached fix from a provider
            // that was switched off later still counts.
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the largest timestamp; because the comparison is strict, when
                // two times are equal the provider listed first wins.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Logger.printStackTrace(e);
            return null;
        }
        return newest;
    }

    /** The lines of the Geocoder's first address for the location, joined; "" when none. */
    public static String getAddress(Context context, Location location) {
        // Any failure, including a null location or an unavailable geocoding service, ends in the
        // catch and gives "".
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            List<String> lines = new ArrayList<>();
            // The bound is inclusive because getMaxAddressLineIndex is the last valid index; two
            // lines give "first, second".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            return String.join(", ", lines);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    public static boolean isAutoRotateOn(Context context) {
        // A missing setting defaults to 0, which counts as off.
        return Settings.System.getInt(
            context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /** The battery charge in percent, from the sticky battery broadcast; "" when unknown. */
    public static String getBatteryLevel(Context context) {
        // Registering a null receiver only returns the last sticky battery intent; nothing stays
        // registered, so nothing needs unregistering.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // -1 marks a missing extra, and a zero scale would make the division below fail.
        if (level < 0 || scale <= 0) {
            return "";
        }
        // Integer division truncates: level 3 of scale 4 gives 300 / 4 = "75", and level 2 of
        // scale 3 gives "66".
        return Integer.toString(level * 100 / scale);
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /** A random id made on first use and kept, so that every later call gives the same. */
    public static synchronized String getUdid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String udid = preferences.getString(KEY_UDID, null);
        // Only the first call ever takes this branch; synchronized stops two concurrent first
        // calls in this process from storing different ids.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next call already reads this id.
            preferences.edit().putString(KEY_UDID, udid).apply();
        }
        return udid;
    }

    /** "Wifi" on Wi-Fi, the active network's type name otherwise, "" when there is none. */
    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || network.getTypeName() == null) {
            return "";
        }
        // Wi-Fi gets the fixed label "Wifi"; any other type passes its framework type name
        // through, for example "MOBILE".
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "Wifi" : network.getTypeName();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            // Any lookup failure, such as the package not being found, is logged and gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return "";
        }
    }

    public static String getAppBundleName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceType(Context context) {
        // 600dp is the smallest-width threshold for "tablet"; a 360dp-wide screen gives "phone".
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getLanguage() {
        // Only the language code, without the country, for example "en".
        return Locale.getDefault().getLanguage();
    }
}
