/*
 * Force-play action of FirmwareCheckCallback's update dialog. It skips the pending firmware update
 * and launches the game through the row's DeviceActionListener.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class ForceFirmwareListener implements DialogAction.DialogActionListener {
	public final FirmwareCheckCallback callback;

	public ForceFirmwareListener(final FirmwareCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAction(DialogAction action) {
		callback.listener.launchApp();
	}
}
