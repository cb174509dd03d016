/*
 * Stores the user's advertising settings in one private SharedPreferences file and hands out thin
 * wrappers over it. Each call creates a new wrapper, but all of them read and write the same file,
 * so there is no cached state to keep in step. Writes use apply(), which updates the in-memory
 * preferences at once and saves to disk in the background.
 */
package sdk.internal.core.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's advertising settings, kept in the app's SharedPreferences so that they outlive the
 * process.
 */
public class UserSettings {
    private static final String PREFERENCES_NAME = "sdk_user_settings";
    private static final String KEY_OPT_USER_ID = "opt_user_id";
    private static final String KEY_ADVERTISING_ID = "advertising_id";
    private static final String KEY_LIMITED_TRACKING = "limited_tracking";

    private final SharedPreferences preferences;

    private UserSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Not a singleton: each call builds a new wrapper around the same preferences.
     */
    public static UserSettings getInstance(Context context) {
        return new UserSettings(preferencesOf(context));
    }

    /**
     * RemoteSettings writes its keys into this same file, so key names must not clash with the
     * ones here.
     */
    public static RemoteSettings getRemoteSettings(Context context) {
        return new RemoteSettings(preferencesOf(context));
    }

    private static SharedPreferences preferencesOf(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getOptUserId() {
        // Gives null, not "", when never set, unlike getAdvertisingId.
        return preferences.getString(KEY_OPT_USER_ID, null);
    }

    public void setOptUserId(String optUserId) {
        preferences.edit().putString(KEY_OPT_USER_ID, optUserId).apply();
    }

    /** Returns "" when unset: it fills [IFA] as it is. */
    public String getAdvertisingId() {
        return preferences.getString(KEY_ADVERTISING_ID, "");
    }

    public void setAdvertisingId(String advertisingId) {
        preferences.edit().putString(KEY_ADVERTISING_ID, advertisingId).apply();
    }

    public boolean isLimitedTracking() {
        return preferences.getBoolean(KEY_LIMITED_TRACKING, false);
    }

    public void setLimitedTracking(boolean limitedTracking) {
        preferences.edit().putBoolean(KEY_LIMITED_TRACKING, limitedTracking).apply();
    }
}
