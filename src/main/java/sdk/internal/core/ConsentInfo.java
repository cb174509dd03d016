/*
 * Holds two independent GDPR flags, both false until set, and derives from them whether requests
 * must be restricted.
 */
package sdk.internal.core;

/**
 * The user's GDPR state. Requests are restricted when GDPR applies and no consent was given.
 */
public class ConsentInfo {
    private boolean gdprApplicable;
    private boolean gdprConsentAvailable;

    public boolean isGDPRApplicable() {
        return gdprApplicable;
    }

    public void setGDPRApplicable(boolean gdprApplicable) {
        this.gdprApplicable = gdprApplicable;
    }

    public boolean isGDPRConsentAvailable() {
        return gdprConsentAvailable;
    }

    public void setGDPRConsentAvailable(boolean gdprConsentAvailable) {
        this.gdprConsentAvailable = gdprConsentAvailable;
    }

    /**
     * True only when GDPR applies and there is no consent: (true, false) restricts, while (false,
     * false) and (true, true) do not.
     */
    public boolean isGDPRRestricted() {
        return gdprApplicable && !gdprConsentAvailable;
    }
}
