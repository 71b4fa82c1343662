/*
 * Patch that runs at the WhenResume opportunity and shows the action bar through AppUtils, but
 * only when the device serial number starts with H6; any other device returns unchanged.
 */
package com.peldatix.patch;

import android.content.Context;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;

public class PatchShowActionBar implements IPatch {
    @Override
    public PatchOpportunities getOpportunity() {
        return PatchOpportunities.WhenResume;
    }

    @Override
    public void doPatch(Context context, ApplicationContext appctx) {
        if (!DeviceCompat.getSerialNo(context).startsWith("H6"))
            return;

        AppUtils.showActionBar(context);
    }
}
