/*
 * Persists server-sent settings as keys in the SharedPreferences instance it is handed. Only
 * UserSettings builds it, through the package-private constructor, so it shares the user settings
 * file.
 */
package sdk.internal.core.data;

import android.content.SharedPreferences;

/**
 * Settings that the ad server sends, kept beside the user settings.
 */
public class RemoteSettings {
    private static final String KEY_BLOCKED_AD_CATEGORIES = "blocked_ad_categories";

    private final SharedPreferences preferences;

    RemoteSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getBlockedAdCategories() {
        // Gives "" when the server never sent any categories.
        return preferences.getString(KEY_BLOCKED_AD_CATEGORIES, "");
    }

    public void setBlockedAdCategories(String blockedAdCategories) {
        preferences.edit().putString(KEY_BLOCKED_AD_CATEGORIES, blockedAdCategories).apply();
    }
}
