/*
 * Holds the app-specific C2D message permission name as a string.
 */
package com.welmero.faithjournal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welmero.faithjournal.permission.C2D_MESSAGE";
    }
}
