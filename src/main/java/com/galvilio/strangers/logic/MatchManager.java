/*
 * Keeps the in-memory list of matches, fills it once from stored Realm records on a background
 * thread when built, and reports the current state to the server through the "getMatches" event.
 * Additions made through addMatch are posted to the main looper, while removeMatch and
 * clearMatches change both the list and the Realm store on the calling thread. A sync asked for
 * before the Realm load finishes is kept as a flag and replayed once when loading ends. Server
 * replies go to parseJSONMatches, which hands them to MatchesUpdateTask on a background thread.
 */
package com.galvilio.strangers.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.galvilio.strangers.App;
import com.galvilio.strangers.data.records.ParticipantRecord;
import com.galvilio.strangers.data.records.MessageRecord;
import com.galvilio.strangers.data.records.MatchRecord;
import com.galvilio.strangers.data.ProfileRecord;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.Match;
import com.galvilio.strangers.model.Message;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.log.AppLog;

public final class MatchManager {

    /**
     * Only addMatch adds to this list in this class, and it does so on the main thread; findMatch
     * scans it in order.
     */
    public List<Match> matches = new ArrayList<>();
    /**
     * Set once, after the Realm load; read and written under this object's monitor together with
     * pendingSync.
     */
    boolean loaded = false;
    /**
     * Records that syncMatches was called before loaded became true, so the call can be replayed.
     */
    boolean pendingSync = false;
    App app;

    public MatchManager(App app) {
        this.app = app;

        // Runs on AsyncTask's shared executor; the Realm instance is opened and closed on this
        // same worker thread, since Realm instances are bound to the thread that opened them.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                for (MatchRecord mr : realm.where(MatchRecord.class).findAll()) {
                    Match m = new Match(mr.getId());
                    // Held true while fields, participants and messages are copied in, and cleared
                    // only after the messages are sorted.
                    m.updating = true;
                    m.setParticipantId(mr.getParticipantId());
                    m.setStart(mr.getStart());
                    m.setLastUpdate(mr.getLastUpdate());
                    m.setHasMessages(mr.getHasMessages());
                    m.setLastMessageId(mr.getLastMessageId());

                    for (ParticipantRecord pr : mr.getParticipants()) {
                        ProfileRecord prp = pr.getProfile();
                        UserProfile p = new UserProfile();
                        // A participant with no stored profile still gets added, with a
                        // UserProfile left at its default values.
                        if (prp != null) {
                            p.distance = prp.getDistance();
                            p.avatar = prp.getAvatar();
                            p.countryCode = prp.getCountryCode();
                            p.city = prp.getCity();
                            p.gender = prp.getGender();
                            p.age = prp.getAge();
                            p.firstName = prp.getFirstName();
                        }
                        m.addParticipant(pr.getId(), p);
                    }

                    for (MessageRecord msg : mr.getMessages()) {
                        Message me = new Message();
                        me.id = msg.getId();
                        me.senderId = msg.getSenderId();
                        me.text = msg.getText();
                        me.read = msg.isRead();
                        me.addSenderInfo(msg.getSenderInfo());
                        me.date = msg.getCreated();
                        m.addMessage(me);
                    }
                    // Oldest message first, by id
                    Collections.sort(m.messages, new Comparator<Message>() {
                        @Override
                        public int compare(Message first, Message second) {
                            // Compares ids numerically, so ids 12 and 7 end up as 7 then 12;
                            // Collections.sort is stable, so equal ids keep their stored order.
                            return Long.valueOf(first.id).compareTo(Long.valueOf(second.id));
                        }
                    });
                    m.updating = false;

                    // addMatch only posts the add, so this match reaches the list later on the
                    // main thread, while the loop goes on here.
                    addMatch(m);
                    AppLog.debug("Added match: " + m.id + " (source: realm)");
                }
                realm.close();

