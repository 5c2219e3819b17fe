package com.ts.transer;

public final class Manifest {
    /**
     * Holds custom permission names as string constants for use in code.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ts.transer.permission.C2D_MESSAGE";
    }
}
