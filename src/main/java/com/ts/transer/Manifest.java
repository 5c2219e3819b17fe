package com.ts.transer;

public final class Manifest {
    /**
     * Holds custom permission names as string constants for use in code.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ts.transer.permission.C2D_MESSAGE";
        // A signature permission that the app alone holds: below API 33, where a receiver cannot be
        // registered not exported, the app registers its receivers with it, so that broadcasts
        // from other apps do not reach them.
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED = "com.ts.transer.permission.DYNAMIC_RECEIVER_NOT_EXPORTED";
    }
}
