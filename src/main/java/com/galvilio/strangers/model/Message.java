package com.galvilio.strangers.model;

import java.util.Date;

/**
 * One message of a match. senderId is the participant id of its sender within the match.
 */
public final class Message {

    public long id;
    public byte senderId;
    public String text;
    public boolean read;
    public String senderInfo;
    public Date date;

    public void setDate(Date date) {
        this.date = date;
    }

    public void addSenderInfo(String senderInfo) {
        this.senderInfo = senderInfo;
    }
}
