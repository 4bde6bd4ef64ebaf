/*
 * Keeps one match in memory together with its participants and messages. addMessages parses a
 * server batch on the calling thread and then posts the rest to the main thread. There it appends
 * the messages, advances lastMessageId and hasMessages, and writes the whole match through
 * RealmMatchTransaction. Last, it refreshes the open match screen if one is attached. getPartner
 * and getLastMessage read the shared collections, which that posted step changes.
 */
package com.galvilio.strangers.model;

import android.os.Handler;
import android.os.Looper;

import com.galvilio.strangers.activities.MatchActivity;
import com.galvilio.strangers.data.ProfileRecord;
import com.galvilio.strangers.data.records.MatchRecord;
import com.galvilio.strangers.data.records.MessageRecord;
import com.galvilio.strangers.data.records.ParticipantRecord;
import com.galvilio.strangers.fragments.MatchMessagesRefresher;
import com.galvilio.strangers.util.AppUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A match of the local user with one partner, with its message thread. participantId is the local
 * user's participant id within the match; participants holds every participant by that id.
 */
public final class Match {

    public long id;
    public boolean updating;
    public byte participantId;
    public Date createdAt;
    public Date lastUpdate;
    public boolean hasMessages;
    public long lastMessageId;
    public boolean isNew;
    /**
     * Insertion ordered, so getPartner and the stored participant list follow the order in which
     * participants were added. Adding an id again replaces its entry but keeps its place.
     */
    public final Map<Byte, Participant> participants = new LinkedHashMap<>();
    /**
     * Kept in arrival order; getLastMessage returns the tail, not the highest id.
     */
    public final List<Message> messages = new ArrayList<>();

    /**
     * The open screen of this match, told when messages arrive; null when none is open.
     */
    public MatchActivity listener;

    public Match(long id) {
        this.id = id;
    }

    public void setParticipantId(byte participantId) {
        this.participantId = participantId;
    }

    public void setStart(Date start) {
        this.createdAt = start;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setHasMessages(boolean hasMessages) {
        this.hasMessages = hasMessages;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Replaces any participant already stored under the same id.
     */
    public void addParticipant(byte id, UserProfile profile) {
        participants.put(id, new Participant(id, profile));
    }

    /**
     * The first participant that is not the local user, or null when there is none yet.
     */
    public Participant getPartner() {
        // With participants 0 and 1 added in that order and participantId 0, this returns
        // participant 1. With only the local user present, it returns null.
        for (Participant participant : participants.values()) {
            if (participant.id != participantId) {
                return participant;
            }
        }
        return null;
    }

    public Message getLastMessage() {
        // Null for an empty thread.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    /**
     * Server messages: {id, senderId, text, read, created (ISO 8601), senderInfo}. They are added
     * on the main thread, since the open match screen shows this list, then stored with the match
     * and shown.
     */
    public void addMessages(JSONArray json) {
        // Parsed into a separate list first, so the shared messages list is only changed in the
        // posted main-thread step.
        final List<Message> received = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject messageJSON = json.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (messageJSON != null) {
                Message message = new Message();
                message.id = messageJSON.optLong("id");
                // A missing senderId reads as 0, and the cast keeps only the low 8 bits.
                message.senderId = (byte) messageJSON.optInt("senderId");
                message.text = AppUtils.optString(messageJSON, "text");
                message.read = messageJSON.optBoolean("read");
                message.addSenderInfo(AppUtils.optStringOr(messageJSON, "senderInfo", null));
                Date created = AppUtils.optDate(messageJSON, "created");
                // When optDate yields null, the message is dated at parse time.
                message.setDate(created != null ? created : new Date());
                received.add(message);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Message message : received) {
                    addMessage(message);
                    // lastMessageId only grows. If it is 40 and the batch has ids 38 and 41, it
                    // ends at 41; a batch of only older ids leaves it at 40.
                    lastMessageId = Math.max(lastMessageId, message.id);
                }
                // An empty batch leaves hasMessages as it was, but the match is still written
                // below.
                if (!received.isEmpty()) {
                    hasMessages = true;
                }

                Realm realm = Realm.getDefaultInstance();
                // A count of 0 makes the transaction create a new record. Otherwise it fetches the
                // existing one through this same query, which runs synchronously on this realm.
                RealmQuery<MatchRecord> query = realm.where(MatchRecord.class).equalTo("id", id);
                realm.executeTransaction(new RealmMatchTransaction(Match.this, query.count() == 0, query));
                realm.close();

                // Refreshes only when a match screen is attached and has its messages fragment.
                if (listener != null && listener.messagesFragment != null) {
                    new MatchMessagesRefresher(listener.messagesFragment).run();
                }
            }
        });
    }

    /**
     * Writes the match with its participants and messages to its record: a new one when
     * isNewRecord, otherwise the one the query finds.
     */
    public static final class RealmMatchTransaction implements Realm.Transaction {
        private final Match match;
        private final boolean isNewRecord;
        private final RealmQuery<MatchRecord> query;

        public RealmMatchTransaction(Match match, boolean isNewRecord, RealmQuery<MatchRecord> query) {
            this.match = match;
            this.isNewRecord = isNewRecord;
            this.query = query;
        }

        @Override
        public void execute(Realm realm) {
            // The new record's fields, id included, are all set just below.
            MatchRecord record = isNewRecord ? realm.createObject(MatchRecord.class) : query.findFirst();
            record.setId(match.id);
            record.setParticipantId(match.participantId);
            record.setStart(match.createdAt);
            record.setLastUpdate(match.lastUpdate);
            record.setHasMessages(match.hasMessages);
            record.setLastMessageId(match.lastMessageId);

            // Clearing before adding makes the stored list match the in-memory map exactly. A
            // participant without a profile is stored with no profile.
            record.getParticipants().clear();
            for (Participant participant : match.participants.values()) {
                ParticipantRecord participantRecord = new ParticipantRecord();
                participantRecord.setId(participant.id);
                UserProfile profile = participant.profile;
                if (profile != null) {
                    ProfileRecord profileRecord = new ProfileRecord();
                    profileRecord.setAvatar(profile.avatar);
                    profileRecord.setFirstName(profile.firstName);
                    profileRecord.setCountryCode(profile.countryCode);
                    profileRecord.setCity(profile.city);
                    profileRecord.setGender(profile.gender);
                    profileRecord.setAge(profile.age);
                    profileRecord.setDistance(profile.distance);
                    participantRecord.setProfile(profileRecord);
                }
                record.getParticipants().add(participantRecord);
            }

            // Every save rewrites all the messages of the thread, not only the ones just received.
            record.getMessages().clear();
            for (Message message : match.messages) {
                MessageRecord messageRecord = new MessageRecord();
                messageRecord.setId(message.id);
                messageRecord.setSenderId(message.senderId);
                messageRecord.setText(message.text);
                messageRecord.setRead(message.read);
                messageRecord.setSenderInfo(message.senderInfo);
                messageRecord.setCreated(message.date);
                record.getMessages().add(messageRecord);
            }
        }
    }
}
