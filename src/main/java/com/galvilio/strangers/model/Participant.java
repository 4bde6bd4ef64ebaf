package com.galvilio.strangers.model;

/**
 * One participant of a match, by its participant id within that match.
 */
public final class Participant {

    public byte id;
    public GenderFormatter profile;

    public Participant(byte id, GenderFormatter profile) {
        this.id = id;
        this.profile = profile;
    }
}
