package com.pelnotro.jyandroid.MainApp;

import dialog.AlertDialog2.DialogAction;

public class ConfirmDismissListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;
	public ConfirmDismissListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action) {
	}
}
