/*
 * Splash screen that registers itself with the app, reports any incoming App Link to analytics on
 * a background thread, and then waits for the shared Connection before moving on. On each resume
 * it either opens the next screen at once, when the connection is already connected and ready, or
 * starts a connection attempt whose outcome comes back through onConnectionReady or showError. A
 * rejection passed in the intent extras "errorCode" and "errorMessage" is shown as a blocking
 * dialog that ends the activity, both at creation and on a new intent. Stopping the activity
 * closes the connection only while this activity is still the app's current one.
 */
package com.galvilio.strangers.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import bolts.MeasurementEvent;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.logic.Connection;

import java.lang.reflect.Method;

import timber.log.Timber;

public class LaunchActivity extends BaseActivity {

    private boolean launched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Alias for the activity, needed inside the anonymous Runnable where this would refer to
        // the Runnable.
        final LaunchActivity me = this;
        super.onCreate(savedInstanceState);
        // Registers this instance under launchActivity; onDestroy makes the matching call with
        // false, so the two calls must stay paired.
        app.updateActivity(App.ActivityIdentifier.launchActivity, this, true);

        // init FirebaseAnalytics
        FirebaseAnalytics.getInstance(this);

        // handle App Link if any
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread through AsyncTask.execute, so only analytics work
                // happens here and no views are touched. The link comes from the "target_url"
                // string in the "al_applink_data" bundle; when either is missing, targetUrl stays
                // null and the deferred lookup below is used instead.
                Uri targetUrl = null;
                Intent intent = me.getIntent();
                Bundle appLinkData = intent.getBundleExtra("al_applink_data");
                if (appLinkData != null) {
                    String targetUrlString = appLinkData.getString("target_url");
                    if (targetUrlString != null) {
                        // report the inbound App Link navigation as a bolts measurement event
                        Bundle eventArgs = new Bundle();
                        if (intent != null) {
                            Bundle inboundData = intent.getBundleExtra("al_applink_data");
                            if (inboundData != null) {
                                // The event arguments are built by bolts from the inbound link
                                // data under the "al_nav_in" event name.
                                eventArgs = MeasurementEvent.getApplinkLogData(me, "al_nav_in", inboundData, intent);
                            } else {
                                Uri data = intent.getData();
                                if (data != null) {
                                    eventArgs.putString("intentData", data.toString());
                                }
                                Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    for (String key : extras.keySet()) {
                                        eventArgs.putString(key, MeasurementEvent.objectToJSONString(extras.get(key)));
                                    }
                                }
                            }
                        }
                        MeasurementEvent event = new MeasurementEvent(me, "al_nav_in", eventArgs);
                        if (event.name == null) {
                            Log.d(event.getClass().getName(), "Event name is required");
                        }
                        try {
                            // The broadcast helper is looked up by class name through reflection
                            // and called as getInstance(Context) and then sendBroadcast(Intent).
                            // Any failure, such as a missing class or method, lands in the catch
                            // and is only logged, so the URL below is still parsed and reported.
                            Class<?> broadcastManagerClass = Class.forName("android.support.v4.a.c");
                            Method getInstance = broadcastManagerClass.getMethod("getInstance", Context.class);
                            Method sendBroadcast = broadcastManagerClass.getMethod("sendBroadcast", Intent.class);
                            Object broadcastManager = getInstance.invoke(null, event.appContext);
                            // The event is broadcast with the action
                            // "com.parse.bolts.measurement_event", carrying the event name and the
                            // argument bundle as extras.
                            Intent eventIntent = new Intent("com.parse.bolts.measurement_event");
                            eventIntent.putExtra("event_name", event.name);
                            eventIntent.putExtra("event_args", event.args);
                            sendBroadcast.invoke(broadcastManager, eventIntent);
                        } catch (Exception e) {
                            Log.d(event.getClass().getName(),
                                    "LocalBroadcastManager in android support library is required to raise bolts event.");
                        }
                        targetUrl = Uri.parse(targetUrlString);
                    }
                }
                // Direct link: the URL's campaign parameters are attached to a screen view hit, so
                // a target URL carrying utm_source=fb yields a hit with that campaign source.
                if (targetUrl != null) {
                    // original intent contained a valid App Link
                    Timber.i("AppLink Early: " + targetUrl.toString());
                    app.getAnalyticsTracker()
                            .send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(targetUrl.toString()).build());
                } else {
                    // wait for FB SDK to do another query for App Link
                    AppLinkData.fetchDeferredAppLinkData(me, new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            // The deferred result may be null or lack a target URI, and then
                            // nothing is sent; otherwise the same kind of campaign screen view is
                            // sent as for a direct link.
                            if (appLinkData != null && appLinkData.targetUri != null) {
                                // FB callback contained a valid App Link
                                Timber.i("AppLink Late: " + appLinkData.targetUri.toString());
                                app.getAnalyticsTracker()
                                        .send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(appLinkData.targetUri.toString()).build());
                            }
                        }
                    });
                }
            }
        });

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // color the spinner with a color filter, setIndeterminateTintList is not available here
            ProgressBar progress = findViewById(R.id.progressSpinner);
            progress.getIndeterminateDrawable()
                    .setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.white),
                            android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // add some simple fade in animation
        RelativeLayout layout = findViewById(R.id.launchRelativeLayout);
        // Fades the root layout up to full opacity over 1000 ms, starting from whatever alpha the
        // layout has when created.
        layout.animate()
                .alpha(1f)
                .setDuration(1000)
                .start();

        // When handleRejection shows a dialog, the version bookkeeping below is skipped and the
        // stored value is left untouched.
        if (!handleRejection(getIntent())) {
            // The stored "appVersionCode" preference defaults to 0 when absent, so a first install
            // also counts as different and gets 72 written; an equal value skips the write.
            int appVersionCode = 72;
            // check, if this is the first run after an app upgrade
            int oldVersionCode = PreferenceManager
                    .getDefaultSharedPreferences(app.getApplicationContext())
                    .getInt("appVersionCode", 0);
            if (oldVersionCode != appVersionCode) {
                PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext())
                        .edit().putInt("appVersionCode", appVersionCode).apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, mirroring the registration in onCreate.
        app.updateActivity(App.ActivityIdentifier.launchActivity, this, false);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // connect, if we are currently not
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread on every resume. Both isConnected() and the ready flag
                // must hold to skip connecting; if either is false, connect() starts a new
                // attempt.
                Connection connection = app.connection;
                if (connection.isConnected() && connection.ready) {
                    launchHome(connection.userIdentifierChanged);
                } else {
                    connection.connect();
                }
            }
        });
    }

    @Override
    public void onStop() {
        Timber.v("onStop");
        
        Connection connection = app.connection;
        if (connection != null && this.equals(app.getCurrentActivity())) {
            // disconnect only while this is still the current activity
            connection.disconnect(false);
        }

        super.onStop();
    }

    /**
     * Opens SetupActivity when userIdentifierChanged is true and HomeActivity otherwise, so
     * launchHome(true) leads to setup. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
     * existing instance of the target in the task.
     */
    public final void launchHome(boolean userIdentifierChanged) {
        Timber.i("Launching HomeActivity...");
        Intent homeIntent = new Intent(this, (userIdentifierChanged ? SetupActivity.class : HomeActivity.class));
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    /**
     * Called by Connection on the UI thread once the handshake has succeeded.
     */
    public final void onConnectionReady(boolean userIdentifierChanged) {
        launchHome(userIdentifierChanged);
    }

    /**
     * Called by Connection when connecting failed; RetryStatusRunnable posts its own UI work.
     */
    public final void showError(boolean wasReady) {
        // The flag is passed on as connectionLost, which picks the lost-connection toast over the
        // failed-connection one.
        new RetryStatusRunnable(this, wasReady).run();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The result is ignored here; a new intent without an "errorCode" extra changes nothing.
        handleRejection(intent);
    }

    /**
     * Returns false without any UI when the intent lacks an "errorCode" extra, which reads as -1.
     * Otherwise it shows the dialog and returns true.
     */
    private boolean handleRejection(Intent intent) {
        final int errorCode = intent.getIntExtra("errorCode", -1);
        if (errorCode == -1)
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(R.string.handshake_reject_title);

        String msg = intent.getStringExtra("errorMessage");
        // A non-empty "errorMessage" extra wins; only a null or empty one falls back to a string
        // chosen by code: 1 maintenance, 2 update, anything else unknown. For example, errorCode 2
        // with no message shows handshake_reject_update.
        if (msg == null || msg.length() == 0) {
            int id;
            switch (errorCode) {
                case 1:
                    id = R.string.handshake_reject_maintenance;
                    break;

                case 2:
                    id = R.string.handshake_reject_update;
                    break;

                default:
                    id = R.string.handshake_reject_unknown;
                    break;
            }
            msg = getResources().getString(id);
        }
        alertDialog.setMessage(msg);

        // Back presses and outside taps cannot dismiss the dialog, so the activity can only end
        // through the Close button, which dismisses it and calls finish().
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.show();
        return true;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.launch_layout;
    }
}
