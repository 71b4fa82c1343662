/*
 * Keeps one shared ResApplicant that binds to a shared-resource service and, once connected,
 * registers and locks resource 2022. Binding retries are capped by tryNumber, and each retry
 * happens only after a broadcast of event 1 for that resource returns 0. The listener does the
 * locking when the service connects. When the server sends event 0, the listener broadcasts,
 * unlocks and unbinds.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.content.ComponentName;
import android.os.RemoteException;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.sharedres_core.IResApplicantEventHandler;
import com.draronex.sharedres_core.IResServer;
import com.draronex.sharedres_core.ResApplicant;

public class BocshResourcesShare {
    private static BocshResourcesShare share;
    private ResApplicant applicant = null;
    int tryNumber = 0;
    /**
     * The listener field is set by its initializer before this constructor body runs, so
     * addEventListener receives a non-null handler.
     */
    private BocshResourcesShare() {
        applicant = new ResApplicant(AppContextProvider.getContext());
        applicant.addEventListener(listener);
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static BocshResourcesShare getInstance() {
        if (share == null) {
            share = new BocshResourcesShare();
        }
        return share;
    }

    public void bind() {
        // tryNumber starts at 0 and is never reset, so at most four attempts run (0 through 3).
        // Any bind() after that returns at once.
        if(tryNumber > 3) {
            return;
        }
        tryNumber ++;
        // The lock is asked for once the service is connected (onResServiceConnected).
        if(!applicant.bind()) {
            if(sendEvent()) {
                // Retries only when the broadcast reports success (0). Each retry uses up one of
                // the capped attempts.
                bind();
            }
            
        }

    }
    public boolean sendEvent() {
        // True only when broadcastEvent returns 0 for event 1 on resource 2022.
        return applicant.broadcastEvent(2022, 1, null) == 0;

    }

    public void unBind() {
        applicant.unbind();
    }
    public boolean lockResource() {
        // Passes 30*60*1000 = 1,800,000, which is 30 minutes if read as milliseconds. Success is a
        // return of 0.
        return applicant.lockResource(2022, 30*60*1000L) == 0;
    }
    public void unlockResource() {
        applicant.unlockResource(2022);
    }
    public void finish() {
        applicant.unbind();
    }

    private IResApplicantEventHandler listener = new IResApplicantEventHandler() {
        @Override
        public void onResServiceConnected(IResServer iResourceServer) {
            applicant.registerResource(2022, 1);
            // On a failed lock, retries the lock once, and only if the broadcast succeeds.
            if( !lockResource())  { //锁定出现失败状态
                if( sendEvent() ) {
                    lockResource();
                }
            }
        }

        @Override
        public void onResServerEvent(String sender, int resId, int event, String eventData) throws RemoteException {
            Log.d("LXH", "Received event " + event + " from " + sender + " resId=" + resId + ",data=" + eventData);
            // Only event 0 gets a reply. Other events are just logged.
            if (event == 0) {
                applicant.broadcastEvent(2022, 1, null);
                applicant.unlockResource(2022);
                finish();
            }
        }

        @Override
        public void onResServiceDisconnected(ComponentName componentName) {

        }

        @Override
        public void onResServiceDeath(ComponentName componentName) {

        }
    };


}
