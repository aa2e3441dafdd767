/*
 * Sets up the main page, listens for the two broadcast actions that carry server messages and
 * update results, and starts both server checks on creation. On resume, the page reloads its
 * devices and Bluetooth warning, and the connection UI and pairing flow are refreshed. It also
 * asks for screen-capture consent and hands the grant to ScreenCaptureService.
 */
package com.pelnotro.jyandroid.MainApp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import dialog.OverlayDialog;
import dialog.OverlayDialog.DialogAction;

import com.belnevio.connectivity.ConnectionsUi;
import com.belnevio.connectivity.pairing.PairingFlow;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.ExitXListener;
import com.pelnotro.jyandroid.NoOpListener;
import com.pelnotro.jyandroid.ForegroundService.ScreenCaptureService;
import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.ServerMessageListener;
import com.pelnotro.jyandroid.UpdateInfoListener;
import com.pelnotro.jyandroid.base.util.AppUtils;

/** The main screen: hosts MainPageView and shows the server's update notices and announcements. */
public class MainActivity extends Activity {
	/**
	 * This request code ties onActivityResult to requestScreenCapture.
	 */
	private static final int SCREEN_CAPTURE = 1;
	private static final String SERVER_MESSAGE = "com.pelnotro.jyandroid.onServerMessageReceived";
	private static final String UPDATE_INFO = "com.pelnotro.jyandroid.onUpdateInfoReceived";
	public MainPageView mainPageView;

	private final BroadcastReceiver serverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action reaching here is UPDATE_INFO, the only other action in the filter;
			// it shows a dialog only when hasUpdate is true, so a check that finds nothing stays
			// silent.
			if (SERVER_MESSAGE.equals(intent.getAction())) {
				AppUtils.showAlert(mainPageView, intent.getStringExtra("title"), intent.getStringExtra("msg"),
					AppUtils.getString(ResourceIds.StringIds.ok));
			} else if (intent.getBooleanExtra("hasUpdate", false)) {
				showUpdate(intent.getStringExtra("updateContent"), intent.getStringExtra("downloadUrl"),
					intent.getBooleanExtra("forceUpdate", false));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.activity_main);
		mainPageView = findViewById(ResourceIds.ViewIds.main_page);
		mainPageView.setBaseActivity(this);
		IntentFilter filter = new IntentFilter(SERVER_MESSAGE);
		filter.addAction(UPDATE_INFO);
		// From Android 13 the receiver is registered as not exported, so other apps' broadcasts
		// with these actions don't reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(serverReceiver, filter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(serverReceiver, filter);
		App app = App.getInstance();
		// Both checks start after the receiver is registered, so it is already listening before
		// either check begins.
		app.checkUpdateInfo(new UpdateInfoListener(app));
		app.checkServerMessage(new ServerMessageListener(app));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Games may have been added, permissions granted or a connection mode chosen elsewhere.
		mainPageView.loadPairedDevices();
		mainPageView.updateBluetoothWarning();
		ConnectionsUi.install(mainPageView);
		PairingFlow.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate; without it, the receiver would stay
		// registered after the activity is destroyed.
		unregisterReceiver(serverReceiver);
		super.onDestroy();
	}

	/** Asks the user to allow the screen capture; once allowed, ScreenCaptureService starts with the grant. */
	public void requestScreenCapture() {
		MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
		startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A declined prompt (resultCode not RESULT_OK) or missing data ends here without starting
		// the service.
		if (requestCode != SCREEN_CAPTURE || resultCode != RESULT_OK || data == null) return;
		// Both the result code and the grant intent are passed on, as
		// MediaProjectionManager.getMediaProjection needs both; a service started this way must
		// call startForeground promptly.
		startForegroundService(ScreenCaptureService.buildIntent(this)
			.putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, resultCode)
			.putExtra(ScreenCaptureService.EXTRA_DATA, data));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// This runs for any request code, since a Bluetooth permission may have changed.
		mainPageView.updateBluetoothWarning();
	}

	private void showUpdate(String content, String downloadUrl, boolean forced) {
		// The dialog is attached through mainPageView, like the server alerts; its download action
		// opens downloadUrl with ACTION_VIEW in whatever app handles it.
		OverlayDialog dialog = new OverlayDialog(mainPageView, AppUtils.getString(ResourceIds.StringIds.update_found), content);
		dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.download),
			DialogAction.DialogActionStyle.DEFAULT, action -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))));
		// A forced update leaves only leaving the app; otherwise it can wait.
		dialog.addAction(forced
			? new DialogAction(AppUtils.getString(ResourceIds.StringIds.exit), DialogAction.DialogActionStyle.DEFAULT, new ExitXListener())
			: new DialogAction(AppUtils.getString(ResourceIds.StringIds.cancel), DialogAction.DialogActionStyle.DEFAULT, new NoOpListener()));
		dialog.show(forced);
	}
}
