package com.galvilio.strangers.model;

/**
 * One participant of a match, by its participant id within that match.
 */
public final class Participant {

    public byte id;
    public UserProfile profile;

    public Participant(byte id, UserProfile profile) {
        this.id = id;
        this.profile = profile;
    }
}
