/*
 * Retry action of the app update error dialog. It restarts the full launch flow through onClick
 * with a null view, which onClick does not use.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

public class RetryVersionListener implements DialogAction.DialogActionListener {
	public final VersionCheckCallback callback;
	public RetryVersionListener(final VersionCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAction(DialogAction action) {
		callback.listener.onClick(null);
	}
}
