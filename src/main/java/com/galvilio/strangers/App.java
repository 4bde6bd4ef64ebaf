/*
 * Application subclass that prepares shared services when the process starts and then serves as
 * the hub other classes reach through the application context. onCreate plants a Timber tree that
 * feeds crash reports, sets Realm's default configuration, starts the mobile ads settings, and
 * creates the connection, chat, match, discovery and location objects. refreshAdRequest rebuilds
 * the ad request from the connection's profile and the last location, then asks a registered home
 * screen to reload its ad on the UI thread. updateActivity and setCurrentActivity keep references
 * to the live screens.
 */
package com.galvilio.strangers;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.asj;
import com.google.android.gms.internal.aso;
import com.google.android.gms.internal.ass;
import com.google.android.gms.internal.aur;
import com.google.android.gms.internal.aus;
import com.google.android.gms.internal.ia;
import com.google.firebase.crash.FirebaseCrash;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.AdRefreshRunnable;
import com.galvilio.strangers.activities.LaunchActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.galvilio.strangers.activities.chat.ChatActivity;
import com.galvilio.strangers.logic.ChatManager;
import com.galvilio.strangers.logic.Connection;
import com.galvilio.strangers.logic.DiscoveryManager;
import com.galvilio.strangers.logic.LocationTracker;
import com.galvilio.strangers.logic.MatchManager;
import com.galvilio.strangers.logic.PushTokenSender;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Calendar;
import java.util.GregorianCalendar;

import timber.log.Timber;

public class App extends MultiDexApplication {

  /**
   * Static and created lazily by getAnalyticsTracker; that method is synchronized, so two threads
   * making the first call at once still end with a single tracker.
   */
  public static Tracker analyticsTracker;
  /**
   * Replaced as a whole by each refreshAdRequest, and null until the first background refresh
   * finishes, so readers must cope with null.
   */
  public AdRequest adRequest;
  private RealmConfiguration realmConfig;
  public boolean isInitialized;
  public boolean reportSent;
  public static AdConfig adConfig;

  public Activity currentActivity;

  public Connection connection;
  public ChatManager chatManager;
  public MatchManager matchManager;
  /**
   * CountryFilterAdapter reads its filter rules from here, so this must exist before any country
   * filter list is built.
   */
  public DiscoveryManager settings;
  public LocationTracker locationTracker;
  public PushTokenSender sessionManager;

  /**
   * One reference per screen type, written and cleared through updateActivity with the matching
   * ActivityIdentifier.
   */
  public LaunchActivity launchActivity;
  public HomeActivity homeActivity;
  public SetupActivity setupActivity;
  public SearchActivity searchActivity;
  public ChatActivity chatActivity;

  public enum ActivityIdentifier {
    launchActivity,
    setupActivity,
    homeActivity,
    searchActivity,
    chatActivity;
  }

  public final synchronized Tracker getAnalyticsTracker() {
    if (null == analyticsTracker) {
      analyticsTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).newTracker();
    }
    return analyticsTracker;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Loads the shared instance early.
    com.b.a.a_2 sharedInstance = com.b.a.a_2.a;

    Timber.plant(new CrashLogTree());

    // Realm must be initialised with a context before any configuration is built or any instance
    // is opened.
    Realm.init(this);
    RealmConfiguration.Builder realmConfigBuilder = new RealmConfiguration.Builder();
    if (1L < 0L) {
      throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: 1");
    }
    // With the flag set below, a stored file whose schema differs from version 1 is deleted and
    // recreated instead of migrated, so local Realm data such as saved country filters is lost on
    // such a change.
    realmConfigBuilder.schemaVersion = 1L;
    if (null != realmConfigBuilder.assetFilePath && 0 != realmConfigBuilder.assetFilePath.length()) {
      throw new IllegalStateException("Realm cannot clear its schema when previously configured to use an asset file by calling assetFile().");
    }
    realmConfigBuilder.deleteRealmIfMigrationNeeded = true;
    realmConfig = realmConfigBuilder.build();

