package com.draronex.diagnostic.framework;

import java.util.HashMap;

public final class Defaults {

    /**
     * Always 0; set once in the static block.
     */
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        new HashMap<>();
    }

}
