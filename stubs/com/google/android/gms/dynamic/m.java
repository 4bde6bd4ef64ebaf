// Stand-in for Play services' ObjectWrapper (obfuscated name m): a(Object) wrap.
package com.google.android.gms.dynamic;

public final class m {
    private final Object wrapped;

    private m(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static m a(Object object) {
        return new m(object);
    }
}
