/*
 * Builds the query strings of ad and tracking requests by replacing bracketed placeholder tokens
 * in URL templates with device, user, consent and offer values. Each fill method other than
 * fillDeviceMacros first substitutes its own tokens, then passes the URL to fillDeviceMacros,
 * which fills the shared device and user tokens and ends by calling replaceTrackingMacros with a
 * null response. replaceTrackingMacros can also be called with an AdResponse to fill ad-specific
 * tokens. Every method reads the consent state from SdkCore on entry, and when it is restricted,
 * personal and device values become empty strings. buildRequestQuery instead assembles a whole
 * query string through QueryEncoder, and because a replaced token is gone, the order of calls
 * decides which value a token shared by two methods receives.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import com.pokkt.sdk.AdConfig;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import sdk.internal.ads.AdResponse;
import sdk.internal.core.SdkCore;
import sdk.internal.core.capability.Capabilities;
import sdk.internal.core.data.NetworkInfo;
import sdk.internal.core.data.OfferInfo;
import sdk.internal.core.data.UserSettings;
import sdk.internal.core.log.Logger;
import sdk.internal.core.session.SessionIds;

/**
 * Holds only static methods and no fields, so each call reads the current consent, device and user
 * state again rather than reusing earlier values.
 */
public class RequestMacros {

