// Stand-in for Google Mobile Ads' AdRequest (obfuscated name c_2) and its Builder a_2:
// a(int) setGender, a(Location) setLocation, a(Date) setBirthday, a() build.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public final class c_2 {
    public final int gender;
    public final Location location;
    public final Date birthday;

    private c_2(a_2 builder) {
        gender = builder.gender;
        location = builder.location;
        birthday = builder.birthday;
    }

    public static final class a_2 {
        private int gender;
        private Location location;
        private Date birthday;

        public a_2 a(int gender) {
            this.gender = gender;
            return this;
        }

        public a_2 a(Location location) {
            this.location = location;
            return this;
        }

        public a_2 a(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
