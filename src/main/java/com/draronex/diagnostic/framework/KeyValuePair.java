package com.draronex.diagnostic.framework;

import java.io.Serializable;

public final class KeyValuePair implements Serializable {

    /**
     * Both fields are public and start null; nothing validates them.
     */
    public String Key;
    public String Value;

}
