/*
 * Takes the result of the game compatibility check from DeviceActionListener.connectDevice and
 * decides whether the game launches. An error or an available update shows a dialog whose buttons
 * reach back through listener; otherwise the button is released and launchApp runs.
 */
package com.pelnotro.jyandroid.MainApp;

import app.usb.FirmwareUpdater;

import net.FirmwareError;
import dialog.OverlayDialog;
import dialog.OverlayDialog.DialogAction;

import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils;

public class FirmwareCheckCallback implements FirmwareUpdater.FirmwareUpdateListener {
	public final DeviceActionListener listener;
	public FirmwareCheckCallback(final DeviceActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(
		FirmwareError e,
		FirmwareUpdater.FirmwareInfo info)
	{
		// On error, Retry reruns the whole onClick flow and Cancel does nothing further.
		if (e != null) {
			OverlayDialog dialog = new OverlayDialog(
				listener.rowHolder.adapter.view,
				AppUtils.getString(ResourceIds.StringIds.notice),
				"Bağlı cihazın güncelleme ve uyumluluk bilgisi alınamadı. Güvenli şekilde devam etmek için bu kontrolün tamamlanması gerekiyor. Bağlantınızı kontrol edip yeniden deneyin.");
			dialog.addAction(new DialogAction(
				"Yeniden dene",
				DialogAction.DialogActionStyle.DEFAULT,
				new RetryFirmwareListener(this)));
			dialog.addAction(new DialogAction(
				"Vazgeç",
				DialogAction.DialogActionStyle.DEFAULT,
				new CancelFirmwareListener(this)));
			dialog.show(true);
			listener.setButtonBusy(false);
			return;
		}
		if (info.updateAvailable) {
			OverlayDialog dialog = new OverlayDialog(
				listener.rowHolder.adapter.view,
				AppUtils.getString(ResourceIds.StringIds.notice),
				info.message);
			dialog.addAction(new DialogAction(
				"取消游玩",
				DialogAction.DialogActionStyle.DEFAULT,
				new CancelFirmwareListener(this)
			));
			// A mandatory update gets only the cancel button, so play cannot be forced past it.
			if (!info.mandatory) {
				dialog.addAction(new DialogAction(
					"强制游玩",
					DialogAction.DialogActionStyle.DEFAULT,
					new ForceFirmwareListener(this)
				));
			}
			dialog.show(true);
			listener.setButtonBusy(false);
		} else {
			// Released before launchApp, so the row is usable again even when the launch itself
			// fails.
			listener.setButtonBusy(false);
			listener.launchApp();
		}
	}    
}
