package com.draronex.diagnostic.framework;

public interface ClientDeathListener {

    /**
     * Receives the long token of the client whose death is reported.
     */
    void onClientDeath(long token);

}
