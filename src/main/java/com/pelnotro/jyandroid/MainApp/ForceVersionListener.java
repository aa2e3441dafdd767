/*
 * Continue action of VersionCheckCallback's dialogs. It skips the app update and goes on to the
 * firmware compatibility check, using the device info read at click time.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class ForceVersionListener implements DialogAction.DialogActionListener {
	public final VersionCheckCallback callback;
	public ForceVersionListener(final VersionCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAction(DialogAction action)
	{
		callback.listener.connectDevice(callback.info);
	}
}
