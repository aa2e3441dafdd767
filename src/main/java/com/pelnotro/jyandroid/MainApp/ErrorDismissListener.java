/*
 * OK action of the generic not-ready notice. Its onAction body is empty, so choosing it starts
 * nothing further.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class ErrorDismissListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;

	public ErrorDismissListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action)
	{
	}
}
