/*
 * Cancel action of the notice shown for readiness code -2. Its onAction body is empty, so choosing
 * it starts nothing further.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class ConfirmDismissListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;
	public ConfirmDismissListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action) {
	}
}
