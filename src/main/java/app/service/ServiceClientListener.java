/*
 * Callbacks that a ServiceClient raises on binding, on unbinding and for incoming notifications.
 */
package app.service;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

public interface ServiceClientListener {

    void onServiceConnected(ServiceClient client);

    void onServiceDisconnected(ServiceClient client);


    void onServiceResult(ServiceClient client, ServiceInvokeNotification message);

}
