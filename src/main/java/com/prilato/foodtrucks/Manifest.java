/*
 * Defines one string constant naming a messaging permission.
 */
package com.prilato.foodtrucks;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.forcetouches.foodtrucks.permission.C2D_MESSAGE";
    }
}