    Realm.setDefaultConfiguration(realmConfig);

    ViewTarget.e();

    aur mobileAdsSettings = aur.a();
    synchronized (aur.a) {
      if ((mobileAdsSettings.b == null)) {
        if (this == null) {
          throw new IllegalArgumentException("Context cannot be null.");
        }
        try {
          if (false) {
            throw (RemoteException) null;
          }
          asj adsSettings = ass.b();
          mobileAdsSettings.b = asj.a(this, false, new aso(adsSettings, this));
          mobileAdsSettings.b.a();
          mobileAdsSettings.b.a("ca-app-pub-0000000000000000~0000000000", ObjectWrapper.wrap(new aus(mobileAdsSettings, this)));
        } catch (RemoteException e) {
          ia.c("MobileAdsSettingManager initialization failed", e);
        }
      }
    }

    // Runs off the main thread while connection is assigned only further down, so this first
    // request can lack gender and birthday; later refreshes from onLocationUpdated or
    // onProfileSubmitted add them.
    AsyncTask.execute(new Runnable() {
      @Override
      public final void run() {
        refreshAdRequest();
      }
    });

    // Each manager is built only while its field is still null, and receives this App so it can
    // reach the others.
    if (null == connection) {
      connection = new Connection(this);
    }

    if (null == chatManager) {
      chatManager = new ChatManager(this);
    }

    if (null == matchManager) {
      matchManager = new MatchManager(this);
    }

    if (null == settings) {
      settings = new DiscoveryManager(this);
    }

    if (null == locationTracker) {
      locationTracker = new LocationTracker(this);
    }

