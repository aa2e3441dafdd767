/*
 * Delayed step posted by launchApp that asks MainService to start its connection for the game. The
 * package comes from the item fixed when the listener was made, since the row holder's packageName
 * changes on every bindItem.
 */
package com.pelnotro.jyandroid.MainApp;

import com.pelnotro.jyandroid.ForegroundService.MainService;

public class LaunchAppRunnable implements Runnable {
	public final DeviceActionListener listener;
	public LaunchAppRunnable(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void run()
	{
		var packageName = listener.item.packageName;
		MainService.getInstance().startConnection(packageName);
	}
}
