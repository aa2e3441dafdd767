/*
 * Cancel action of VersionCheckCallback's update dialog. Its onAction body is empty, so choosing
 * it leaves the game unlaunched.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class CancelVersionListener implements DialogAction.DialogActionListener {
	public final VersionCheckCallback callback;

	public CancelVersionListener(final VersionCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAction(DialogAction action)
	{
	}
}
