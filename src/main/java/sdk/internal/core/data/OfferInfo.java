/*
 * An immutable set of values for one offer, fixed at construction. The tests expect these values
 * to override the user's details: an offer's sex fills the sex placeholder, and a null age fills
 * it with "" instead of falling back to the user's age.
 */
package sdk.internal.core.data;

/**
 * An offer that a request is about. Any value may be null when the offer does not give it.
 */
public class OfferInfo {
    private final String offerId;
    private final String reason;
    private final String watchTime;
    private final String sex;
    private final String age;

    public OfferInfo(String offerId, String reason, String watchTime, String sex, String age) {
        this.offerId = offerId;
        this.reason = reason;
        this.watchTime = watchTime;
        this.sex = sex;
        this.age = age;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getReason() {
        return reason;
    }

    public String getWatchTime() {
        return watchTime;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }
}
