/*
 * Runs the launch flow behind one game row's button. onClick checks the input mode and the service
 * readiness code, and shows a notice for each not-ready code. Otherwise it asks App for an update
 * check; VersionCheckCallback leads to connectDevice, then to FirmwareCheckCallback, which ends in
 * launchApp. The button is held busy through this chain, and the early returns and the callbacks
 * release it with setButtonBusy(false). launchApp opens the game and, 500 ms later, has
 * LaunchAppRunnable start the service connection.
 */
package com.pelnotro.jyandroid.MainApp;

import app.usb.DeviceInfo;
import app.usb.FirmwareUpdater;

import hook.AppSettings;
import hook.AppLog;

import dialog.OverlayDialog;
import dialog.OverlayDialog.DialogAction;

import android.content.pm.PackageManager;
import android.view.View;

import com.gamingg.gasp2.VersionInfo;
import com.belnevio.connectivity.ConnectionClient;
import com.belnevio.connectivity.M4DirectTouch;
import com.belnevio.connectivity.M4MtkGame;
import com.belnevio.connectivity.M4WiredProbe;
import com.belnevio.connectivity.RecognitionControls;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.ScreenCaptureService;
import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils;
import com.pelnotro.jyandroid.base.util.ToastBuilder;
import com.pelnotro.jyandroid.base.util.ToastView;

