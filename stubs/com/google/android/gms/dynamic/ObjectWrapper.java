// Stand-in for Play services' ObjectWrapper.
package com.google.android.gms.dynamic;

/**
 * Has no unwrap, unlike Play services' ObjectWrapper.
 */
public final class ObjectWrapper {
    private final Object wrapped;

    private ObjectWrapper(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static ObjectWrapper wrap(Object object) {
        return new ObjectWrapper(object);
    }
}
