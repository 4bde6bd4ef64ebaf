/*
 * Holds discovery data: the filter rule lists, plus recent avatar names with a session count. Both
 * parse methods post a Runnable to the main looper, and that Runnable starts an AsyncTask. The
 * task's background step clears and refills the shared lists in place. Its main-thread step
 * announces the change: an EventBus FiltersUpdatedEvent for filters, or a refresh of the home
 * screen's discover fragment for avatars. The methods return before any parsing has happened.
 */
package com.galvilio.strangers.logic;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.AvatarPagerAdapter;
import com.galvilio.strangers.events.FiltersUpdatedEvent;
import com.galvilio.strangers.model.FilterSettings;
import com.galvilio.strangers.fragments.DiscoverFragment;
import com.galvilio.strangers.fragments.RefreshRunnable;

import org.greenrobot.eventbus.EventBus;

import util.log.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoveryManager {

    App app;

    public FilterSettings localStore;

    /**
     * Refilled in place by LoadAvatarsTask and never reassigned, so references held elsewhere see
     * new names.
     */
    public List<String> avatarNames = new ArrayList<>();
    public int sessionsCount = 0;

    /**
     * The single rules object, reached by FilterParseTask only through a weak reference.
     */
    public FilterRules filters;

    public DiscoveryManager(App app) {

        this.app = app;

        localStore = new FilterSettings(app);
        filters = new FilterRules();
    }

    /**
     * Holds five lists, each refilled from the JSON array with the same name.
     */
    final public class FilterRules {

        public List<String> premiumFilters = new ArrayList<>();
        public List<String> hiddenFilters = new ArrayList<>();
        public List<String> blockedFilters = new ArrayList<>();
        public List<String> alwaysAllowCountryFilters = new ArrayList<>();
        public List<String> defaultCountryFilters = new ArrayList<>();

        /**
         * Reads the manager's filters field rather than this object's own lists; these are the
         * same for the one instance the constructor makes. Country lists are not checked. Example:
         * "x" in hiddenFilters gives false.
         */
        public boolean isAllowed(String filter) {
            return !filters.premiumFilters.contains(filter) &&
                    !filters.hiddenFilters.contains(filter) &&
                    !filters.blockedFilters.contains(filter);
        }
    }

    /*****************************************************************************************
     * Parse the filter lists
     ****************************************************************************************/

    /**
     * The parse runs as an AsyncTask, which is started from the main thread.
     */
    public final void parseJSONDiscover(JSONObject discover) {
        // Returns at once; the lists change later, when the posted task runs.
        new Handler(Looper.getMainLooper()).post(new FilterParseRunnable(this, discover));
    }

    /**
     * Static, so the task holds no reference to the manager, only a weak one to the rules.
     */
    @SuppressLint("StaticFieldLeak") // We use a weak reference
    static final class FilterParseTask extends AsyncTask<Object, Object, Boolean> {

        private final WeakReference<FilterRules> filtersRef;

        FilterParseTask(FilterRules filters) {
            this.filtersRef = new WeakReference<>(filters);
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // params[0] must be the discover JSONObject, as FilterParseRunnable passes it.
            JSONObject JSONFilters = (JSONObject) params[0];
            FilterRules serviceRules = filtersRef.get();
            // If the rules are gone, the lists stay as they were, but onPostExecute still posts
            // the event.
            if (serviceRules == null) {
                AppLog.warn("Lost serviceRules");
                return false;
            }
            JSONArray jsonPremiumFilters = JSONFilters.optJSONArray("premiumFilters");

            // Each list is cleared before it is read, so a missing key, or one that is not an
            // array, leaves that list empty. The same holds for the four lists below.
            serviceRules.premiumFilters.clear();

            if (jsonPremiumFilters != null) {
                try {
                    for (int i = 0; i < jsonPremiumFilters.length(); i++) {
                        serviceRules.premiumFilters.add(jsonPremiumFilters.getString(i));
                    }
                } catch (JSONException e) {
                    AppLog.exception(e, "Failed parsing jsonPremiumFilters");
                }
            }

            JSONArray jsonHiddenFilters = JSONFilters.optJSONArray("hiddenFilters");

            serviceRules.hiddenFilters.clear();

            if (jsonHiddenFilters != null) {
                try {
                    for (int i = 0; i < jsonHiddenFilters.length(); i++) {
                        serviceRules.hiddenFilters.add(jsonHiddenFilters.getString(i));
                    }
                } catch (JSONException e) {
                    AppLog.exception(e, "Failed parsing jsonHiddenFilters");
                }
            }

            JSONArray jsonBlockedFilters = JSONFilters.optJSONArray("blockedFilters");

            serviceRules.blockedFilters.clear();

            if (jsonBlockedFilters != null) {
                try {
                    for (int i = 0; i < jsonBlockedFilters.length(); i++) {
                        serviceRules.blockedFilters.add(jsonBlockedFilters.getString(i));
                    }
                } catch (JSONException e) {
                    AppLog.exception(e, "Failed parsing jsonBlockedFilters");
                }
            }

            JSONArray jsonAlwaysAllowCountryFilters = JSONFilters.optJSONArray("alwaysAllowCountryFilters");

            serviceRules.alwaysAllowCountryFilters.clear();

            if (jsonAlwaysAllowCountryFilters != null) {
                try {
                    for (int i = 0; i < jsonAlwaysAllowCountryFilters.length(); i++) {
                        serviceRules.alwaysAllowCountryFilters.add(jsonAlwaysAllowCountryFilters.getString(i));
                    }
                } catch (JSONException e) {
                    AppLog.exception(e, "Failed parsing jsonAlwaysAllowCountryFilters");
                }
            }

            JSONArray jsonDefaultCountryFilters = JSONFilters.optJSONArray("defaultCountryFilters");

            serviceRules.defaultCountryFilters.clear();

            if (jsonDefaultCountryFilters != null) {
                try {
                    for (int i = 0; i < jsonDefaultCountryFilters.length(); i++) {
                        serviceRules.defaultCountryFilters.add(jsonDefaultCountryFilters.getString(i));
                    }
                } catch (JSONException e) {
                    AppLog.exception(e, "Failed parsing jsonDefaultCountryFilters");
                }
            }

            return true;
        }

        /**
         * The result is ignored; listeners get the event even when parsing was skipped.
         */
        @Override
        protected final void onPostExecute(Boolean result) {

            // Event bus to refresh filters in use
            EventBus.getDefault().post(new FiltersUpdatedEvent());

        }

    }


    /*****************************************************************************************
     * Load the avatars
     ****************************************************************************************/

    /**
     * sessionsCount ends up in the field of that name. The load runs as an AsyncTask, started from the main
     * thread.
     */
    public final void parseJSONRecentAvatars(int sessionsCount, JSONArray avatars) {
        // The sessionsCount parameter shadows the field of the same name; it reaches the field
        // through the task.
        new Handler(Looper.getMainLooper()).post(new LoadAvatarsRunnable(this, sessionsCount, avatars));
    }

    /**
     * Inner, not static, so it writes avatarNames and sessionsCount on the manager directly.
     */
    @SuppressLint("StaticFieldLeak")
    final class LoadAvatarsTask extends AsyncTask<Object, Object, List<String>> {

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final List<String> doInBackground(Object... params) {

            // Alias to the shared list: it is cleared and refilled in place, and the same list is
            // returned.
            List<String> avatars = avatarNames;
            // params[0] is the sessions count as an Integer and params[1] the JSONArray of names.
            int count = (int) params[0];

            // params[0] arrives as an Integer and is unboxed here.
            sessionsCount = count;

            JSONArray avatarList = (JSONArray) params[1];


            // Clear things, now that we know there is a new list
            avatars.clear();

            // Fill the array
            for (int i = 0; i < avatarList.length(); i++) {
                // optString gives an empty string for a missing value, and empty names are
                // skipped. Example: ["a", "", "b"] leaves [a, b].
                String avatar = avatarList.optString(i);

                if (avatar != null && !avatar.isEmpty())
                    avatars.add(avatar);
            }

            return avatars;
        }

        @Override
        protected final void onProgressUpdate(Object... values) {

        }

        @Override
        protected final void onPostExecute(List<String> result) {

            // result is avatarNames itself.
            AppLog.debug("onPostExecute. " + result.size() + " avatars parsed.");

            // A refresh needs the home screen and its pager adapter's first fragment; if either is
            // absent, nothing is refreshed.
            if (app.homeActivity != null) {
                AvatarPagerAdapter adapter = (AvatarPagerAdapter)
                        ((ViewPager) app.homeActivity.findViewById(R.id.pager))
                                .getAdapter();
                DiscoverFragment discoverFragment = adapter.firstFragment;
                if (discoverFragment != null && discoverFragment.getActivity() != null)
                    // We use the dashboard fragment so we know it's still active
                    discoverFragment.getActivity().runOnUiThread(
                            new RefreshRunnable(discoverFragment));
            }
        }
    }
}
