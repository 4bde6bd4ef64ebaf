/*
 * Shows the partner's gender and age on the search card, puts the placeholder text in the distance
 * field, and makes the card visible again after initSearch hid it.
 * SearchActivity.displayPartnerProfile posts it to the UI thread.
 */
package com.galvilio.strangers.activities;

import android.view.View;
import android.widget.TextView;

import com.galvilio.strangers.R;
import com.galvilio.strangers.data.GenderFormatter;

import java.util.Locale;

/**
 * This runnable sets the gender and age text and makes the floating card views visible
 */
public final class SearchDetailsRunnable implements Runnable {
    final SearchActivity activity;
    final byte gender;
    final int age;

    /**
     * The age arrives as a byte widened to int, so stored values range from −128 to 127.
     */
    public SearchDetailsRunnable(SearchActivity activity, byte gender, int age) {
        this.activity = activity;
        this.gender = gender;
        this.age = age;
    }

    @Override
    public final void run() {
        ((TextView) activity.findViewById(R.id.genderText)).setText(GenderFormatter.format(gender));
        TextView ageText = activity.findViewById(R.id.ageText);
        // An age of 0 or any negative value shows the unknown text instead of a number.
        if (age > 0) {
            ageText.setText(String.format(Locale.getDefault(), "%d", age));
        } else {
            ageText.setText(R.string.profile_gender_unknown);
        }

        ((TextView) activity.findViewById(R.id.distanceText)).setText(R.string.profile_gender_unknown);

        // Shows the card again after it was hidden when initSearch reset the UI.
        activity.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
    }
}
