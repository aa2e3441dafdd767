/*
 * OK action of the notice shown when the firmware version could not be read. Its onAction body is
 * empty, so it starts nothing further.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class LaunchFailDismissListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;

	public LaunchFailDismissListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action)
	{
	}
}
