/*
 * A mutable in-memory profile of the app's user, held by the SdkCore singleton and read whenever
 * requests are built. Every field is free-form text with no checking; the tests set values such as
 * "30" for age and "F" for sex. Nothing is persisted, so values last only for the process. Because
 * SdkCore hands out one shared instance, a change here affects every later request.
 */
package sdk.internal.core.data;

/**
 * What the publisher tells about its user. A value that was never set is null.
 */
public class UserDetails {
    /**
     * The tests expect an unset value to appear as an empty query value, for example "mobile_no=".
     */
    private String mobileNumber;
    private String emailAddress;
    private String maturityRating;
    private String name;
    /**
     * Age is kept as text; nothing here parses or range-checks it.
     */
    private String age;
    private String sex;
    private String location;
    private String maritalStatus;
    private String birthday;
    private String facebookId;
    private String twitterHandle;
    private String educationInformation;
    private String nationality;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMaturityRating() {
        return maturityRating;
    }

    public void setMaturityRating(String maturityRating) {
        this.maturityRating = maturityRating;
    }

    /**
     * Under GDPR restriction, the tests expect name, age and sex to be sent blank even when they
     * are set.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getEducationInformation() {
        return educationInformation;
    }

    public void setEducationInformation(String educationInformation) {
        this.educationInformation = educationInformation;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }
}
