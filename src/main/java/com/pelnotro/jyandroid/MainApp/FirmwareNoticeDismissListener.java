/*
 * OK action of the notice shown for readiness code -1. Its onAction body is empty, so pressing it
 * starts nothing further.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class FirmwareNoticeDismissListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;

	public FirmwareNoticeDismissListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action)
	{
	}
}
