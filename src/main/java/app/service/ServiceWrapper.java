/*
 * Shared state for one client's binding: context, action, connector, proxy, interface and the
 * registration flag. It also holds the bind and unbind calls that ServiceClient and
 * ServiceConnector go through.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.IServiceInterface;
import com.draronex.diagnostic.fwcom.servicedriver.ClientProxy;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceWrapper {

    public ServiceConnector connection;
    public Context context;
    public String action;
    public ServiceClient owner;
    public ClientProxy proxy;
    public AtomicBoolean bound;
    public ServiceClient client;
    public IServiceInterface serviceInterface;

    public final boolean bindService() {

        boolean ret = false;

        // Already registered counts as success, and no new bind is made.
        if (this.bound.get()) {
            ret = true;
        } else {

            Intent intent = new Intent();
            String action = this.action;
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }

            Context context = this.context;

            // Limits the intent to this app's package, so only a service in the same app can
            // match; with an empty action the intent carries just the package.
            intent.setPackage(context.getPackageName());

            try {
                ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                // A refused bind still releases the connection. An exception leaves ret false.
                if (!ret) {
                    unbindService();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    public final void unbindService() {
        // Any exception, such as the connection not being registered, is printed and swallowed, so
        // callers can unbind unconditionally.
        try {
            this.context.unbindService(this.connection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
