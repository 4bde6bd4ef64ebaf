package com.galvilio.strangers.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.ProfileActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.galvilio.strangers.logic.Connection;

import util.log.AppLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Until onAttach binds a SetupActivity or ProfileActivity, the listener does nothing, so calls
     * to onProfileReady never need a null check.
     */
    private static ProfileReadyListener noOpCallback = new ProfileReadyListener() {
        @Override
        public void onProfileReady(Fragment fragmentInstance) {

        }
    };

    // Dialog for date of birth picker
    private DatePickerDialog datePickerDialog;
    // Callback that is run when profile is ready
    private ProfileReadyListener profileCallback = noOpCallback;
    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy",
            Locale.getDefault());
    private boolean loginRequested = false;
    public CallbackManager callbackManager;

    // Switch the Facebook button text and hide manual profile entry when authenticated

    private void updateLoginButtons(Boolean isAuthenticated) {
        Button fbButton = mView.findViewById(R.id.buttonFacebookLogin);
        fbButton.setText(isAuthenticated ? R.string.profile_fb_logout
                : R.string.com_facebook_loginview_log_in_button_long);

        // If authenticated, hide manual profile data view
        View profileView = mView.findViewById(R.id.manualProfileContainer);
        // When authenticated, manual profile entry is hidden, since the profile comes from
        // Facebook.
        profileView.setVisibility(isAuthenticated ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create facebook callbackmanager for receiving call backs
        callbackManager = new CallbackManagerImpl();
        final Connection connection = ((App) getActivity().getApplication()).connection;
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppLog.info("Facebook Login success");

                // Login starts with only "public_profile"; on the first success after the button
                // press, if "user_birthday" is not yet granted, a second login is started asking
                // for it. loginRequested is cleared either way, so the second success goes
                // straight to server authentication instead of looping.
                if (loginRequested && !loginResult.accessToken.permissions.contains("user_birthday")) {
                    // Extended permission not granted yet, request through re-authorization
                    LoginManager.getInstance().logInWithReadPermissions(ProfileFragment.this, Arrays.asList("public_profile", "user_birthday"));
                    loginRequested = false;
                } else {
                    loginRequested = false;
                    // Authenticate with facebook token with the server
                    connection.authenticate(loginResult.accessToken.token);
                    // Notify the listener that the profile is ready
                    profileCallback.onProfileReady(ProfileFragment.this);
                    ((App)getActivity().getApplication()).logEvent("FacebookLogin", "Success");
                }
            }

            @Override
            public void onCancel() {
                // If user somehow decides to cancel the login dialog, still check if we have a valid token - if so, authenticate
                if (AccessToken.getCurrentAccessToken() != null && !new Date().after(AccessToken.getCurrentAccessToken().expires)) {
                    AppLog.info("Facebook Login success");
                    // Authenticate with facebook token with the server
                    connection.authenticate(AccessToken.getCurrentAccessToken().token);
                    // Notify the listener that the profile is ready
                    profileCallback.onProfileReady(ProfileFragment.this);
                    ((App)getActivity().getApplication()).logEvent("FacebookLogin", "Success");
                } else {
                    AppLog.info("Facebook Login cancelled");
                    ((App)getActivity().getApplication()).logEvent("FacebookLogin", "Cancel");
                }
            }

            @Override
            public void onError(FacebookException error) {
                AppLog.warn("Facebook Login exception: " + error.toString());
                ((App)getActivity().getApplication()).logEvent("FacebookLogin", "Exception");
            }
        });
    }

    // Callback listener for setup callbacks to update setup stage
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Assign a SetupActivity or ProfileActivity parent as callback
        // listener
        if (context instanceof SetupActivity) {
            profileCallback = (SetupActivity) context;
        } else if (context instanceof ProfileActivity) {
            profileCallback = (ProfileActivity) context;
        } else {
            // For any other host activity the no-op listener stays in place, and profile-ready
            // events are dropped.
            AppLog.warn("Didn't bind callbacks. Unknown context.");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("Activity result");
        // Facebook login results come back through the activity result, so the callback manager
        // has to see every result here, or the callback registered in onCreate() never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container,
                false);

        // Wire DOB field to click popup dialog
        rootView.findViewById(R.id.dobEdit).setOnClickListener(this);
        // Wire buttons
        rootView.findViewById(R.id.buttonSkipLogin).setOnClickListener(this);
        rootView.findViewById(R.id.buttonFacebookLogin).setOnClickListener(
                this);

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Profile birthday picker dialog
        datePickerDialog = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        EditText editText = mView.findViewById(R.id.dobEdit);
                        calendar.set(year, monthOfYear, dayOfMonth);
                        editText.setText(dateFormat.format(calendar.getTime()));

                        // Update JSON profile
                        Connection connection = ((App) getActivity().getApplication()).connection;
                        // Selections are written only when a connection with a loaded profile
                        // exists; otherwise only the visible text changes.
                        if (connection != null && connection.profile != null) {
                            try {
                                connection.profile.put("birthDay", dayOfMonth);
                                // The picker reports months from 0 to 11, but the profile stores
                                // them from 1 to 12, so picking March 5 1990 stores birthMonth 3.
                                // The populate code in onStart() subtracts 1 again before it calls set
                                // and updateDate.
                                connection.profile.put("birthMonth", monthOfYear + 1);
                                connection.profile.put("birthYear", year);
                            } catch (JSONException e) {
                                AppLog.warn("Unable to put birthday data in JSON profile");
                            }
                        }
                    }
                }, 1990, 0, 1);
        // Allow choosing only since low limit
        final Calendar lowLimit = Calendar.getInstance();
        // The oldest birth date that can be picked is exactly 99 years before today.
        lowLimit.add(Calendar.YEAR, -99); // Sum hard limit of user age
        datePickerDialog.getDatePicker().setMinDate(
                lowLimit.getTimeInMillis());
        // Allow choosing only until high limit
        final Calendar highLimit = Calendar.getInstance();
        // The youngest birth date that can be picked is exactly 16 years before today, so the
        // picker cannot produce an age under 16.
        highLimit.add(Calendar.YEAR, -16); // Sum hard limit of user age
        datePickerDialog.getDatePicker().setMaxDate(
                highLimit.getTimeInMillis());

        // Gender radio button click listener
        RadioGroup radioGroup = mView.findViewById(R.id.rGender);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String gender = null;
                switch (checkedId) {
                    case R.id.rButtonMale:
                        gender = "male";
                        break;
                    case R.id.rButtonFemale:
                        gender = "female";
                        break;
                    default:
                        // Clearing the selection, or any unknown id, stores "unknown". The skip
                        // path treats that value as no gender chosen.
                        gender = "unknown";
                        break;
                }
                try {
                    Connection connection = ((App) getActivity().getApplication()).connection;
                    if (connection != null && connection.profile != null)
                        connection.profile.put("gender", gender);
                } catch (JSONException e) {
                    AppLog.error(e);
                }
            }
        });

        // Get profile
        JSONObject profile = null;
        Connection connection = ((App) getActivity().getApplication()).connection;
        if (connection != null && connection.profile != null) {
            profile = connection.profile;
        }

        // Populate ui
        if (profile == null) {
            AppLog.warn("Can't populate profile. No profile available.");
        } else {
            // Get data from profile with default value in case of failure
            String gender = profile.optString("gender");

            // Set relevant radio button
            if (gender.equals("male") || gender.equals("female")) {
                RadioButton radioButton = mView
                        .findViewById(gender.equals("male") ? R.id.rButtonMale : R.id.rButtonFemale);
                radioButton.setChecked(true);
            }

            // Get birthdate fields, with 0 indicating no date
            int birthDay = profile.optInt("birthDay");
            int birthMonth = profile.optInt("birthMonth");
            int birthYear = profile.optInt("birthYear");
            // optInt returns 0 for a missing or non-numeric field, so a zero in any of the three
            // parts means no birthday is set and both the edit field and the picker keep their
            // defaults.
            if (birthDay > 0 && birthMonth > 0 && birthYear > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(birthYear, birthMonth - 1, birthDay);
                // Update picker, for when user selects spinner
                datePickerDialog.getDatePicker().updateDate(birthYear,
                        birthMonth - 1, birthDay);
                // Update visible edit field
                EditText editText = mView.findViewById(R.id.dobEdit);
                editText.setText(dateFormat.format(calendar.getTime()));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Update login buttons if app instance has a connection
        Connection connection = ((App) getActivity().getApplication()).connection;
        if (connection != null) {
            // With no connection the fragment shows the logged-out state, with the login text and
            // the manual entry form visible.
            updateLoginButtons(connection.isAuthenticated);
        } else {
            updateLoginButtons(false);
        }
        // Update setup activity header and action bar back indicator
        if (getActivity() instanceof SetupActivity) {
            ((SetupActivity) getActivity()).setNavigationState(R.string.profile_title, true);
        }
    }

    // Handle button clicks

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSkipLogin: // Send profile data to server
            {
                // Without a connection or a loaded profile no gender is known, so the gender
                // field is shaken.
                final Connection connection = ((App) getActivity().getApplication()).connection;
                // Handle gender selection
                String gender = (connection == null || connection.profile == null) ? "unknown" : connection.profile.optString("gender",
                        "unknown");
                // The skip path needs a gender and a full birth date in the profile; if either is
                // missing, it shakes the matching field and returns before anything is sent or the
                // listener is called.
                if (gender.equals("unknown")) {
                    shakeView(mView.findViewById(R.id.rGender));
                    return;
                }
                // Handle DOB selection
                if (connection.profile.optInt("birthDay") == 0
                        || connection.profile.optInt("birthMonth") == 0
                        || connection.profile.optInt("birthYear") == 0) {
                    shakeView(mView.findViewById(R.id.dobEdit));
                    return;
                }
                // Profile is complete
                ((App) getActivity().getApplication()).onProfileSubmitted();
                AppLog.debug("sendProfile is called");
                // Update the profile on the server
                JSONObject outgoingProfile = new JSONObject();
                try {
                    // Filter and copy into outgoing profile object
                    outgoingProfile.put("gender", connection.profile.optString("gender", "unknown"));
                    outgoingProfile.put("birthDay", connection.profile.optInt("birthDay"));
                    outgoingProfile.put("birthMonth", connection.profile.optInt("birthMonth"));
                    outgoingProfile.put("birthYear", connection.profile.optInt("birthYear"));

                    JSONObject wrapperObject = new JSONObject();
                    wrapperObject.put("sessionIdentifier", connection.sessionIdentifier);
                    wrapperObject.put("profile", outgoingProfile);
                    connection.emit("updateProfile", wrapperObject);
                } catch (JSONException e) {
                    AppLog.error(e);
                }
                // The listener is told the profile is ready even if building the JSON failed and
                // nothing was emitted.
                profileCallback.onProfileReady(this);
            }
            break;
            case R.id.dobEdit: // Birthday pick
                // The check stops a second show call while the picker is already open, for example
                // after a quick double tap.
                if (!this.datePickerDialog.isShowing())
                    this.datePickerDialog.show();
                break;
            case R.id.buttonFacebookLogin: // Perform facebook login
                Connection connection = ((App) getActivity().getApplication()).connection;
                if (connection == null) break;
                // The button toggles between two actions: when the connection is authenticated it
                // asks for logout confirmation, otherwise it starts a Facebook login.
                if (connection.isAuthenticated) {
                    final Runnable logoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ((App)getActivity().getApplication()).logEvent("FacebookLogin", "Logout");

                            // User wants to log out
                            LoginManager loginManager = LoginManager.getInstance();
                            // The SDK token and profile are cleared and the server connection is
                            // de-authenticated before local user data and the stored
                            // userIdentifier are removed.
                            AccessToken.setCurrentAccessToken(null);
                            Profile.setCurrentProfile(null);
                            loginManager.setExpressLoginStatus(false);
                            connection.authenticate((String) null);
                            updateLoginButtons(false);

                            App app = ((App) getActivity().getApplication());
                            app.userData.clear();
                            // Also log out of the app by clearing the user identifier
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            settings.edit()
                                    .remove("userIdentifier")
                                    .apply();
                            ((App) getActivity().getApplication()).connection.sessionIdentifier = "";
                            // Finish activity to return from whereever
                            getActivity().finish();
                            // Let's disconnect
                            ((App) getActivity().getApplication()).connection.disconnect(true);
                            }
                    };
                    // Ask for confirmation
                    AlertDialog logoutDialog = new AlertDialog.Builder(
                            getContext()).create();
                    logoutDialog.setTitle(R.string.profile_logout_dialog_title);
                    logoutDialog.setMessage(getResources().getString(
                            R.string.profile_logout_dialog_text));
                    // Only the positive button runs the logout.
                    logoutDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                                    .getString(R.string.logout),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    logoutRunnable.run();
                                }
                            });
                    logoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
                                    .getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    logoutDialog.show();
                } else {
                    ((App)getActivity().getApplication()).logEvent("FacebookLogin", "Start");
                    LoginManager.getInstance().logInWithReadPermissions(ProfileFragment.this, Arrays.asList("public_profile"));
                    // The flag is set after starting the login. onSuccess uses it to tell this
                    // first login apart from the birthday re-request.
                    loginRequested = true;
                }
                break;
        }
    }

    private void shakeView(View view) {
        Animation animShake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        view.startAnimation(animShake);
    }

    public interface ProfileReadyListener {
        void onProfileReady(Fragment fragmentInstance);
    }
}
