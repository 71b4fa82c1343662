/*
 * Android service that hosts the DAVM implementation. onCreate builds one DAVMServiceImpl from the
 * base class's registries and processor and exposes it as the binder, and onDestroy drops the
 * reference.
 */
package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.framework.AIDLService;

public class DAVMService extends AIDLService {
    public DAVMServiceImpl serviceImpl;

    @Override
    public final void onCreate() {
        super.onCreate();

        if (serviceImpl == null) {
            binder = serviceImpl = new DAVMServiceImpl(DAVMService.this, clientRegistry, serviceRegistry, processor);
        }
    }

    @Override
    public final void onDestroy() {
        serviceImpl = null;
        super.onDestroy();
    }
}
