package com.draronex.sharedres_core;

import android.content.ComponentName;

/**
 * What ServiceConnector reports of its binding to the shared-resource server.
 */
public interface IResServiceConnectorNotify {

    void onResServiceConnected(IResServer server);

    void onResServiceDisconnected(ComponentName name);

    void onResServiceDeath(ComponentName name);
}
