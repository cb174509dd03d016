/*
 * Answers feature questions from the running platform's API level alone, with no state or I/O.
 */
package sdk.internal.core.capability;

import android.os.Build;

/**
 * What the device can play.
 */
public class Capabilities {

    /** 360° video needs Android 5.0 (API 21) or later. */
    public static boolean is360VideoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
