/*
 * A process-wide singleton holding the publisher's credentials, the consent and user-detail
 * objects, and optional extra parameters that the request builders read. The consent and
 * user-detail objects are created once and never replaced, so callers change them through their
 * own setters. The plain fields stay null until set.
 */
package sdk.internal.core;

import org.json.JSONObject;

import java.util.Map;

import sdk.internal.core.data.UserDetails;

/**
 * The SDK's one core: the publisher's app id and security key, its consent state, its user's
 * details and its extra request parameters.
 */
public class SdkCore {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final SdkCore INSTANCE = new SdkCore();

    private final ConsentInfo consentInfo = new ConsentInfo();
    private final UserDetails userDetails = new UserDetails();
    private String appId;
    private String securityKey;
    private Map<String, String> publisherParams;

    private SdkCore() {
    }

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    public ConsentInfo getConsentInfo() {
        return consentInfo;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public void setPublisherParams(Map<String, String> publisherParams) {
        this.publisherParams = publisherParams;
    }

    /** The publisher's extra parameters as JSON object text, "" when there are none. */
    public String getEncodedPublisherParams() {
        if (publisherParams == null || publisherParams.isEmpty()) {
            return "";
        }
        // JSONObject builds JSON text from the map, for example {"tier":"gold"} for one entry; a
        // null or empty map gives "" instead of "{}".
        return new JSONObject(publisherParams).toString();
    }
}
