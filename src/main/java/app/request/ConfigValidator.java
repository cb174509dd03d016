/*
 * Gates request building on the SdkCore singleton holding a non-blank app id and security key.
 */
package app.request;

import sdk.internal.core.SdkCore;

/**
 * Checks of the values that a request needs.
 */
public class ConfigValidator {

    /**
     * Whitespace-only text such as " " counts as missing, just like null and "".
     */
    public static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** A request can be made once the core has both an app id and a security key. */
    public static boolean isConfigValid() {
        SdkCore core = SdkCore.getInstance();
        return hasValue(core.getAppId()) && hasValue(core.getSecurityKey());
    }
}
