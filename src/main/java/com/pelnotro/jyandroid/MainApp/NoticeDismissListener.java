package com.pelnotro.jyandroid.MainApp;

import dialog.AlertDialog2.DialogAction;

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
