/*
 * Stored form of one match, keyed by the "id" field that the match code queries. Each save copies
 * the in-memory match into it and clears and rebuilds both lists. Their order therefore follows
 * the in-memory participant map and message list.
 */
package com.galvilio.strangers.data.records;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stored match with its participants and messages; queried by "id".
 */
public class MatchRecord extends RealmObject {

    private long id;
    /**
     * The local user's participant id within this match; the other entries in participants are the
     * partners.
     */
    private byte participantId;
    private Date start;
    private Date lastUpdate;
    private boolean hasMessages;
    /**
     * Highest message id seen so far, not necessarily the id of the last message in the list.
     */
    private long lastMessageId;
    private ArrayList<ParticipantRecord> participants = new ArrayList<>();
    private ArrayList<MessageRecord> messages = new ArrayList<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public byte getParticipantId() { return participantId; }
    public void setParticipantId(byte participantId) { this.participantId = participantId; }

    public Date getStart() { return start; }
    public void setStart(Date start) { this.start = start; }

    public Date getLastUpdate() { return lastUpdate; }
    public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }

    public boolean getHasMessages() { return hasMessages; }
    public void setHasMessages(boolean hasMessages) { this.hasMessages = hasMessages; }

    public long getLastMessageId() { return lastMessageId; }
    public void setLastMessageId(long lastMessageId) { this.lastMessageId = lastMessageId; }

    /**
     * Returns the stored list itself, so the save code can clear and add to it in place.
     */
    public List<ParticipantRecord> getParticipants() { return participants; }

    public List<MessageRecord> getMessages() { return messages; }
}
