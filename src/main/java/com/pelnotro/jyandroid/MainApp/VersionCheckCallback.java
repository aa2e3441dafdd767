/*
 * Takes the app update result requested at the end of DeviceActionListener.onClick, together with
 * the device info read there. An error offers retry or continuing with the current version, and a
 * required update offers cancel plus, unless alreadyForced, force play. With no update it passes
 * info to connectDevice for the firmware check.
 */
package com.pelnotro.jyandroid.MainApp;

import app.usb.DeviceInfo;

import net.FirmwareError;
import dialog.OverlayDialog;
import dialog.OverlayDialog.DialogAction;

import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils;

public class VersionCheckCallback implements App.AppUpdateListener {
	public final DeviceActionListener listener;
	public final DeviceInfo info;
	public VersionCheckCallback(final DeviceActionListener listener, final DeviceInfo info) {
		this.listener = listener;
		this.info = info;
	}
	@Override
	public void onResult(
		FirmwareError e,
		boolean requiresUpdate,
		int versionCode,
		String message,
		String changelog,
		boolean alreadyForced)
	{
		if (e != null) {
			OverlayDialog dialog = new OverlayDialog(
				listener.rowHolder.adapter.view,
				AppUtils.getString(ResourceIds.StringIds.notice),
				"Uygulamanın güncelleme bilgisi alınamadı veya sunucunun yanıtı işlenemedi. Yeniden deneyebilir ya da mevcut sürümle devam edebilirsiniz.");
			dialog.addAction(new DialogAction(
				"Yeniden dene",
				DialogAction.DialogActionStyle.DEFAULT,
				new RetryVersionListener(this)));
			dialog.addAction(new DialogAction(
				"Mevcut sürümle devam et",
				DialogAction.DialogActionStyle.DEFAULT,
				new ForceVersionListener(this)));
			dialog.show(true);
			// Released in both dialog paths. The no-update path leaves the button busy for
			// FirmwareCheckCallback to release.
			listener.setButtonBusy(false);
			return;
		}
		if (requiresUpdate) {
			OverlayDialog dialog = new OverlayDialog(
				listener.rowHolder.adapter.view,
				AppUtils.getString(ResourceIds.StringIds.notice),
				message);
			dialog.addAction(new DialogAction(
				"取消游玩",
				DialogAction.DialogActionStyle.DEFAULT,
				new CancelVersionListener(this)
			));
			// When alreadyForced is true the dialog has only the cancel button, so the flow ends
			// without a launch.
			if (!alreadyForced) {
				dialog.addAction(new DialogAction(
					"强制游玩",
					DialogAction.DialogActionStyle.DEFAULT,
					new ForceVersionListener(this)
				));
			}
			dialog.show(true);
			listener.setButtonBusy(false);
		} else {
			listener.connectDevice(info);
		}
	}
}
