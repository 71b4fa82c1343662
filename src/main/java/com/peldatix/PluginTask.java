/*
 * Runs one plugin action and reports the outcome through the plugin's retResult with the same
 * callback context. Action 0 empties the diagnostic report table. Any other action value toggles
 * the rear flash torch. The torch branch keeps its state in the static ProgressHandler.instance,
 * which is created on first use and dropped again once the torch is switched off, so successive
 * runs alternate between on and off.
 */
package com.peldatix;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import com.draronex.appcore.report.ReportDao;
import com.draronex.diagnostic.framework.AppContextProvider;

import org.apache.cordova.CallbackContext;

import torch.ProgressHandler;

public final class PluginTask implements Runnable {
    public final int action;
    public final DiagnosticApplicationPlugin plugin;
    public final CallbackContext callbackContext;

    public PluginTask(DiagnosticApplicationPlugin plugin, CallbackContext callbackContext, int action) {
        this.action = action;
        this.plugin = plugin;
        this.callbackContext = callbackContext;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // The DAO is reached through the static application context, so that context and
                // its components must already be set up before this task runs.
                final ReportDao reportDao = DiagnosticApplicationPlugin.applicationContext.appComponents.dbHolder.reportDao;
                boolean result = false;
                try {
                    result = reportDao.database.execute("DELETE FROM diag_report;", null);
                } catch (Exception e) {
                    // a failed delete is reported as FAILURE
                }
                Log.e("deleteAllReport", "deleteAllDiagnoseReports() result: " + result);
                this.plugin.retResult(this.callbackContext, result ? "SUCCESS" : "FAILURE", false);
                break;
            }
            default: {
                // Lazily creates the shared handler with the system camera manager; the instance
                // is null before the first run and after a run that switched the torch off.
                if (ProgressHandler.instance == null) {
                    ProgressHandler handler = new ProgressHandler();
                    handler.cameraManager = (CameraManager) AppContextProvider.get().getSystemService(Context.CAMERA_SERVICE);
                    ProgressHandler.instance = handler;
                }
                ProgressHandler flash = ProgressHandler.instance;
                String status;
                try {
                    // Also covers a handler whose manager was cleared while the instance itself
                    // stayed set.
                    if (flash.cameraManager == null) {
                        flash.cameraManager = (CameraManager) AppContextProvider.get().getSystemService(Context.CAMERA_SERVICE);
                    }
                    // Toggle the torch of every back camera that has a flash unit
                    final boolean newTorchState = !flash.torchOn;
                    // The new state is computed once, before the loop, so every matching camera
                    // gets the same value; for example torchOn false gives true for each rear
                    // camera with a flash. If no camera matches, torchOn keeps its old value.
                    for (String cameraId : ((CameraManager) flash.cameraManager).getCameraIdList()) {
                        CameraCharacteristics characteristics = ((CameraManager) flash.cameraManager).getCameraCharacteristics(cameraId);
                        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK) {
                            flash.torchOn = newTorchState;
                            ((CameraManager) flash.cameraManager).setTorchMode(cameraId, newTorchState);
                        }
                    }
                    // Release the camera manager once the torch is off
                    if (!flash.torchOn) {
                        // After a switch-off both references are cleared, so the next run builds a
                        // fresh handler and turns the torch on again.
                        flash.cameraManager = null;
                        ProgressHandler.instance = null;
                    }
                    status = "SUCCESS";
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any camera error, such as one from getCameraIdList or setTorchMode, is
                    // reported as FAILURE; torchOn may by then already hold the new state, because
                    // it is assigned before setTorchMode is called.
                    status = "FAILURE";
                }
                this.plugin.retResult(this.callbackContext, status, false);
                break;
            }
        }
    }
}
