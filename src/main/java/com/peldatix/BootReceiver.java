package com.peldatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.diagnosis.storage.LocationPaths;
import app.files.FileUtils;

// BroadcastReceiver: handles diagnose, vehicle and location broadcasts
public class BootReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    // Extract action from intent
    String action = intent.getAction();
    // Handle launch actions (DIAGNOSE, VEHICLE)
    if (!action.equals("com.ralmezo.action.DIAGNOSE") && !action.equals(
        "com.ralmezo.action.VEHICLE")) {
      if (action.equals("com.draronex.location.ACTION")) {
        // Get or create location adapter
        MultiRoleAdapter adapter;

        synchronized (MultiRoleAdapter.class) {
          if (MultiRoleAdapter.instance == null) {
            adapter = new MultiRoleAdapter(0);
            adapter.payload = LocationPaths.internalLocationFile(context);
            MultiRoleAdapter.instance = adapter;
          }

          adapter = MultiRoleAdapter.instance;
        }

        // Extract location JSON from intent extra
        String location = intent.getStringExtra("LOCATION");

        adapter.getClass();

        // Write location to file if not empty
        if (!TextUtils.isEmpty(location)) {
          FileUtils.writeString((String) adapter.payload, location, "UTF-8", false);
        }
      }
      return;
    }

    Intent mainIntent = new Intent(context, MainActivity.class);
    // Set new task flag
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Start main activity
    context.startActivity(mainIntent);
  }
}
