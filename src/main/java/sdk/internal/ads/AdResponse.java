/*
 * A plain holder for values taken from an ad server's response. Every field is public, so the
 * strings stay null until set and coppaApplicable starts false. The tests expect a null field to
 * fill its placeholder with "".
 */
package sdk.internal.ads;

/**
 * Values taken from an ad server's response that fill the tracking placeholders.
 */
public class AdResponse {
    public String transactionId;
    public String universalAdIdRegistry;
    public String universalAdIdValue;
    public String serverUserAgent;
    public String deviceIp;
    public String omidPartner;
    public String playerCapabilities;
    public String inventoryState;
    public String gdprConsent;
    public String vastVersions;
    public String apiFrameworks;
    public String verificationVendors;
    public String clientUserAgent;
    public String extensions;
    public String mediaMime;
    public String clickType;
    public boolean coppaApplicable;
}