public class DeviceActionListener implements View.OnClickListener {
	public final MainPageView.DeviceTableAdapter.DeviceRowHolder rowHolder;
	public final MainPageView.DeviceItem item;
	/**
	 * Label read when the button goes busy, so that releasing it can restore that label. It stays
	 * null until the first setButtonBusy(true), and a second busy(true) without a release in
	 * between would save the "launching" label instead.
	 */
	public String savedButtonText;
	public DeviceActionListener(
		final MainPageView.DeviceTableAdapter.DeviceRowHolder rowHolder,
		final MainPageView.DeviceItem item)
	{
		this.rowHolder = rowHolder;
		this.item = item;
	}
	/**
	 * Final gate before launch, reached from VersionCheckCallback when no app update is needed or
	 * the user chooses to continue. FirmwareCheckCallback then either shows a dialog or calls
	 * launchApp.
	 */
	public final void connectDevice(DeviceInfo deviceInfo)
	{
		// Check the connected device against the game before launching it.
		var packageName = rowHolder.packageName;
		var deviceModel = MainService.getInstance().getVendorState();
		FirmwareUpdater.checkGameCompatibility(deviceModel, deviceInfo, packageName, new FirmwareCheckCallback(this));
	}
	public final void setButtonBusy(boolean busy)
	{
		if (busy) {
			savedButtonText = (String) rowHolder.launchButton.getText();
			rowHolder.launchButton.setText(AppUtils.getString(ResourceIds.StringIds.launching));
			rowHolder.launchButton.setEnabled(false);
		} else {
			rowHolder.launchButton.setText(savedButtonText);
			rowHolder.launchButton.setEnabled(true);
		}
	}
	public final void launchApp() {
		try {
			var context = App.getAppContext();
			PackageManager pm = context.getPackageManager();
			var packageName = rowHolder.packageName;
			// Any exception from here through the helper start falls to the catch. The catch shows
			// the failure toast and returns before the delayed connection start is posted.
			var launchIntent = pm.getLaunchIntentForPackage(packageName);
			context.startActivity(launchIntent);
			// Start the helper for the selected connection mode.
			switch (ConnectionClient.selectedMode()) {
				case 1:
					if (M4DirectTouch.canLaunch())
						M4WiredProbe.start(context);
					break;
				case 2:
					M4MtkGame.start(context, packageName);
					break;
			}
		} catch (Exception e) {
			new ToastBuilder(AppUtils.getString(ResourceIds.StringIds.launch_failed), ToastView.ToastStyle.DANGER).show();
			AppLog.error("Failed to launch app: " + rowHolder.packageName + ". error: " + e);
			return;
		}
		// Posted on the button, so LaunchAppRunnable runs on the UI thread half a second after the
		// game was started.
		rowHolder.launchButton.postDelayed(new LaunchAppRunnable(this), 500);
	}
	@Override
	public void onClick(View view) {
		// In screen-capture mode without a live projection, the click hands off to MainActivity to
		// request capture and returns before the button goes busy, so the user taps again
		// afterwards. If the page's activity is not a MainActivity, the flow continues.
		if (AppSettings.getInstance().getInputMode() == AppSettings.InputMode.SCREEN_CAPTURE) {
            if (ScreenCaptureService.instance == null || ScreenCaptureService.instance.projection == null) {
                var rowActivity = rowHolder.adapter.view.activity;
                if (rowActivity instanceof MainActivity) {
                    ((MainActivity) rowActivity).requestScreenCapture();
                    return;
                }
            }
        } else {
            RecognitionControls.stopScreenCapture(App.getAppContext());
        }
		setButtonBusy(true);
		// Readiness 0 falls through to the checks below. The codes -1, -2 and -3 each get their
		// own notice, and any other value gets the generic notice; each notice branch releases the
		// button and returns.
		int readiness = MainService.getInstance().checkReadiness();
		switch (readiness) {
			case 0:
				break;
			default:
			{
				var message = AppUtils.getString(ResourceIds.StringIds.not_ready_default);
				var dialog = new OverlayDialog(rowHolder.adapter.view,
													AppUtils.getString(ResourceIds.StringIds.notice),
													message);
				dialog.addAction(new DialogAction(
									AppUtils.getString(ResourceIds.StringIds.ok),
									DialogAction.DialogActionStyle.DEFAULT,
									new ErrorDismissListener(this)
								));
				dialog.show(true);
				setButtonBusy(false);
				return;
			}
			case -1:
			{
				// Launch directly when the game can run without the device
				if (M4DirectTouch.canLaunch()) {
					M4DirectTouch.announce(App.getAppContext());
					launchApp();
					setButtonBusy(false);
					return;
				}
				var message = AppUtils.getString(ResourceIds.StringIds.not_ready_device);
				var dialog = new OverlayDialog(rowHolder.adapter.view,
													AppUtils.getString(ResourceIds.StringIds.notice),
													message);
				dialog.addAction(new DialogAction(
									AppUtils.getString(ResourceIds.StringIds.ok),
									DialogAction.DialogActionStyle.DEFAULT,
									new FirmwareNoticeDismissListener(this)
								));
				dialog.show(true);
				setButtonBusy(false);
				return;
			}
			// Cancel here does nothing further, while OK opens ManagePermissionActivity through
			// OpenPermissionsListener.
			case -2:
			{
				var message = AppUtils.getString(ResourceIds.StringIds.not_ready_permission);
				var dialog = new OverlayDialog(rowHolder.adapter.view,
													AppUtils.getString(ResourceIds.StringIds.notice),
													message);
				dialog.addAction(new DialogAction(
									AppUtils.getString(ResourceIds.StringIds.cancel),
									DialogAction.DialogActionStyle.DEFAULT,
									new ConfirmDismissListener(this)
								));
				dialog.addAction(new DialogAction(
									AppUtils.getString(ResourceIds.StringIds.ok),
									DialogAction.DialogActionStyle.DEFAULT,
									new OpenPermissionsListener(this)
								));
				dialog.show(true);
				setButtonBusy(false);
				return;
			}
			// OK here opens help through OpenAppSettingsListener, while Cancel does nothing
			// further.
			case -3:
			{
				var message = AppUtils.getString(ResourceIds.StringIds.not_ready_service);
				var dialog = new OverlayDialog(rowHolder.adapter.view,
													AppUtils.getString(ResourceIds.StringIds.notice),
													message);
				dialog.addAction(new DialogAction(
									AppUtils.getString(ResourceIds.StringIds.cancel),
									DialogAction.DialogActionStyle.DEFAULT,
									new NoticeDismissListener(this)
								));
				dialog.addAction(new DialogAction(
									AppUtils.getString(ResourceIds.StringIds.ok),
									DialogAction.DialogActionStyle.DEFAULT,
									new OpenAppSettingsListener(this)
								));
				dialog.show(true);
				setButtonBusy(false);
				return;
			}
		}
		// Mode 1 always launches without the device and update checks, because the second operand
		// rechecks the mode. Mode 2 skips them only when M4DirectTouch.canLaunch() is true.
		var mode = ConnectionClient.selectedMode();
		if ((mode == 2 || mode == 1)
			&& (M4DirectTouch.canLaunch()
			|| ConnectionClient.selectedMode() == 1)) {
			launchApp();
			setButtonBusy(false);
			return;
		}
		var service = MainService.currentInstance;
		var connection = service.getUsbConnectionInstance();
		DeviceInfo info = connection.getDeviceInfo();
		// A version of -1 marks firmware that was not read. The flow stops here rather than
		// passing unknown numbers to the update checks.
		if (info == null || info.majorVersion == -1 || info.minorVersion == -1) {
			OverlayDialog dialog = new OverlayDialog(rowHolder.adapter.view, AppUtils.getString(ResourceIds.StringIds.notice),
														 "固件版本获取失败。请将王座断电后重新连接手机");
			dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new LaunchFailDismissListener(this)));
			dialog.show(true);
			setButtonBusy(false);
			return;
		}
		App app = App.getInstance();
		// The button stays busy here. VersionCheckCallback keeps info for connectDevice and
		// releases the button itself.
		app.checkAppUpdate(VersionInfo.code(app), rowHolder.packageName, new VersionCheckCallback(this, info));
	}
}
