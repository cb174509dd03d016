/*
 * Robolectric tests that pin the exact output of RequestMacros's placeholder fillers, base query
 * builder and tracking-URL filler on a fixed emulated device. setUp resets the shared SdkCore
 * singleton before each test, because its state would otherwise carry over from earlier tests.
 * Helpers set consent, the active network, a location and a declared ad activity. Where values
 * change per run, such as the timestamp, udid and token, they are read back from the output and
 * checked by recomputing them.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pokkt.sdk.AdConfig;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import sdk.internal.ads.AdResponse;
import sdk.internal.core.SdkCore;
import sdk.internal.core.data.NetworkInfo;
import sdk.internal.core.data.OfferInfo;
import sdk.internal.core.data.UserDetails;
import sdk.internal.core.data.UserSettings;
import sdk.internal.core.session.SessionIds;

/**
 * The qualifiers fix a 360x640dp xhdpi screen, that is 720x1280 pixels at 320 dpi, and the shadow
 * swaps in a geocoder with one fixed two-line address; these values recur in the expected strings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RequestMacrosTest.GeocoderWithAddress.class)
public class RequestMacrosTest {
    /**
     * An activity name in AdConfig's package that the placement-type tests declare; without it,
     * the expected type is 0.
     */
    private static final String AD_ACTIVITY = AdConfig.class.getPackage().getName() + ".PokktAdActivity";

    /** A geocoder that knows one address, as the device's geocoding service would give it. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Springfield");
            return Collections.singletonList(address);
        }
    }

    private Application app;
    private SdkCore core;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        core = SdkCore.getInstance();
        core.setAppId("app-1");
        core.setSecurityKey("key-1");
        // Publisher params are cleared because the shared core keeps any map set by an earlier
        // test.
        core.setPublisherParams(null);
        setConsent(false, false);
        UserDetails user = core.getUserDetails();
        user.setName("Ann Lee");
        user.setAge("30");
        user.setSex("F");
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    private void setConsent(boolean applicable, boolean given) {
        core.getConsentInfo().setGDPRApplicable(applicable);
        core.getConsentInfo().setGDPRConsentAvailable(given);
    }

    private void setNetwork(int type, String typeName) {
        // Builds a connected NetworkInfo of the given type. The type name is set through mTypeName
        // by reflection because the factory takes no name, and DeviceInfo gives "" when the name
        // is null.
        android.net.NetworkInfo network = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, true);
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private void setLocation() {
        // Grants fine location so that getLocation passes its permission check, then stores a GPS
        // fix at 12.9, 77.6 as the only last-known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.9);
        location.setLongitude(77.6);
        location.setTime(1000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Every config shares the screen id "home screen", whose space is expected as "+", and type 2;
     * only size and full screen vary.
     */
    private static AdConfig config(int width, int height, boolean fullScreen) {
        AdConfig config = new AdConfig();
        config.screenId = "home screen";
        config.sWidth = width;
        config.sHeight = height;
        config.igaType = 2;
        config.isFullScreen = fullScreen;
        return config;
    }

    /**
     * addOrUpdateActivity lets a test redeclare the same activity with a new orientation, which
     * the orientation test does three times.
     */
    private void declareAdActivity(int screenOrientation) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = AD_ACTIVITY;
        info.screenOrientation = screenOrientation;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    private static String param(String url, String name) {
        // Gives the raw, still-encoded value of the first pair whose key is exactly name, or null.
        // Splitting on "&" is enough because the values are URL-encoded.
        for (String pair : url.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String md5(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        // BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits to match
        // Md5Hash's per-byte output.
        return String.format("%032x", new BigInteger(1, digest));
    }

    // fillConfigMacros

    @Test
    public void fillConfigMacros_fillsConfigAndDeviceValues() {
        // Auto-rotate on gives a=1, and battery level 3 of scale 4 gives b=75 through 300 / 4.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        setLocation();

        // Width 0 means unset, so w falls back to the device's 720 while h keeps the configured
        // 480.
        String url = RequestMacros.fillConfigMacros(app,
            "s=[SDK_SCREEN_ID]&w=[SDK_SCREEN_WIDTH]&h=[SDK_SCREEN_HEIGHT]&i=[SDK_INCENT]&p=[SDK_PRE_ROLL]"
                + "&g=[SDK_IGA_TYPE]&lat=[SDK_LAT]&lon=[SDK_LON]&ad=[SDK_ADDRESS]&a=[SDK_ARS]"
                + "&b=[SDK_BATTERY_LEVEL]&v=[SDK_VIDEO_PLACEMENT_TYPE]&o=[SDK_360_SUPPORTED]&n=[SDK_NAME]",
            config(0, 480, false));

        // This config is not full screen, so "&ecs=1" is expected on the end; "&server_https=true"
        // is appended in every case, and SDK_INCENT has no value here.
        assertEquals("s=home+screen&w=720&h=480&i=&p=1&g=2&lat=12.9&lon=77.6&ad=1+Main+St%2C+Springfield"
            + "&a=1&b=75&v=4&o=true&n=Ann+Lee&ecs=1&server_https=true", url);
    }

    @Test
    public void fillConfigMacros_zeroHeightFallsBackAndFullScreenSendsNoEcs() {
        // A zero height falls back to the device's 1280 while the width of 300 is kept.
        String url = RequestMacros.fillConfigMacros(app, "w=[SDK_SCREEN_WIDTH]&h=[SDK_SCREEN_HEIGHT]",
            config(300, 0, true));

        assertEquals("w=300&h=1280&server_https=true", url);
    }

    @Test
    public void fillConfigMacros_restrictedBlanksScreenAndLocation() {
        setLocation();
        setConsent(true, false);

        String url = RequestMacros.fillConfigMacros(app,
            "w=[SDK_SCREEN_WIDTH]&h=[SDK_SCREEN_HEIGHT]&lat=[SDK_LAT]&ad=[SDK_ADDRESS]&s=[SDK_SCREEN_ID]",
            config(300, 200, true));

        // Under restriction, the screen size, location and address become empty, but the screen id
        // comes from the config and is still sent.
        assertEquals("w=&h=&lat=&ad=&s=home+screen&server_https=true", url);
    }

    // getVideoPlacementType

    @Test
    public void getVideoPlacementType_followsScreenAndAdActivity() {
        // With a portrait-locked ad activity, only full screen decides the type: 4 without it, 6
        // with it.
        declareAdActivity(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        assertEquals(4, RequestMacros.getVideoPlacementType(app, config(0, 0, false)));
        assertEquals(6, RequestMacros.getVideoPlacementType(app, config(0, 0, true)));
    }

    @Test
    public void getVideoPlacementType_orientationRules() {
        AdConfig fullScreen = config(0, 0, true);
        assertEquals("no ad activity", 0, RequestMacros.getVideoPlacementType(app, fullScreen));

        // A landscape-locked ad activity gives 0 even for a full-screen ad.
        declareAdActivity(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(0, RequestMacros.getVideoPlacementType(app, fullScreen));

        // USER orientation follows the current configuration, so switching the qualifier flips the
        // type between 6 for portrait and 0 for landscape.
        declareAdActivity(ActivityInfo.SCREEN_ORIENTATION_USER);
        // The "+" prefix adds to the class-level qualifiers instead of replacing them, so the
        // screen size and density stay.
        RuntimeEnvironment.setQualifiers("+port");
        assertEquals(6, RequestMacros.getVideoPlacementType(app, fullScreen));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(0, RequestMacros.getVideoPlacementType(app, fullScreen));

        declareAdActivity(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A ContextWrapper around the app is neither an Activity nor an Application, and the test
        // expects 0 for it even with a portrait activity declared.
        assertEquals("neither Activity nor Application", 0,
            RequestMacros.getVideoPlacementType(new ContextWrapper(app), fullScreen));
    }

    // fillDeviceMacros

    @Test
    public void fillDeviceMacros_fillsSharedValuesAndToken() throws Exception {
        // The space checks that the opt-user id is URL-encoded, as "user+9".
        UserSettings.getInstance(app).setOptUserId("user 9");
        core.setPublisherParams(Collections.singletonMap("tier", "gold"));
        File offers = new File(app.getCacheDir(), "offers");
        // mkdirs also creates the offers folder that createNewFile needs; folder b2 and file a1
        // are both listed, sorted to a1,b2 and encoded as a1%2Cb2.
        assertTrue(new File(offers, "b2").mkdirs() && new File(offers, "a1").createNewFile());

        String url = RequestMacros.fillDeviceMacros(app,
            "t=[SDK_TIMESTAMP]&u=[SDK_UD_ID]&k=[SDK_TOKEN]&a=[SDK_APP_ID]&r=[SDK_RESOLUTION]"
                + "&c=[SDK_CONNECTION_TYPE]&o=[SDK_CACHED_OFFER_IDS]&id=[SDK_ANDROID_ID]&pg=[SDK_PAGE]"
                + "&ou=[SDK_OPT_USER_ID]&dc=[SDK_SCREEN_DENSITY_CATEGORY]&pp=[SDK_ENCODED_PUB_PARAMS]"
                + "&ga=[SDK_GDPR_APPLICABLE]&tx=[TRANSACTIONID]");

        // The timestamp and udid change per run, so they are read back from the URL and the token
        // is rebuilt from them: the MD5 of udid, then timestamp, then the core's security key.
        String timestamp = param(url, "t");
        String udid = param(url, "u");
        assertEquals(md5(udid + timestamp + "key-1"), param(url, "k"));
        // The udid sent must be the persisted one, so a later getUdid call gives the same value.
        assertEquals(udid, DeviceInfo.getUdid(app));
        // Resolution is 1 on Wi-Fi, [TRANSACTIONID] is left for the tracking filler, and the
        // publisher params arrive as URL-encoded JSON.
        assertEquals("t=" + timestamp + "&u=" + udid + "&k=" + param(url, "k") + "&a=app-1&r=1&c=Wifi"
            + "&o=a1%2Cb2&id=&pg=1&ou=user+9&dc=xhdpi&pp=%7B%22tier%22%3A%22gold%22%7D&ga=false"
            + "&tx=[TRANSACTIONID]", url);
    }

    @Test
    public void fillDeviceMacros_otherNetworksGiveResolutionZero() {
        // Any network other than Wi-Fi gives resolution 0 and passes its type name through
        // unchanged.
        setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");

        assertEquals("r=0&c=MOBILE",
            RequestMacros.fillDeviceMacros(app, "r=[SDK_RESOLUTION]&c=[SDK_CONNECTION_TYPE]"));
    }

    @Test
    public void fillDeviceMacros_restrictedBlanksDeviceAndUserValues() {
        setLocation();
        setConsent(true, false);

        // The plain os_version, app_version and ip pairs carry literal values, which shows that
        // restriction blanks these parameters themselves, not just placeholders.
        String url = RequestMacros.fillDeviceMacros(app,
            "os_version=15&app_version=2.0&ip=1.2.3.4&n=[SDK_NAME]&r=[SDK_RESOLUTION]&a=[SDK_APP_ID]"
                + "&ga=[SDK_GDPR_APPLICABLE]&gc=[SDK_GDPR_CONSENT]&ll=[LATLONG]&lt=[LIMITADTRACKING]");

        // The app id and the GDPR flags stay, [LATLONG] is left untouched by this filler, and
        // [LIMITADTRACKING] is blanked.
        assertEquals("os_version=&app_version=&ip=&n=&r=&a=app-1&ga=true&gc=false&ll=[LATLONG]&lt=", url);
    }

    /** The only test that starts a session: the session id outlives a test. */
    @Test
    public void sessionId_emptyBeforeASessionAndSentAfter() {
        // Before any session, the placeholder fills empty and the query leaves out the sessionId
        // parameter entirely.
        assertEquals("s=", RequestMacros.fillDeviceMacros(app, "s=[SDK_SESSION_ID]"));
        assertFalse(RequestMacros.buildRequestQuery(app, "app-1", "secret").contains("sessionId"));

        SessionIds.startSession();
        UUID session = SessionIds.getSessionId();

        assertEquals("s=" + session, RequestMacros.fillDeviceMacros(app, "s=[SDK_SESSION_ID]"));
        // The "&" on both sides checks that the id is a whole parameter in the middle of the
        // query.
        assertTrue(RequestMacros.buildRequestQuery(app, "app-1", "secret").contains("&sessionId=" + session + "&"));
    }

    // the other fillX jobs

    @Test
    public void fillOfferMacros_offerValuesWinOverUserDetails() {
        // The offer's sex M replaces the user's F, and its null age gives an empty value rather
        // than the user's 30; the name still comes from the user details.
        String url = RequestMacros.fillOfferMacros(app,
            "o=[SDK_OFFER_ID]&r=[SDK_REASON]&w=[SDK_WATCH_TIME]&s=[SDK_SEX]&a=[SDK_AGE]&n=[SDK_NAME]",
            new OfferInfo("offer 7", "complete", "30", "M", null));

        assertEquals("o=offer+7&r=complete&w=30&s=M&a=&n=Ann+Lee", url);
    }

    @Test
    public void fillUrlMacros_fillsUrlAndOfferId() {
        // The URL is encoded whole, so its ":", "/", "?" and "=" are escaped, and a null offer
        // leaves the offer id empty.
        assertEquals("u=https%3A%2F%2Fx.test%2Fa%3Fb%3D1&o=&a=app-1", RequestMacros.fillUrlMacros(app,
            "u=[SDK_URL]&o=[SDK_OFFER_ID]&a=[SDK_APP_ID]", "https://x.test/a?b=1", null));
    }

    @Test
    public void fillStatMacro_fillsStat() {
        assertEquals("s=view+ok&p=1", RequestMacros.fillStatMacro(app, "s=[SDK_STAT]&p=[SDK_PAGE]", "view ok"));
    }

    @Test
    public void fillCategoriesMacro_fillsCategories() {
        // The MAC-address placeholder is expected empty here.
        assertEquals("c=games%2Cnews&m=",
            RequestMacros.fillCategoriesMacro(app, "c=[SDK_CATEGORIES]&m=[SDK_MAC_ADDRESS]", "games,news"));
    }

    @Test
    public void clearOsIdMacro_clearsOsId() {
        assertEquals("o=&a=app-1", RequestMacros.clearOsIdMacro(app, "o=[SDK_OS_ID]&a=[SDK_APP_ID]"));
    }

    @Test
    public void fillEventCountMacro_insertsArrayAsIs() throws Exception {
        // The event array's JSON text goes in as it is, without URL encoding, so its brackets,
        // braces and quotes stay raw.
        assertEquals("e=[{\"click\":2}]&a=app-1", RequestMacros.fillEventCountMacro(app,
            "e=[SDK_NETWORK_EVENT_COUNT]&a=[SDK_APP_ID]", new JSONArray("[{\"click\":2}]")));
    }

    @Test
    public void fillSessionTimeMacro_fillsStatAndTime() {
        // The float 12.5 appears as Java's default float text.
        assertEquals("s=end&t=12.5", RequestMacros.fillSessionTimeMacro(app,
            "s=[SDK_STAT]&t=[SDK_SESSION_TIME]", "end", 12.5f));
    }

    @Test
    public void fillNetworkMacros_fillsCurrencyAndNetwork() {
        // The double 10 appears as "10.0", and the space in the network id as "+".
        assertEquals("vc=10.0&n=net+1", RequestMacros.fillNetworkMacros(app,
            "vc=[SDK_VC]&n=[SDK_NETWORK_ID]", new NetworkInfo("net 1", 10)));
    }

    @Test
    public void urlEncode_trimsEncodesAndTurnsNullIntoEmpty() {
        // Outer spaces are trimmed before encoding, inner spaces become "+", and é becomes its two
        // UTF-8 bytes, %C3%A9.
        assertEquals("a+b%26c%3D%C3%A9", RequestMacros.urlEncode(" a b&c=é "));
        assertEquals("", RequestMacros.urlEncode(null));
    }

    // buildRequestQuery

    @Test
    public void buildRequestQuery_buildsTheBaseQuery() throws Exception {
        setLocation();
        // Sets the version name on the package info that the package manager returns, so
        // app_version reads "2.1".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Tel One");
        UserSettings settings = UserSettings.getInstance(app);
        settings.setAdvertisingId("ad-id");
        settings.setLimitedTracking(true);

        // The secret argument, not the core's security key, goes into the token, and the appId
        // argument replaces the core's app-1.
        String query = RequestMacros.buildRequestQuery(app, "app-2", "secret");

        String timestamp = param(query, "timestamp");
        String udid = DeviceInfo.getUdid(app);
        // The expected string fixes the parameter order; unset user details and ids give empty
        // values, and limited tracking is sent as "true".
        assertEquals("token=" + md5(udid + timestamp + "secret") + "&timestamp=" + timestamp + "&udid=" + udid
            + "&appId=app-2&os_version=15&app_version=2.1&device_id=&app_bundle_name=" + app.getPackageName()
            + "&sdk_version=8.0.0&advertisingID=ad-id&limitedTracking=true&androidID=&mac_address="
            + "&device_type=phone&mobile_no=&email_address=&connection_type=Wifi&screen_density_x=320.0"
            + "&screen_density_y=320.0&sheight=1280&swidth=720&carrier_name=Tel+One&screen_density_category=xhdpi"
            + "&device_model=robolectric&language=en&maturity_rating=&opt_userid=&name=Ann+Lee&age=30&sex=F"
            + "&location=&marital_status=&birthday=&facebook_id=&twitter_handle=&education=&nationality="
            + "&lat=12.9&long=77.6&address=1+Main+St%2C+Springfield&gdpr_applicable=false&gdpr_consent=false",
            query);
    }

    @Test
    public void buildRequestQuery_restrictedBlanksDeviceAndUserValues() {
        setConsent(true, false);

        String query = RequestMacros.buildRequestQuery(app, "app-2", "secret");

        // Under restriction, even the app details and advertising settings are blanked, while
        // appId and sdk_version stay.
        assertTrue(query, query.contains("&appId=app-2&os_version=&app_version=&device_id=&app_bundle_name=&sdk_version=8.0.0"
            + "&advertisingID=&limitedTracking=&"));
        assertTrue(query, query.contains("&name=&age=&sex=&"));
        // The GDPR flags are still sent last, reporting the restricted state itself.
        assertTrue(query, query.endsWith("&lat=&long=&address=&gdpr_applicable=true&gdpr_consent=false"));
    }

    @Test
    public void buildRequestQuery_invalidConfigGivesEmpty() {
        // A whitespace-only key counts as missing, and so does a null app id; either way, the
        // whole query is "".
        core.setSecurityKey(" ");
        assertEquals("", RequestMacros.buildRequestQuery(app, "app-2", "secret"));
        // The key is restored so that the second check fails on the app id alone.
        core.setSecurityKey("key-1");
        core.setAppId(null);
        assertEquals("", RequestMacros.buildRequestQuery(app, "app-2", "secret"));
    }

    // replaceTrackingMacros

    @Test
    public void replaceTrackingMacros_withoutResponse() {
        UserSettings.getInstance(app).setAdvertisingId("ad-id");
        UserSettings.getRemoteSettings(app).setBlockedAdCategories("IAB1,IAB2");

        // A null response leaves [TRANSACTIONID] and [REGULATIONS] untouched while every device
        // placeholder is filled.
        String url = RequestMacros.replaceTrackingMacros(
            "b=[BLOCKEDADCATEGORIES]&p=[PLAYERSIZE]&t=[ADTYPE]&i=[IFA]&it=[IFATYPE]&cu=[CLIENTUA]&s=[SERVERSIDE]"
                + "&du=[DEVICEUA]&ab=[APPBUNDLE]&l=[LIMITADTRACKING]&ll=[LATLONG]&tx=[TRANSACTIONID]&r=[REGULATIONS]"
                + "&cb=[CACHEBUSTING]",
            app, null);

        // matches is used because parts vary: the client agent is a player token and a plugin
        // token, each at 8.0.0, and cache busting is one to eight digits. The player size is the
        // device's 720,1280.
        assertTrue(url, url.matches("b=IAB1%2CIAB2&p=720%2C1280&t=Video&i=ad-id&it=aaid"
            + "&cu=\\w+Player%2F8.0.0\\+\\w+VastPlugin%2F8.0.0&s=0&du=&ab=" + app.getPackageName()
            + "&l=false&ll=&tx=\\[TRANSACTIONID]&r=\\[REGULATIONS]&cb=\\d{1,8}"));
        setConsent(true, false);
        // Restriction blanks the advertising id as well.
        assertEquals("i=", RequestMacros.replaceTrackingMacros("i=[IFA]", app, null));
    }

    @Test
    public void replaceTrackingMacros_withResponse() {
        setLocation();
        AdResponse response = new AdResponse();
        response.transactionId = "tx 1";
        response.universalAdIdRegistry = "ad-id.org";
        response.universalAdIdValue = "CNPA0484000H";
        response.clientUserAgent = "Player/2";
        response.deviceIp = "203.0.113.5";
        response.mediaMime = "video/mp4";
        response.coppaApplicable = true;
        // Consent is given, so nothing is restricted, while GDPR still applies.
        setConsent(true, true);

        String url = RequestMacros.replaceTrackingMacros(
            "tx=[TRANSACTIONID]&as=[ADSERVINGID]&ua=[UNIVERSALADID]&cu=[CLIENTUA]&ip=[DEVICEIP]&m=[MEDIAMIME]"
                + "&su=[SERVERUA]&r=[REGULATIONS]&ll=[LATLONG]",
            app, response);

        // The ad serving id repeats the transaction id, the universal ad id joins registry and
        // value with a space, and the unset server agent gives "". COPPA plus applicable GDPR give
        // "COPPA,GDPR", and LATLONG joins latitude and longitude with a comma.
        assertEquals("tx=tx+1&as=tx+1&ua=ad-id.org+CNPA0484000H&cu=Player%2F2&ip=203.0.113.5&m=video%2Fmp4"
            + "&su=&r=COPPA%2CGDPR&ll=12.9%2C77.6", url);
    }

    @Test
    public void replaceTrackingMacros_regulationsFollowCoppaAndGdpr() {
        AdResponse response = new AdResponse();
        // A response with neither COPPA nor GDPR gives an empty value, while GDPR alone gives
        // "GDPR" even without consent.
        assertEquals("r=", RequestMacros.replaceTrackingMacros("r=[REGULATIONS]", app, response));
        core.getConsentInfo().setGDPRApplicable(true);
        assertEquals("r=GDPR", RequestMacros.replaceTrackingMacros("r=[REGULATIONS]", app, response));
    }

    // formatDuration and currentIsoTimestamp

    @Test
    public void formatDuration_formatsHoursMinutesSecondsMillis() {
        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms; 90000000 ms is 25 h, so hours do not wrap at 24;
        // 0 gives "".
        assertEquals("01:02:03.004", RequestMacros.formatDuration(3723004));
        assertEquals("25:00:00.000", RequestMacros.formatDuration(90000000));
        assertEquals("", RequestMacros.formatDuration(0));
    }

    @Test
    public void currentIsoTimestamp_givesLocalTimeWithOffset() {
        TimeZone original = TimeZone.getDefault();
        // A fixed +05:30 zone makes the offset part of the pattern checkable, and the finally
        // restores the default so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            String timestamp = RequestMacros.currentIsoTimestamp();
            assertTrue(timestamp, timestamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\+05:30"));
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
