/*
 * OK action of the readiness -2 notice, which starts ManagePermissionActivity from the page's
 * activity. That activity comes from MainPageView.setBaseActivity, which must have run before the
 * dialog is used.
 */
package com.pelnotro.jyandroid.MainApp;

import dialog.OverlayDialog.DialogAction;

import android.content.Intent;

public class OpenPermissionsListener implements DialogAction.DialogActionListener {
	public final DeviceActionListener listener;

	public OpenPermissionsListener(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction(DialogAction action) {
		var activity = listener.rowHolder.adapter.view.activity;
		Intent permissionsIntent = new Intent(
			activity,
			ManagePermissionActivity.class);
		activity.startActivity(permissionsIntent);
	}
}
