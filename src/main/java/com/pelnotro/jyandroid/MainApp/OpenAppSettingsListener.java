/*
 * OK action of the readiness -3 notice. It opens the app's help for the page's activity, reached
 * through the row holder's adapter.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

import com.pelnotro.jyandroid.App;

public class OpenAppSettingsListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;

	public OpenAppSettingsListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action) {
		App.showHelp(listener.rowHolder.adapter.view.activity);
	}
}
