// Stand-in for Google Mobile Ads' AdRequest and its Builder.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public final class AdRequest {
    /**
     * These are public fields here, whereas the real AdRequest exposes them only through getters.
     */
    public final int gender;
    public final Location location;
    public final Date birthday;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        location = builder.location;
        birthday = builder.birthday;
    }

    public static final class Builder {
        private int gender;
        private Location location;
        private Date birthday;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
