/*
 * Applies a server array of match objects to the MatchManager's list and the Realm store, on a
 * background thread. Each entry is either a removal marked by isRemoved or a create-or-update
 * keyed by a positive id; fields change only when the JSON carries them, and updatedMatch decides
 * whether the match is written back to Realm. Messages are appended only after that write. A "new
 * matches" toast shows at most once per run, and after the whole array a refresh of the home
 * activity's current fragment is posted to the main looper.
 */
package com.galvilio.strangers.logic;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galvilio.strangers.R;
import com.galvilio.strangers.data.records.MatchRecord;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.Match;
import com.galvilio.strangers.util.AppUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import util.log.AppLog;

final class MatchesUpdateTask implements Runnable {

    final MatchManager manager;
    final JSONArray json;

    MatchesUpdateTask(MatchManager manager, JSONArray json) {
        this.manager = manager;
        this.json = json;
    }

    @Override
    public void run() {
        // Only limits the toast to the first handled entry marked isNew in this run.
        boolean newMessage = false;
        for (int i=0; i < json.length(); i++) {
            JSONObject match_obj = json.optJSONObject(i);
            boolean updatedMatch = false;
            boolean handledMatch = false;
            if (match_obj != null) {
                // Looked up through app.matchManager for each entry rather than through the task's
                // own field.
                MatchManager manager = this.manager.app.matchManager;
                if (match_obj.optBoolean("isRemoved")) {
                    manager.app.matchManager.removeMatchById(match_obj.optLong("id"));
                } else {
                    // A missing id reads as 0 through optLong, so entries with no id, zero or a
                    // negative id are skipped with no toast.
                    if (match_obj.optLong("id") <= 0) {
                        continue;
                    }
                    Match match = manager.app.matchManager.findMatch(match_obj.optLong("id"));
                    // findMatch sees only matches already in the list; a match created earlier in
                    // this run is still waiting in the main looper's queue after addMatch.
                    boolean newMatch = (match == null);
                    if (newMatch) {
                        match = new Match(match_obj.optLong("id"));
                        match.updating = true;
                        // A new match starts with hasMessages true and always counts as updated,
                        // so it is written to Realm.
                        match.setHasMessages(true);
                        updatedMatch = true;
                        manager.addMatch(match);
                        AppLog.debug("Adding match: " + match.id + " (source: network)");
                    } else {
                        match.updating = true;
                        AppLog.debug("Updating match: " + match.id + " (source: network)");
                    }

                    // A missing participantId reads as 0, and the byte cast wraps values above
                    // 127, so 200 becomes -56; the positive test then leaves the match unchanged
                    // for both.
                    byte participantId = (byte)match_obj.optInt("participantId");
                    // Participant Id
                    if (participantId > 0 && (match.participantId != participantId)) {
                        match.setParticipantId(participantId);
                        updatedMatch = true;
                    }

                    // Start
                    Date start = AppUtils.optDate(match_obj, "start");
                    // Only a non-null date from optDate is applied.
                    if ((start != null) && (match.createdAt != start)) {
                        match.setStart(start);
                        updatedMatch = true;
                    }

                    // Last Update
                    Date lastUpdate = AppUtils.optDate(match_obj, "lastUpdate");
                    if ((lastUpdate != null) && (match.lastUpdate != lastUpdate)) {
                        match.setLastUpdate(lastUpdate);
                        updatedMatch = true;
                    }

                    // Participants
                    JSONObject participants = match_obj.optJSONObject("participants");
                    // When present, even as an empty object, participants replace an existing
                    // match's list wholesale and mark the match updated; values that are not
                    // objects are skipped.
                    if (participants != null) {
                        if (!newMatch) {
                            match.participants.clear();
                        }
                        Iterator keys = participants.keys();
                        while (keys.hasNext()) {
                            String pId = (String) keys.next();
                            JSONObject p = participants.optJSONObject(pId);
                            if (p != null) {
                                UserProfile prof = new UserProfile();
                                JSONObject prof_obj = p.optJSONObject("profile");
                                if (prof_obj != null) {
                                    // Without a profile object the UserProfile keeps its defaults;
                                    // gender falls back to "unknown", and age and distance are
                                    // narrowed to byte and short.
                                    prof.setGender(AppUtils.optStringOr(prof_obj, "gender", "unknown"));
                                    prof.age = (byte) prof_obj.optInt("age");
                                    prof.firstName = AppUtils.optString(prof_obj, "firstName");
                                    prof.avatar = AppUtils.optString(prof_obj, "avatar");

                                    JSONObject geo_obj = prof_obj.optJSONObject("geo");
                                    if (geo_obj != null) {
                                        prof.countryCode = AppUtils.optString(geo_obj, "countryCode");
                                        prof.city = AppUtils.optString(geo_obj, "city");
                                        prof.distance = (short) geo_obj.optInt("distance");
                                    }
                                }
                                // Keys must be decimal integers from -128 to 127, since
                                // Byte.parseByte throws NumberFormatException otherwise, ending
                                // the run.
                                match.addParticipant(Byte.parseByte(pId), prof);
                            }
                        }
                        updatedMatch = true;
                    }

                    // Messages
                    JSONArray messages = match_obj.optJSONArray("messages");
                    if (messages != null) {
                        // hasMessages is only ever set to true here, never cleared, and does not
                        // by itself trigger a Realm write.
                        if (!match.hasMessages && messages.length() > 0) {
                            match.setHasMessages(true);
                        }
                    }
                    // New: the dot shown until the match is opened
                    if (match_obj.optBoolean("isNew")) match.setNew(true);
                    match.updating = false;
                    // newRealm is true when no record with this id exists yet; the transaction
                    // receives that flag and the query.
                    if (updatedMatch) {
                        Realm realm = Realm.getDefaultInstance();
                        final RealmQuery<MatchRecord> query = realm.where(MatchRecord.class).equalTo("id", match.id);
                        final boolean newRealm = (query.count() == 0);
                        realm.executeTransaction(new Match.RealmMatchTransaction(match, newRealm, query));
                        realm.close();
                    }
                    if (messages != null) {
                        if (messages.length() > 0) {
                            // Messages are added after the Realm write, and only for a non-empty
                            // array.
                            match.addMessages(messages);
                        }
                    }
                    handledMatch = true;
                }
            }
            // Removals and skipped entries leave handledMatch false, so only a created or updated
            // match marked isNew can show the toast.
            if (handledMatch) {
                if (!newMessage && match_obj.optBoolean("isNew")) {
                    newMessage = true;
                    AppUtils.showToast(this.manager.app, R.string.matches_new, Toast.LENGTH_LONG);
                }
            }
        }

        // Posted once after the whole array, even when it was empty or every entry was skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (manager.app.homeActivity != null) {
                    manager.app.homeActivity.refreshCurrentFragment();
                }
            }
        });
    }
}
