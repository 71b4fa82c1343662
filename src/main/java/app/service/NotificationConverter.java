/*
 * Parses a JSON string into a ServiceInvokeNotification; ServiceClient hands a converter to its
 * ClientProxy.
 */
package app.service;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

public interface NotificationConverter {

    ServiceInvokeNotification convertFromJSON(String jsonObj);
}
