/*
 * Identity and notify action used when registering with the service, plus a target for incoming
 * notifications.
 */
package app.service;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

public interface ServiceTarget {
    long getId();
    String getNotifyAction();
    void serviceNotify(ServiceInvokeNotification message);
}