    if (null == sessionManager) {
      // PushTokenSender is constructed on a background thread, so sessionManager can still be null
      // for a while after onCreate returns.
      AsyncTask.execute(new Runnable() {
        @Override
        public final void run() {
          sessionManager = new PushTokenSender(App.this);
        }
      });
    }

  }

  public final void refreshAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();

    if (null != connection) {
      // "male" maps to 1, "female" to 2, and anything else, including a missing value read as
      // "unknown", to 0.
      int genderId = 0;
      switch (connection.profile.optString("gender", "unknown")) {
        case "male":
          genderId = 1;
          break;
        case "female":
          genderId = 2;
          break;
      }
      builder.setGender(genderId);
      if (null != locationTracker) {
        Location location = locationTracker.lastLocation;
        if (null != location) {
          builder.setLocation(location);
        }
      }
      // optInt yields 0 for a missing key, so a profile lacking any one of day, month or year gets
      // no birthday; day 14, month 3, year 1990 yields 14 March 1990.
      if (0 < connection.profile.optInt("birthDay")
          && 0 < connection.profile.optInt("birthMonth")
          && 0 < connection.profile.optInt("birthYear")) {
        // birthMonth counts from 1 and GregorianCalendar months from 0, so a birthMonth of 3 gives
        // March.
        Calendar birthDate = new GregorianCalendar(connection.profile.optInt("birthYear"),
            connection.profile.optInt("birthMonth") - 1,
            connection.profile.optInt("birthDay"));
        builder.setBirthday(birthDate.getTime());
      }
    }

    adRequest = builder.build();

    // The refresh may run on a background thread, so the ad reload is posted to the home screen's
    // UI thread; with no home screen registered the new request just waits in adRequest.
    if (null != homeActivity) {
      HomeActivity home = homeActivity;
      home.runOnUiThread(new AdRefreshRunnable(home));
    }

  }

  /**
   * A new location goes into the ad request.
   */
  public final void onLocationUpdated() {
    refreshAdRequest();
  }

  /**
   * The completed profile (gender, birth date) goes into the ad request.
   */
  public final void onProfileSubmitted() {
    refreshAdRequest();
  }

  /**
   * The ad settings are static fields of AdConfig that the handshake fills in.
   */
  public final AdConfig createAdConfig() {
    return new AdConfig();
  }

  public final UserData userData = new UserData();

  /**
   * The user's local data: the stored matches and the profile received in the handshake.
   */
  public final class UserData {
    /**
     * Drops all stored matches, replaces the profile with an empty JSON object and marks the
     * connection unauthenticated; a later refreshAdRequest then sends gender 0 and no birthday.
     */
    public final void clear() {
      if (null != matchManager) {
        matchManager.clearMatches();
      }
      if (null != connection) {
        connection.profile = new org.json.JSONObject();
        connection.isAuthenticated = false;
      }
    }
  }

  /**
   * With shouldSetOrUnset true, stores newActivity in the field chosen by identifier, cast to that
   * screen's class, and returns true. With false, it clears the field only if it still holds this
   * very instance, otherwise returns false, so an older screen finishing after a newer one
   * registered keeps the newer reference. For example, home A set, then home B set, then A
   * unsetting returns false and homeActivity stays B.
   */
  public final boolean updateActivity(ActivityIdentifier identifier, Activity newActivity, boolean shouldSetOrUnset) {

    switch (identifier) {
      case launchActivity:
        if (shouldSetOrUnset || launchActivity == newActivity) {
          launchActivity = shouldSetOrUnset ? (LaunchActivity) newActivity : null;
        } else {
          return false;
        }
        break;
      case setupActivity:
        if (shouldSetOrUnset || setupActivity == newActivity) {
          setupActivity = shouldSetOrUnset ? (SetupActivity) newActivity : null;
        } else {
          return false;
        }
        break;
      case homeActivity:
        if (shouldSetOrUnset || homeActivity == newActivity) {
          homeActivity = shouldSetOrUnset ? (HomeActivity) newActivity : null;
        } else {
          return false;
        }
        break;
      case searchActivity:
        if (shouldSetOrUnset || searchActivity == newActivity) {
          searchActivity = shouldSetOrUnset ? (SearchActivity) newActivity : null;
        } else {
          return false;
        }
        break;
      case chatActivity:
        if (shouldSetOrUnset || chatActivity == newActivity) {
          chatActivity = shouldSetOrUnset ? (ChatActivity) newActivity : null;
        } else {
          return false;
        }
        break;
      default:
        Timber.e("Unknown processActivity class");
        return false;
    }

    return true;
  }

  /**
   * Written together with currentActivity in setCurrentActivity, so the two differ only when the
   * public currentActivity field is assigned directly.
   */
  private Activity fallbackActivity;
  public final void setCurrentActivity(Activity activity) {
    currentActivity = activity;
    fallbackActivity = activity;
  }

  /**
   * Tries currentActivity, then fallbackActivity, then launchActivity, and returns null when none
   * is set.
   */
  public final Activity getCurrentActivity() {
    if (null != currentActivity) {
      return currentActivity;
    } else if (null != fallbackActivity) {
      return fallbackActivity;
    } else {
      return launchActivity;
    }
  }

  public final void logEvent(String category, String action) {
    // "&ec" and "&ea" are the analytics hit keys for event category and action.
    if (null != getAnalyticsTracker()) {
      com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
      eventBuilder.set("&ec", category);
      eventBuilder.set("&ea", action);
      getAnalyticsTracker().send(eventBuilder.build());
    }
  }

  // Forwards everything above debug level to crash reporting.
  private static final class CrashLogTree extends Timber.Tree {

    @Override
    protected final void log(int priority, String tag, String message, Throwable t) {
      if (priority == Log.VERBOSE || priority == Log.DEBUG) {
        return;
      }

      // Each kept entry becomes a crash log line, for example tag "Chat" at Log.ERROR (6) with
      // message "lost" gives "Chat (P6): lost".
      FirebaseCrash.log(tag + " (P" + priority + "): " + message);

      // A throwable is reported on its own only at ERROR and WARN; INFO or ASSERT entries carrying
      // a throwable log just their message.
      if (t != null) {
        if (priority == Log.ERROR) {
          FirebaseCrash.report(t);
        } else if (priority == Log.WARN) {
          FirebaseCrash.report(t);
        }
      }
    }
  }
}
