package com.peldatix;

import android.os.Process;

// Async task: restart or stop app
public final class RestartTask implements Runnable {

  public final int mode;

  public RestartTask(int mode) {
    this.mode = mode;
  }

  @Override
  public final void run() {
    // Branch based on mode
    switch (this.mode) {
      // Mode 0: restart through the application controller
      case 0:
        DiagnosticApplicationPlugin.applicationContext.controller.restart();
        break;
      default:
        // Sleep 1 second before killing process
        try {
          Thread.sleep(1L * 1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Kill current process
        Process.killProcess(Process.myPid());
    }
  }
}
