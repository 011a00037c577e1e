package com.obrevik.nussadanraramp3;

/** Small null-safe helpers for comparing objects. */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a.equals(b). */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
