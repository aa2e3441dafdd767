/*
 * Retry action of the firmware check error dialog. It reruns the launch button's onClick from the
 * start, passing null, since onClick never reads its view.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class RetryFirmwareListener implements DialogAction.DialogActionListener {
	public final FirmwareCheckCallback callback;

	public RetryFirmwareListener(final FirmwareCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAction(DialogAction action) {
		callback.listener.onClick(null);
	}
}
