/*
 * Cancel action of the notice shown for readiness code -3. Its onAction body is empty, so it
 * starts nothing further.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class NoticeDismissListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;
	public NoticeDismissListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action)
	{
	}
}
