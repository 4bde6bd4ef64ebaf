package com.galvilio.strangers.data.records;

import com.galvilio.strangers.data.ProfileRecord;

import io.realm.RealmObject;

/**
 * Stored participant of a match, by its participant id within the match.
 */
public class ParticipantRecord extends RealmObject {

    private byte id;
    private ProfileRecord profile;

    public byte getId() { return id; }
    public void setId(byte id) { this.id = id; }

    public ProfileRecord getProfile() { return profile; }
    public void setProfile(ProfileRecord profile) { this.profile = profile; }
}
