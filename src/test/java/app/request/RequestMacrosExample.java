/*
 * Demonstrates the request helpers end to end. It fills the SdkCore singleton with credentials,
 * consent and user details, starts a session, and then prints a config-filled request URL, a
 * tracking URL filled from an ad response and a base request query. It asserts nothing; the output
 * is meant to be read.
 */
package app.request;

import android.content.Context;

import com.pokkt.sdk.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdk.internal.ads.AdResponse;
import sdk.internal.core.SdkCore;
import sdk.internal.core.session.SessionIds;

/**
 * A short run of RequestMacros as an app uses it: `mvn -B -q test -Dtest=RequestMacrosExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestMacrosExample {

    @Test
    public void run() {
        // Sends Robolectric's captured android.util.Log output, Logger's included, to standard
        // output next to the printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        SdkCore core = SdkCore.getInstance();
        core.setAppId("demo-app");
        core.setSecurityKey("demo-key");
        // Consent is both applicable and given, so nothing is restricted and the device and user
        // values appear unblanked.
        core.getConsentInfo().setGDPRApplicable(true);
        core.getConsentInfo().setGDPRConsentAvailable(true);
        core.getUserDetails().setName("Ann Lee");
        core.getUserDetails().setAge("30");
        // Without this, the session placeholder would fill empty and the query would leave out the
        // session id.
        SessionIds.startSession();

        AdConfig config = new AdConfig();
        config.screenId = "home";
        config.isFullScreen = true;
        System.out.println("fillConfigMacros: " + RequestMacros.fillConfigMacros(context,
            "https://ads.example/v1?app=[SDK_APP_ID]&screen=[SDK_SCREEN_ID]&w=[SDK_SCREEN_WIDTH]"
                + "&h=[SDK_SCREEN_HEIGHT]&name=[SDK_NAME]&age=[SDK_AGE]&session=[SDK_SESSION_ID]"
                + "&token=[SDK_TOKEN]&tx=[TRANSACTIONID]", config));

        AdResponse response = new AdResponse();
        response.transactionId = "tx-42";
        response.clientUserAgent = "DemoPlayer/1.0";
        System.out.println("replaceTrackingMacros: " + RequestMacros.replaceTrackingMacros(
            "https://track.example/e?tx=[TRANSACTIONID]&ua=[CLIENTUA]&type=[ADTYPE]&gdpr=[REGULATIONS]",
            context, response));

        // The secret passed here, not the core's security key, goes into this query's token.
        System.out.println("buildRequestQuery: " + RequestMacros.buildRequestQuery(context, "demo-app", "demo-secret"));
    }
}
