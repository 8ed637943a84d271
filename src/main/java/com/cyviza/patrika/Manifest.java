/*
 * Holds the app-specific permission name as a compile-time string constant.
 */
package com.cyviza.patrika;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyviza.patrika.permission.C2D_MESSAGE";
    }
}
