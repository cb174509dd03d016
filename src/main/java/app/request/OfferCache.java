/*
 * Lists everything directly inside the offers cache folder, files and subfolders alike, as one
 * comma-separated string.
 */
package app.request;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

/**
 * The offers cached on the device: one entry each in offers/ under the app's cache folder, named
 * by its offer id.
 */
public class OfferCache {
    private static final String OFFERS_FOLDER = "offers";

    /** The cached offer ids, sorted and joined with commas; "" when there are none. */
    public static String getCachedOfferIds(Context context) {
        String[] offerIds = new File(context.getCacheDir(), OFFERS_FOLDER).list();
        // list() gives null when the folder does not exist or cannot be read.
        if (offerIds == null) {
            return "";
        }
        // Sorting makes the result independent of file-system order: entries b2 and a1 give
        // "a1,b2".
        Arrays.sort(offerIds);
        return String.join(",", offerIds);
    }
}
