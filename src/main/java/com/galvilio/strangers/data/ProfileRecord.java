/*
 * Stored copy of a match participant's profile, one per participant that has one. The match save
 * code fills it field by field from the participant's in-memory profile, and a new copy is made on
 * every save.
 */
package com.galvilio.strangers.data;

import io.realm.RealmObject;

/**
 * Stored profile of a match participant (see model.UserProfile).
 */
public class ProfileRecord extends RealmObject {

    private String avatar;
    private String firstName;
    private String countryCode;
    private String city;
    /**
     * Gender and age are single bytes and hold values from -128 to 127; distance is a short and
     * holds values up to 32767.
     */
    private byte gender;
    private byte age;
    private short distance;

    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public byte getGender() { return gender; }
    public void setGender(byte gender) { this.gender = gender; }

    public byte getAge() { return age; }
    public void setAge(byte age) { this.age = age; }

    public short getDistance() { return distance; }
    public void setDistance(short distance) { this.distance = distance; }
}
