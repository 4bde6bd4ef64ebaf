package com.galvilio.strangers.data;

import com.galvilio.strangers.R;

/**
 * Turns a gender code (0 unknown, 1 male, 2 female) into the string resource to show.
 */
public final class GenderFormatter {

    private GenderFormatter() {
    }

    public static int format(byte gender) {
        switch (gender) {
            case 1:
                return R.string.profile_gender_male;
            case 2:
                return R.string.profile_gender_female;
            default:
                return R.string.profile_gender_unknown;
        }
    }
}
