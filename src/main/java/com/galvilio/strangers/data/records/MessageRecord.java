/*
 * Stored copy of one match message. It is rebuilt from the in-memory message list each time the
 * match is saved, so the id alone does not tie a record to one message over time.
 */
package com.galvilio.strangers.data.records;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Stored message of a match.
 */
public class MessageRecord extends RealmObject {

    private long id;
    /**
     * Compared with the participant ids of the match record to tell who wrote the message.
     */
    private byte senderId;
    private String text;
    private boolean read;
    private String senderInfo;
    /**
     * The server's creation time, or the time of parsing when the server sent none.
     */
    private Date created;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public byte getSenderId() { return senderId; }
    public void setSenderId(byte senderId) { this.senderId = senderId; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }

    public String getSenderInfo() { return senderInfo; }
    public void setSenderInfo(String senderInfo) { this.senderInfo = senderInfo; }

    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
}
