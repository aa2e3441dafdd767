/*
 * Dialog action for the cancel buttons of FirmwareCheckCallback's dialogs. Its onAction body is
 * empty, so choosing it starts no further step.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class CancelFirmwareListener implements DialogAction.DialogActionListener {
	public final FirmwareCheckCallback callback;

	public CancelFirmwareListener(final FirmwareCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAction(DialogAction action)
	{
	}
}
