/*
 * Forwards Android screen on and off broadcasts to the WifiLockController listener as a number: 0
 * when the screen turns on, 1 when it turns off.
 */
package com.draronex.appcore.device.attribute;

import app.wifi.WifiLockController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver
{
	/*
	* 0:屏幕亮
	* 1:屏幕灭
	*/
	public WifiLockController listener;
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// With no listener set, every broadcast is dropped, and any action other than screen on or
		// off is ignored.
		if(listener != null)
		{
			if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				listener.onValue(0);
			else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				listener.onValue(1);
		}
	}
}
