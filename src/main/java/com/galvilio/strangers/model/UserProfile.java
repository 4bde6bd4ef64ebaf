package com.galvilio.strangers.model;

/**
 * A user's public profile (a match participant or a chat partner). gender is 0 for unknown, 1 for
 * male and 2 for female.
 */
public final class UserProfile {

    public String avatar;
    public String firstName;
    public String countryCode;
    public String city;
    public byte gender;
    public byte age;
    public short distance;

    /**
     * Takes the server's text ("male", "female"); anything else counts as unknown.
     */
    public void setGender(String gender) {
        if ("male".equals(gender)) {
            this.gender = 1;
        } else if ("female".equals(gender)) {
            this.gender = 2;
        } else {
            this.gender = 0;
        }
    }
}
