package com.draronex.sharedres_core.server;

/**
 * The shared-resource lock service of the app (clients bind it by the action com.draronex.service.SHARED_RES):
 * ResAIDLService with its server.
 */
public class SharedResService extends ResAIDLService {

    public SharedResService() {
        super(new ResServerImpl());
    }
}