        /**
         * Fills the screen, location, orientation and battery tokens of an ad request from the
         * AdConfig and the device. It appends the ecs and server_https parameters, then delegates
         * to fillDeviceMacros for everything shared with other requests.
         */
        public static String fillConfigMacros(
            Context context,
            String requestUrl,
            AdConfig config) {
        // Read once so all tokens in this call agree on one consent state, even if it changes
        // while the URL is being built.
        boolean isGDPRRestricted = SdkCore.getInstance().getConsentInfo().isGDPRRestricted();
        requestUrl = requestUrl.replace("[SDK_SCREEN_ID]", urlEncode(config.screenId));
        // A nonzero config width is used as is, so sWidth 720 gives "720". Zero means unset and
        // falls back to the device width, URL-encoded. Restricted consent blanks the token in both
        // cases.
        requestUrl = requestUrl.replace(
            "[SDK_SCREEN_WIDTH]",
                isGDPRRestricted ? "" : (
                    config.sWidth == 0
                        ? urlEncode(DeviceInfo.getScreenWidth(context)) :
                        config.sWidth + ""
                )
        );

        requestUrl = requestUrl.replace(
            "[SDK_SCREEN_HEIGHT]",
                isGDPRRestricted ? "" : (
                    config.sHeight == 0
                    ? urlEncode(DeviceInfo.getScreenHeight(context)) :
                    config.sHeight + ""
                )
        );

        // INCENT is always emptied and PRE_ROLL is always "1" in this path, whatever the config
        // holds.
        requestUrl = requestUrl.replace("[SDK_INCENT]", "");
        requestUrl = requestUrl.replace("[SDK_PRE_ROLL]", urlEncode("1"));
        // Concatenating with "" turns igaType into its string form before encoding.
        requestUrl = requestUrl.replace("[SDK_IGA_TYPE]", urlEncode(config.igaType + ""));

        // The three values default to empty, so the location tokens are blank both under
        // restricted consent and when the device returns no location.
        String lat = "", lng = "", address = "";
        if (!isGDPRRestricted) {
            Location location = DeviceInfo.getLocation(context);
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lng = String.valueOf(location.getLongitude());
                // The address is looked up only once a location is known, because the lookup needs
                // one.
                address = DeviceInfo.getAddress(context, location);
            }
        }
        requestUrl = requestUrl.replace("[SDK_LAT]", urlEncode(lat));
        requestUrl = requestUrl.replace("[SDK_LON]", urlEncode(lng));
        requestUrl = requestUrl.replace("[SDK_ADDRESS]", urlEncode(address));
        // Auto-rotate is sent as "1" when on and "0" when off.
        requestUrl = requestUrl.replace("[SDK_ARS]", urlEncode(DeviceInfo.isAutoRotateOn(context) ? "1" : "0"));
        requestUrl = requestUrl.replace("[SDK_BATTERY_LEVEL]", urlEncode(DeviceInfo.getBatteryLevel(context)));
		requestUrl = requestUrl.replace(
            "[SDK_VIDEO_PLACEMENT_TYPE]",
            urlEncode(Integer.toString(getVideoPlacementType(context, config)))
        );
        requestUrl = requestUrl.replace("[SDK_360_SUPPORTED]", urlEncode(Boolean.toString(Capabilities.is360VideoSupported())));
        // The text starts with '&', so it joins an existing query string. It is appended even when
        // the template has no matching token.
        if (!config.isFullScreen) {
            requestUrl = requestUrl + "&ecs=1";
        }
        // NetworkSecurityPolicy is available from API 23 onward. On older versions the
        // server_https parameter is not added at all. Where it is added, it carries "true" or
        // "false" for whether cleartext traffic is permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection ConstantConditions
            requestUrl = requestUrl + "&server_https=" +
                NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }
        // Device macros run last, so any token left unfilled above that they also know gets their
        // value.
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Chooses one of three codes: 4 for a non-fullscreen config, and otherwise 0 or 6 depending on
     * the orientation declared for the ad activity in the manifest. When the manifest does not fix
     * the orientation, the device's current orientation decides. Any failure during the lookup
     * yields 0.
     */
    public static int getVideoPlacementType(Context context, AdConfig config) {
        if (!config.isFullScreen) {
            return 4;
        }
        int orientation;
        try {
            // Only an Activity or an Application context goes on to the manifest lookup. Any other
            // context, such as a Service, returns 0 at once.
            if (!(context instanceof Activity) && !(context instanceof Application)) {
                return 0;
            }
            // Looks up the declared activity by class name. If it is not declared, getActivityInfo
            // throws, and the catch below returns 0.
            ActivityInfo info = context.getPackageManager().getActivityInfo(
                new ComponentName(context, "com.pokkt.sdk.PokktAdActivity"), 0
            );
            // Every landscape variant, including sensor, reverse and user landscape, maps to 0.
            if (info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ||
                    info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                    info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                return 0;
            }
            // Any value other than USER, NOSENSOR or LOCKED that reached here, such as portrait or
            // unspecified, maps to 6. Only those three fall through to the current configuration.
            if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_USER &&
                    info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_NOSENSOR &&
                    info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                return 6;
            }
            // orientation is not fixed by the manifest, use the current one
            orientation = context.getResources().getConfiguration().orientation;
        } catch (Throwable e) {
            Logger.printStackTrace(e);
            return 0;
        }
        // The current configuration decides: landscape gives 0, while portrait or an undefined
        // orientation gives 6.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }
        return 6;
    }

    /**
     * Fills the device, user and consent tokens shared by all requests, including a hash token.
     * Under restricted consent it also blanks device parameters already written into the URL as
     * plain key=value pairs. It finishes with the tracking macros and no AdResponse.
     */
    public static String fillDeviceMacros(Context context, String requestUrl) {
        boolean isGDPRRestricted = SdkCore.getInstance().getConsentInfo().isGDPRRestricted();
        // Taken once so the hash input and the [SDK_TIMESTAMP] value are the same string. Reading
        // the clock twice could make them differ.
        String timeStamp = Long.toString(DeviceInfo.getTimestamp());
        String uDID = DeviceInfo.getUdid(context);
        String md5Token = "";
        try {
            // UDID, timestamp and the core security key are concatenated with no separator before
            // hashing.
            String hashKey = uDID + timeStamp + SdkCore.getInstance().getSecurityKey();

            md5Token = Md5Hash.hash(hashKey);
            Logger.debug("md5_token id " + md5Token);
        } catch (Exception exp) {
            // If hashing fails, md5Token stays empty and [SDK_TOKEN] is replaced by an empty
            // string instead of aborting the request.
            Logger.printStackTrace(exp);
        }
        requestUrl = requestUrl.replace("[SDK_TIMESTAMP]", urlEncode(timeStamp));
        requestUrl = requestUrl.replace("[SDK_APP_ID]", urlEncode(SdkCore.getInstance().getAppId()));
        requestUrl = requestUrl.replace("[SDK_TOKEN]", urlEncode(md5Token));

        requestUrl = requestUrl.replace("[SDK_UD_ID]", urlEncode(uDID));
        // Resolution is 1 only when the connection type equals "Wifi", ignoring case, so "WIFI"
        // also gives 1. Any other type gives 0.
        int resolution = DeviceInfo.getConnectionType(context).equalsIgnoreCase("Wifi") ? 1 : 0;
        requestUrl = requestUrl.replace("[SDK_RESOLUTION]",
            isGDPRRestricted ? "" : urlEncode(Integer.toString(resolution)));

        requestUrl = requestUrl.replace("[SDK_CACHED_OFFER_IDS]",
                urlEncode(OfferCache.getCachedOfferIds(context)));
        // The Android ID and MAC address tokens are always blanked, whatever the consent state.
        requestUrl = requestUrl.replace("[SDK_ANDROID_ID]", "");

        requestUrl = requestUrl.replace("[SDK_CONNECTION_TYPE]", isGDPRRestricted ? "" : urlEncode(DeviceInfo.getConnectionType(context)));
        requestUrl = requestUrl.replace("[SDK_OPT_USER_ID]",
            isGDPRRestricted ? "" : urlEncode(UserSettings.getInstance(context).getOptUserId()));
        // PAGE is always the literal "1".
        requestUrl = requestUrl.replace("[SDK_PAGE]", "1");
        requestUrl = requestUrl.replace("[SDK_MAC_ADDRESS]", "");
        requestUrl = requestUrl.replace("[SDK_MOBILE_NO]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getMobileNumber()));
        requestUrl = requestUrl.replace("[SDK_EMAIL_ADDRESS]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getEmailAddress()));

        requestUrl = requestUrl.replace(
            "[SDK_SCREEN_DENSITY_X]",
            isGDPRRestricted ? "" : urlEncode(DeviceInfo.getScreenDensityX(context))
        );
        requestUrl = requestUrl.replace(
            "[SDK_SCREEN_DENSITY_Y]",
            isGDPRRestricted ? "" : urlEncode(DeviceInfo.getScreenDensityY(context))
        );
        requestUrl = requestUrl.replace(
            "[SDK_SCREEN_DENSITY_CATEGORY]",
            isGDPRRestricted ? "" : urlEncode(DeviceInfo.getScreenDensityCategory(context))
        );
        requestUrl = requestUrl.replace(
            "[SDK_MATURITY_RATING]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getMaturityRating())
        );
        // These three tokens are always emptied here.
        requestUrl = requestUrl.replace("[SDK_ASSET_VALUE]", "");
        requestUrl = requestUrl.replace("[SDK_PUB_META]", "");
        requestUrl = requestUrl.replace("[SDK_SOURCE]", "");
        requestUrl = requestUrl.replace("[SDK_NAME]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getName()));
        requestUrl = requestUrl.replace("[SDK_AGE]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getAge()));
        requestUrl = requestUrl.replace("[SDK_SEX]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getSex()));
        requestUrl = requestUrl.replace("[SDK_LOCATION]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getLocation()));
        requestUrl = requestUrl.replace("[SDK_MARITAL_STATUS]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getMaritalStatus()));
        requestUrl = requestUrl.replace("[SDK_BIRTHDAY]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getBirthday()));
        requestUrl = requestUrl.replace("[SDK_FACEBOOK_ID]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getFacebookId()));
        requestUrl = requestUrl.replace("[SDK_TWITTER_HANDLE]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getTwitterHandle()));
        requestUrl = requestUrl.replace("[SDK_EDUCATION]",
            isGDPRRestricted ? "" : urlEncode(SdkCore.getInstance().getUserDetails().getEducationInformation()));
        requestUrl = requestUrl.replace("[SDK_NATIONALITY]",
            isGDPRRestricted ? "": urlEncode(SdkCore.getInstance().getUserDetails().getNationality()));
        // A missing session gives an empty value rather than the text "null".
        UUID sessionId = SessionIds.getSessionId();
        requestUrl = requestUrl.replace("[SDK_SESSION_ID]", urlEncode(sessionId == null ? "" : sessionId.toString()));
        requestUrl = requestUrl.replace("[SDK_ENCODED_PUB_PARAMS]", urlEncode(SdkCore.getInstance().getEncodedPublisherParams()));
        // Both consent flags are sent as "true" or "false" even under restricted consent, so the
        // receiver can see why other fields are empty.
        requestUrl = requestUrl.replace(
            "[SDK_GDPR_APPLICABLE]",
            urlEncode(Boolean.toString(SdkCore.getInstance().getConsentInfo().isGDPRApplicable()))
        );
        requestUrl = requestUrl.replace(
            "[SDK_GDPR_CONSENT]",
            urlEncode(Boolean.toString(SdkCore.getInstance().getConsentInfo().isGDPRConsentAvailable()))
        );
        if (isGDPRRestricted) {
            // blank out device parameters that are already part of the url
            requestUrl = requestUrl.replaceFirst("\\bos_version=.*?(&|$)", "os_version=&");
            requestUrl = requestUrl.replaceFirst("\\bapp_version=.*?(&|$)", "app_version=&");
            requestUrl = requestUrl.replaceFirst("\\bapp_bundle_name=.*?(&|$)", "app_bundle_name=&");
            requestUrl = requestUrl.replaceFirst("\\badvertisingID=.*?(&|$)", "advertisingID=&");
            requestUrl = requestUrl.replaceFirst("\\blimitedTracking=.*?(&|$)", "limitedTracking=&");
            requestUrl = requestUrl.replaceFirst("\\bdevice_type=.*?(&|$)", "device_type=&");
            requestUrl = requestUrl.replaceFirst("\\bcarrier_name=.*?(&|$)", "carrier_name=&");
            requestUrl = requestUrl.replaceFirst("\\bdevice_model=.*?(&|$)", "device_model=&");
            requestUrl = requestUrl.replaceFirst("\\blanguage=.*?(&|$)", "language=&");
            requestUrl = requestUrl.replaceFirst("\\bip=.*?(&|$)", "ip=&");
            requestUrl = requestUrl.replaceFirst("\\bappName=.*?(&|$)", "appName=&");
            requestUrl = requestUrl.replaceFirst("\\bua=.*?(&|$)", "ua=&");
            requestUrl = requestUrl.replaceFirst("\\bapp_storeurl=.*?(&|$)", "app_storeurl=&");
        }
        // With a null response, only the tokens that do not need an AdResponse are filled.
        // Response-only tokens stay in the URL.
        requestUrl = replaceTrackingMacros(requestUrl, context, null);
        return requestUrl;
    }

    /**
     * Fills offer-specific tokens, then delegates to fillDeviceMacros. SEX and AGE are replaced
     * here first, so the offer's values take priority over the user details. When the offer lacks
     * a value the token is emptied, so the user details never reach it either.
     */
    public static String fillOfferMacros(Context context, String requestUrl, OfferInfo offerInfo) {
        requestUrl = requestUrl.replace(
            "[SDK_SEX]",
            ConfigValidator.hasValue(offerInfo.getSex()) ? urlEncode(offerInfo.getSex()) : ""
        );
        requestUrl = requestUrl.replace(
            "[SDK_AGE]",
            ConfigValidator.hasValue(offerInfo.getAge()) ? urlEncode(offerInfo.getAge()) : ""
        );
        requestUrl = requestUrl.replace(
            "[SDK_OFFER_ID]",
            ConfigValidator.hasValue(offerInfo.getOfferId()) ? urlEncode(offerInfo.getOfferId()) : ""
        );
        requestUrl = requestUrl.replace(
            "[SDK_REASON]",
            ConfigValidator.hasValue(offerInfo.getReason()) ? urlEncode(offerInfo.getReason()) : ""
        );
        requestUrl = requestUrl.replace(
            "[SDK_WATCH_TIME]",
            ConfigValidator.hasValue(offerInfo.getWatchTime()) ? urlEncode(offerInfo.getWatchTime()) : ""
        );
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Fills the offer URL and offer ID tokens, emptying each when the value is missing, then adds
     * the shared device tokens.
     */
    public static String fillUrlMacros(Context context, String requestUrl, String offerUrl, String offerId) {
        requestUrl = requestUrl.replace(
            "[SDK_URL]",
            ConfigValidator.hasValue(offerUrl) ? urlEncode(offerUrl) : ""
        );
        requestUrl = requestUrl.replace(
            "[SDK_OFFER_ID]",
            ConfigValidator.hasValue(offerId) ? urlEncode(offerId) : ""
        );
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Fills the STAT token, emptied when stat has no value, before the shared device tokens.
     */
    public static String fillStatMacro(Context context, String requestUrl, String stat) {
        requestUrl = requestUrl.replace(
            "[SDK_STAT]",
            ConfigValidator.hasValue(stat) ? urlEncode(stat) : ""
        );
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Fills the CATEGORIES token, emptied when categories has no value, before the shared device
     * tokens.
     */
    public static String fillCategoriesMacro(Context context, String requestUrl, String categories) {
        requestUrl = requestUrl.replace(
            "[SDK_CATEGORIES]",
            ConfigValidator.hasValue(categories) ? urlEncode(categories) : ""
        );
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Always empties the OS ID token and then fills the shared device tokens.
     */
    public static String clearOsIdMacro(
        Context context,
        String requestUrl
    ) {
        requestUrl = requestUrl.replace("[SDK_OS_ID]", "");
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Inserts the array's raw JSON text without passing it through urlEncode. The debug log shows
     * both the raw and the encoded forms side by side.
     */
    public static String fillEventCountMacro(Context context, String requestUrl, JSONArray array) {
        requestUrl = requestUrl.replace("[SDK_NETWORK_EVENT_COUNT]", array.toString());
        Logger.debug("Checking array data " + array.toString() + " after encoding " + urlEncode(array.toString()));
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Fills STAT and the session time, then the shared device tokens. The float is turned into
     * text by concatenation, so 12.5f becomes "12.5" and 3f becomes "3.0".
     */
    public static String fillSessionTimeMacro(
        Context context,
        String requestUrl,
        String stat,
        float sessionTime) {
        requestUrl = requestUrl.replace(
            "[SDK_STAT]",
            ConfigValidator.hasValue(stat) ? urlEncode(stat) : ""
        );
        requestUrl = requestUrl.replace("[SDK_SESSION_TIME]", urlEncode(sessionTime + ""));
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Fills the virtual currency and network ID tokens, then the shared device tokens.
     * Double.toString writes 5 as "5.0", so whole amounts always carry a decimal part.
     */
    public static String fillNetworkMacros(
        Context context,
        String requestUrl,
        NetworkInfo info) {
        requestUrl = requestUrl.replace(
            "[SDK_VC]",
            urlEncode(Double.toString(info.getVirtualCurrency()))
        );
        requestUrl = requestUrl.replace(
            "[SDK_NETWORK_ID]",
            urlEncode(info.getNetworkId())
        );
        return fillDeviceMacros(context, requestUrl);
    }

    /**
     * Trims, then encodes as UTF-8 form data, so "  a b " becomes "a+b". A null value makes trim
     * throw. The catch turns that, like any other encoding failure, into an empty string, so
     * callers never receive null.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value.trim(), "UTF-8");
        } catch (Exception e) {
            Logger.error("Could not add  to request with value ", e);
            return "";
        }
    }

    /**
     * Builds a complete query string of key=value pairs rather than filling a template. The hash
     * token is made from the supplied secret key, and consent blanks personal and device values.
     * Every key except sessionId is always present, some with empty values.
     */
    public static String buildRequestQuery(Context context, String appId, String appSecretKey) {
        boolean isGDPRRestricted = SdkCore.getInstance().getConsentInfo().isGDPRRestricted();
        // An invalid configuration returns an empty string before any device data is read or
        // hashed.
        if (!ConfigValidator.isConfigValid()) {
            Logger.warn("failed to prepare request string, invalid pokkt-config!");
            return "";
        }
        String timeStamp = Long.toString(DeviceInfo.getTimestamp());
        String uDID = DeviceInfo.getUdid(context);
        String md5Token = "";

        try {
            // Unlike fillDeviceMacros, this hash uses the appSecretKey argument in place of the
            // core security key. The concatenation order is the same.
            String hashKey = uDID + timeStamp + appSecretKey;
            md5Token = Md5Hash.hash(hashKey);
            Logger.debug("md5_token id " + md5Token);
        } catch (Exception exp) {
            Logger.printStackTrace(exp);
        }

        StringBuilder builder = new StringBuilder();
        // The first pair has no leading '&', so the result starts directly with "token=" and the
        // caller supplies any '?' before it.
        QueryEncoder.appendParam(builder, "token=", md5Token);
        QueryEncoder.appendParam(builder, "&timestamp=", timeStamp);
        QueryEncoder.appendParam(builder, "&udid=", uDID);
        QueryEncoder.appendParam(builder, "&appId=", appId);
        // Under restricted consent these keys are still written, with empty values, so the set of
        // keys does not depend on consent.
        QueryEncoder.appendParam(builder, "&os_version=", isGDPRRestricted ? "" : DeviceInfo.getOsVersion());
        QueryEncoder.appendParam(builder, "&app_version=", isGDPRRestricted ? "" : DeviceInfo.getAppVersion(context));
        // device_id, androidID and mac_address are always sent empty.
        QueryEncoder.appendParam(builder, "&device_id=", "");
        QueryEncoder.appendParam(builder, "&app_bundle_name=", isGDPRRestricted ? "" : DeviceInfo.getAppBundleName(context));
        QueryEncoder.appendParam(builder, "&sdk_version=", "8.0.0");
        QueryEncoder.appendParam(
            builder,
            "&advertisingID=",
            isGDPRRestricted ? "" : UserSettings.getInstance(context).getAdvertisingId()
        );
        QueryEncoder.appendParam(
            builder,
            "&limitedTracking=",
            isGDPRRestricted ? "" : Boolean.toString(UserSettings.getInstance(context).isLimitedTracking())
        );
        QueryEncoder.appendParam(builder, "&androidID=", "");
        QueryEncoder.appendParam(builder, "&mac_address=", "");
        QueryEncoder.appendParam(builder, "&device_type=", isGDPRRestricted ? "" : DeviceInfo.getDeviceType(context));
        QueryEncoder.appendParam(
            builder,
            "&mobile_no=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getMobileNumber()
        );
        QueryEncoder.appendParam(
            builder,
            "&email_address=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getEmailAddress()
        );
        QueryEncoder.appendParam(builder, "&connection_type=", isGDPRRestricted ? "" : DeviceInfo.getConnectionType(context));
        QueryEncoder.appendParam(
            builder,
            "&screen_density_x=",
            isGDPRRestricted ? "" : DeviceInfo.getScreenDensityX(context)
        );
        QueryEncoder.appendParam(
            builder,
            "&screen_density_y=",
            isGDPRRestricted ? "" : DeviceInfo.getScreenDensityY(context)
        );
        QueryEncoder.appendParam(builder, "&sheight=", isGDPRRestricted ? "" : DeviceInfo.getScreenHeight(context));
        QueryEncoder.appendParam(builder, "&swidth=", isGDPRRestricted ? "" : DeviceInfo.getScreenWidth(context));
        QueryEncoder.appendParam(builder, "&carrier_name=", isGDPRRestricted ? "" : DeviceInfo.getCarrierName(context));
        QueryEncoder.appendParam(
            builder,
            "&screen_density_category=",
            isGDPRRestricted ? "" : DeviceInfo.getScreenDensityCategory(context)
        );
        QueryEncoder.appendParam(builder, "&device_model=", isGDPRRestricted ? "" : DeviceInfo.getDeviceModel());
        QueryEncoder.appendParam(builder, "&language=", isGDPRRestricted ? "" : DeviceInfo.getLanguage());
        QueryEncoder.appendParam(
            builder,
            "&maturity_rating=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getMaturityRating()
        );
        QueryEncoder.appendParam(
            builder,
            "&opt_userid=",
            isGDPRRestricted ? "" : UserSettings.getInstance(context).getOptUserId()
        );
        QueryEncoder.appendParam(builder, "&name=", isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getName());
        QueryEncoder.appendParam(builder, "&age=", isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getAge());
        QueryEncoder.appendParam(builder, "&sex=", isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getSex());
        QueryEncoder.appendParam(
            builder,
            "&location=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getLocation()
        );
        QueryEncoder.appendParam(
            builder,
            "&marital_status=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getMaritalStatus()
        );
        QueryEncoder.appendParam(
            builder,
            "&birthday=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getBirthday()
        );
        QueryEncoder.appendParam(
            builder,
            "&facebook_id=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getFacebookId()
        );
        QueryEncoder.appendParam(
            builder,
            "&twitter_handle=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getTwitterHandle()
        );
        QueryEncoder.appendParam(
            builder,
            "&education=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getEducationInformation()
        );
        QueryEncoder.appendParam(
            builder,
            "&nationality=",
            isGDPRRestricted ? "" : SdkCore.getInstance().getUserDetails().getNationality()
        );
        // Same rule as in fillConfigMacros: the values stay empty when consent is restricted or no
        // location is available, and the address is resolved only from a known location.
        String latitude = "", longitude = "", address = "";
        if (!isGDPRRestricted) {
            Location location = DeviceInfo.getLocation(context);
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
                address = DeviceInfo.getAddress(context, location);
            }
        }
        QueryEncoder.appendParam(builder, "&lat=", latitude);
        QueryEncoder.appendParam(builder, "&long=", longitude);
        QueryEncoder.appendParam(builder, "&address=", address);

        // The session ID is added only when one exists. fillDeviceMacros instead always sends the
        // token, empty if needed.
        UUID sessionId = SessionIds.getSessionId();
        if (sessionId != null) {
            QueryEncoder.appendParam(builder, "&sessionId=", sessionId.toString());
        }
        // Consent flags are appended regardless of restriction, written as "true" or "false".
        QueryEncoder.appendParam(
            builder,
            "&gdpr_applicable=",
            SdkCore.getInstance().getConsentInfo().isGDPRApplicable() + ""
        );
        QueryEncoder.appendParam(
            builder,
            "&gdpr_consent=",
            SdkCore.getInstance().getConsentInfo().isGDPRConsentAvailable() + ""
        );
        return builder.toString();
    }

    /**
     * Fills industry tracking tokens without the SDK_ prefix. Each replacement is guarded by
     * contains(), so values such as location or user agent are computed only when their token is
     * present. Tokens that need ad data are filled only when response is non-null and are
     * otherwise left in place.
     */
    public static String replaceTrackingMacros(String requestUrl, Context context,
                                                AdResponse response) {
        boolean isGDPRRestricted = SdkCore.getInstance().getConsentInfo().isGDPRRestricted();
        if (requestUrl.contains("[BLOCKEDADCATEGORIES]")) {
            requestUrl = requestUrl.replace(
                "[BLOCKEDADCATEGORIES]",
                QueryEncoder.encode(UserSettings.getRemoteSettings(context).getBlockedAdCategories())
            );
        }
        // The transaction ID comes from the response, so with a null response this token is left
        // untouched.
        if (response != null && requestUrl.contains("[TRANSACTIONID]")) {
            requestUrl = requestUrl.replace(
                "[TRANSACTIONID]",
                QueryEncoder.encode(response.transactionId)
            );
        }
        // Uses an ISO-8601 local time with offset, such as "2000-01-01T10:00:00.000+05:30",
        // encoded.
        if (requestUrl.contains("[TIMESTAMP]")) {
            requestUrl = requestUrl.replace(
                "[TIMESTAMP]",
                QueryEncoder.encode(currentIsoTimestamp())
            );
        }
        // Width and height are joined with a comma, for example "1080,1920", before encoding.
        if (requestUrl.contains("[PLAYERSIZE]")) {
            requestUrl = requestUrl.replace(
                "[PLAYERSIZE]",
                QueryEncoder.encode(
                    DeviceInfo.getScreenWidth(context) + "," + DeviceInfo.getScreenHeight(context)
                )
            );
        }
        // Math.random() lies in [0, 1), so the value is 0 to 99999998 with no zero padding, and
        // its length can vary.
        if (requestUrl.contains("[CACHEBUSTING]")) {
            requestUrl = requestUrl.replace(
                "[CACHEBUSTING]",
                Long.toString((long) (Math.random() * 99999999))
            );
        }
        if (requestUrl.contains("[ADTYPE]")) {
            requestUrl = requestUrl.replace("[ADTYPE]", "Video");
        }
        // IFA is emptied under restricted consent. IFATYPE below is always "aaid" either way.
        if (requestUrl.contains("[IFA]")) {
            requestUrl = requestUrl.replace(
                "[IFA]",
                isGDPRRestricted ? "" : UserSettings.getInstance(context).getAdvertisingId()
            );
        }
        if (requestUrl.contains("[IFATYPE]")) {
            requestUrl = requestUrl.replace("[IFATYPE]", "aaid");
        }
        // This fixed player string is used only with no response. With a response the later block
        // fills CLIENTUA from response.clientUserAgent instead, so the two blocks never both
        // apply.
        if (response == null && requestUrl.contains("[CLIENTUA]")) {
            requestUrl = requestUrl.replace(
                "[CLIENTUA]",
                QueryEncoder.encode(
                    "PokktAndroidPlayer/8.0.0 PokktVastPlugin/8.0.0"
                )
            );
        }
        if (requestUrl.contains("[SERVERSIDE]")) {
            requestUrl = requestUrl.replace(
                "[SERVERSIDE]",
                "0"
            );
        }
        // Uses the JVM "http.agent" system property, the platform's default HTTP user agent.
        if (requestUrl.contains("[DEVICEUA]")) {
            requestUrl = requestUrl.replace(
                "[DEVICEUA]",
                QueryEncoder.encode(
                    System.getProperty("http.agent")
                )
            );
        }
        // Every token in this block reads a field of the response, so they are all skipped
        // together when it is null.
        if (response != null) {
            if (requestUrl.contains("[UNIVERSALADID]")) {
                // Registry and value are joined with one space, for example "reg val", before
                // encoding.
                requestUrl = requestUrl.replace(
                    "[UNIVERSALADID]",
                    QueryEncoder.encode(response.universalAdIdRegistry + " " + response.universalAdIdValue)
                );
            }
            if (requestUrl.contains("[SERVERUA]")) {
                requestUrl = requestUrl.replace(
                    "[SERVERUA]",
                    QueryEncoder.encode(
                        response.serverUserAgent
                    )
                );
            }
            if (requestUrl.contains("[DEVICEIP]")) {
                requestUrl = requestUrl.replace(
                    "[DEVICEIP]",
                    QueryEncoder.encode(
                        response.deviceIp
                    )
                );
            }
            if (requestUrl.contains("[ADSERVINGID]")) {
                requestUrl = requestUrl.replace(
                    "[ADSERVINGID]",
                    QueryEncoder.encode(
                        response.transactionId
                    )
                );
            }
            if (requestUrl.contains("[OMIDPARTNER]")) {
                requestUrl = requestUrl.replace(
                    "[OMIDPARTNER]",
                    QueryEncoder.encode(
                        response.omidPartner
                    )
                );
            }
            if (requestUrl.contains("[PLAYERCAPABILITIES]")) {
                requestUrl = requestUrl.replace(
                    "[PLAYERCAPABILITIES]",
                    QueryEncoder.encode(
                        response.playerCapabilities
                    )
                );
            }
            if (requestUrl.contains("[INVENTORYSTATE]")) {
                requestUrl = requestUrl.replace(
                    "[INVENTORYSTATE]",
                    QueryEncoder.encode(
                        response.inventoryState
                    )
                );
            }
            if (requestUrl.contains("[GDPRCONSENT]")) {
                requestUrl = requestUrl.replace(
                    "[GDPRCONSENT]",
                    QueryEncoder.encode(
                        response.gdprConsent
                    )
                );
            }
            if (requestUrl.contains("[VASTVERSIONS]")) {
                requestUrl = requestUrl.replace(
                    "[VASTVERSIONS]",
                    QueryEncoder.encode(
                        response.vastVersions
                    )
                );
            }
            if (requestUrl.contains("[APIFRAMEWORKS]")) {
                requestUrl = requestUrl.replace(
                    "[APIFRAMEWORKS]",
                    QueryEncoder.encode(
                        response.apiFrameworks
                    )
                );
            }
            if (requestUrl.contains("[VERIFICATIONVENDORS]")) {
                requestUrl = requestUrl.replace(
                    "[VERIFICATIONVENDORS]",
                    QueryEncoder.encode(
                        response.verificationVendors
                    )
                );
            }
            if (requestUrl.contains("[CLIENTUA]")) {
                requestUrl = requestUrl.replace(
                    "[CLIENTUA]",
                    QueryEncoder.encode(
                        response.clientUserAgent
                    )
                );
            }
            if (requestUrl.contains("[EXTENSIONS]")) {
                requestUrl = requestUrl.replace(
                    "[EXTENSIONS]",
                    QueryEncoder.encode(
                        response.extensions
                    )
                );
            }
            if (requestUrl.contains("[MEDIAMIME]")) {
                requestUrl = requestUrl.replace(
                    "[MEDIAMIME]",
                    QueryEncoder.encode(
                        response.mediaMime
                    )
                );
            }
            if (requestUrl.contains("[CLICKTYPE]")) {
                requestUrl = requestUrl.replace(
                    "[CLICKTYPE]",
                    QueryEncoder.encode(
                        response.clickType
                    )
                );
            }
            // COPPA is collected before the token check, but the list is used only if
            // [REGULATIONS] is present.
            StringBuilder regulations = new StringBuilder();
            if (response.coppaApplicable) {
                regulations.append("COPPA");
            }
            // GDPR is added only when it applies. With COPPA and GDPR both true the value is
            // "COPPA,GDPR", with only GDPR it is "GDPR", and with neither it is empty.
            if (requestUrl.contains("[REGULATIONS]")) {
                if (SdkCore.getInstance().getConsentInfo().isGDPRApplicable()) {
                    if (regulations.length() > 0) {
                        regulations.append(",");
                    }
                    regulations.append("GDPR");
                }
                requestUrl = requestUrl.replace(
                    "[REGULATIONS]", QueryEncoder.encode(regulations.toString()));
            }
        }
        // This block is skipped entirely under restricted consent, so it never replaces the token
        // then.
        if (requestUrl.contains("[LATLONG]") && !isGDPRRestricted) {
            String latitude = "";
            String longitude = "";
            Location location = DeviceInfo.getLocation(context);
            if (location != null) {
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
            StringBuilder latlng = new StringBuilder();
            latlng.append(latitude);

            // A comma is added only after a non-empty latitude. With a fix the value is like
            // "12.5,77.1", and with no location it is empty.
            if (latlng.length() > 0) {
                latlng.append(",");
            }
            latlng.append(longitude);
            requestUrl = requestUrl.replace(
                "[LATLONG]", QueryEncoder.encode(latlng.toString()));
        }
        if (requestUrl.contains("[APPBUNDLE]")) {
            requestUrl = requestUrl.replace(
                "[APPBUNDLE]",
                QueryEncoder.encode(
                    DeviceInfo.getAppBundleName(context)
                )
            );
        }
        // Restricted consent blanks this token. Otherwise it is "true" or "false".
        if (requestUrl.contains("[LIMITADTRACKING]")) {
            requestUrl = requestUrl.replace(
                "[LIMITADTRACKING]",
                isGDPRRestricted ? "" :
                Boolean.toString(UserSettings.getInstance(context).isLimitedTracking())
            );
        }
        return requestUrl;
    }

    /**
     * Formats milliseconds as HH:MM:SS.mmm by taking each larger unit out in turn. For example,
     * 3723004 ms gives 1 hour, 62−60=2 minutes, 3723−3720=3 seconds and 3723004−3723000=4 ms, that
     * is "01:02:03.004". Hours of 100 or more print as more than two digits.
     */
    public static String formatDuration(long durationMs) {
        // Zero and negative durations skip formatting and return an empty string, as does any
        // formatting failure.
        if (durationMs > 0) {
            try {
                return String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d",
                    TimeUnit.MILLISECONDS.toHours(durationMs),
                    TimeUnit.MILLISECONDS.toMinutes(durationMs) -
                        TimeUnit.HOURS.toMinutes(
                            TimeUnit.MILLISECONDS.toHours(durationMs)
                        ),
                    TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                        TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(durationMs)
                        ),
                    TimeUnit.MILLISECONDS.toMillis(durationMs) -
                        TimeUnit.SECONDS.toMillis(
                            TimeUnit.MILLISECONDS.toSeconds(durationMs)
                        )
                );
            } catch (Throwable e) {
                Logger.printStackTrace(e);
            }
        }
        return "";
    }

    /**
     * Returns the current local time as an ISO-8601 string with milliseconds and a zone offset. It
     * tries a colon-separated offset first, falls back to a compact offset, and returns empty if
     * both fail.
     */
    public static String currentIsoTimestamp() {
        try {
            // The XXX pattern writes the offset with a colon, such as "+05:30". The zone is the
            // device default.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(new Date());
        } catch (Throwable t) {
            Logger.error("Could not replace time in proper format");
            try {
                // The fallback Z pattern writes the offset without a colon, such as "+0530". It is
                // used only when the first pattern throws.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getDefault());
                return sdf.format(new Date());
            } catch (Throwable th) {
                Logger.error("Could not replace time in proper format");
            }
        }
        // Reached only when both formats failed, so the caller gets an empty string rather than an
        // exception.
        return "";
    }
}