                // loaded is set on the worker thread after the loop, but each addMatch it made has
                // only been posted. A sync started from here runs its own post after those, on the
                // same main looper.
                // A syncMatches call made before loading finished was only recorded, and it is
                // replayed here exactly once. The lock keeps a call from landing in between.
                synchronized (MatchManager.this) {
                    loaded = true;
                    if (pendingSync) {
                        pendingSync = false;
                        syncMatches();
                    }
                }
            }
        });
    }

    /**
     * Synchronized with the constructor's final block, so a call either sets pendingSync before
     * loading ends or sees loaded as true and runs at once.
     */
    public synchronized void syncMatches() {
        if (!loaded) {
            pendingSync = true;
        } else {
            // Posting to the main looper first lets any addMatch already queued land before the
            // list is copied there. The JSON is then built from the copy on a background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Taken on the main thread, this copy is a snapshot the worker can iterate
                    // while the main thread keeps changing the live list.
                    final List<Match> current = new ArrayList<>(MatchManager.this.matches);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Keyed by the match id as a decimal string, so match 42 is stored
                            // under "42" with its id, lastMessageId and lastUpdate.
                            JSONObject matches = new JSONObject();
                            for (Match match : current) {
                                JSONObject match_obj = new JSONObject();
                                try {
                                    match_obj.put("id", match.id);
                                    match_obj.put("lastMessageId", (match.lastMessageId));
                                    Date lastUpdate = match.lastUpdate;
                                    TimeZone utc = TimeZone.getTimeZone("UTC");
                                    // A new formatter per match, since SimpleDateFormat instances
                                    // are not safe to share across threads; Locale.US keeps the
                                    // digits ASCII and the UTC zone matches the literal 'Z'.
                                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    format.setTimeZone(utc);
                                    match_obj.put("lastUpdate", format.format(lastUpdate));
                                    // On a JSONException this put is never reached, so that match
                                    // is left out of the request and the loop continues.
                                    matches.put(Long.toString(match.id), match_obj);
                                } catch (JSONException e) {
                                    AppLog.error(e);
                                }
                            }
                            JSONObject request = new JSONObject();
                            try {
                                request.put("currentMatches", matches);
                            } catch (JSONException e) {
                                AppLog.error(e);
                                return;
                            }
                            app.connection.emit("getMatches", request);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called after each successful handshake.
     */
    public void onConnected() {
        syncMatches();
    }

    /**
     * The update runs off the main thread.
     */
    public void parseJSONMatches(JSONArray json) {
        AsyncTask.execute(new MatchesUpdateTask(this, json));
    }

    /**
     * Returns null for an empty list or when no id matches, because match is reset to null after
     * every miss and the break only runs on a hit.
     */
    public Match findMatch(long id) {
        Match match = null;
        for (int i=0; i < matches.size(); i++) {
            match = matches.get(i);
            if (id == match.id) {
                break;
            }
            match = null;
        }
        return match;
    }

    public void removeMatch(final Match match) {
        if (match != null) {
            // Removes the first list element equal to this match; the Realm delete then removes
            // every record with the same id.
            matches.remove(match);

            // Delete realm object
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(MatchRecord.class).equalTo("id", match.id).findAll().deleteAllFromRealm();
                }
            });
            realm.close();
            AppLog.debug("Removed match: " + match.id);

            // The refresh is skipped when no home activity is set.
            if (app.homeActivity != null) {
                app.homeActivity.refreshCurrentFragment();
            }
        }
    }

    public void removeMatchById(long id) {
        // An unknown id gives null from findMatch, which removeMatch ignores.
        removeMatch(findMatch(id));
    }

    public void clearMatches() {
        // Delete realm objects
        Realm realm = Realm.getDefaultInstance();
        // Stored records are deleted first, then the in-memory list, both on the caller's thread.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(MatchRecord.class).findAll().deleteAllFromRealm();
            }
        });
        realm.close();

        // Delete matches
        matches.clear();
    }

    final void addMatch(final Match match) {
        // The add happens later on the main thread, after whatever that looper already has queued;
        // a null match is dropped there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (match != null) {
                    matches.add(match);
                }
            }
        });
    }
}
