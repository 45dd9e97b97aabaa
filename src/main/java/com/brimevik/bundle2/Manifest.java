/*
 * Exposes one permission name as a constant, grouped in a nested permission class.
 */
package com.brimevik.bundle2;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.sampledev.stuntgame.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
