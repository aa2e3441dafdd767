/*
 * Takes a FirmwareInfo from the launching intent and shows its message and target version. Then,
 * on a background thread, it downloads the image and passes it to the running service's USB
 * connection for flashing. Progress and status go back to the UI thread through runOnUiThread, and
 * the done button is enabled only once the update has ended, whether it succeeded or failed.
 */
package com.pelnotro.jyandroid.MainApp;

import app.usb.FirmwareUpdater;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotro.jyandroid.ForegroundService.MainService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Firmware upgrade screen: downloads the offered image and writes it to the vendor adapter. */
public class OTAActivity extends Activity {
	public TextView statusText;
	public ProgressBar progressBar;
	public Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		var info = (FirmwareUpdater.FirmwareInfo) getIntent().getSerializableExtra("updateInfo");
		// Without update info there is nothing to install, so the screen closes at once.
		if (info == null) {
			finish();
			return;
		}
		var root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		root.setPadding(padding, padding, padding, padding);
		var title = new TextView(this);
		title.setText("固件升级");
		title.setTextSize(20);
		var messageText = new TextView(this);
		messageText.setText(info.message + "\n目标版本：" + version(info.majorVersion, info.minorVersion));
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		statusText = new TextView(this);
		doneButton = new Button(this);
		doneButton.setText("完成");
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(v -> finish());
		root.addView(title);
		root.addView(messageText);
		root.addView(progressBar);
		root.addView(statusText);
		root.addView(doneButton);
		setContentView(root);
		// The network and USB work blocks, so it runs off the UI thread.
		new Thread(() -> runUpdate(info), "firmware-update").start();
	}

	private void runUpdate(FirmwareUpdater.FirmwareInfo info) {
		show("正在下载固件...", false);
		byte[] image;
		try {
			image = download(info.downloadUrl);
		} catch (IOException e) {
			show("固件下载失败：" + e.getMessage(), true);
			return;
		}
		var service = MainService.getInstance();
		// A missing service instance and a missing USB connection both end as not connected,
		// before any flashing starts.
		var connection = service == null ? null : service.getUsbConnectionInstance();
		if (connection == null) {
			show("设备未连接，无法升级", true);
			return;
		}
		show("正在升级，请勿断开设备...", false);
		// The progress bar's max is 100, so the callback value is shown as a percentage; each
		// update hops to the UI thread.
		boolean done = connection.updateFirmware(image, percent -> runOnUiThread(() -> progressBar.setProgress(percent)));
		var now = connection.getDeviceInfo();
		show(done ? "升级成功，固件版本：" + version(now.majorVersion, now.minorVersion) : "升级失败，请重新连接设备后再试", true);
	}

	private void show(String text, boolean finished) {
		runOnUiThread(() -> {
			statusText.setText(text);
			doneButton.setEnabled(finished);
		});
	}

	private static String version(int major, int minor) {
		// Each part is two digits, zero padded, e.g. major 1 and minor 5 give 0105.
		return String.format("%02d%02d", major, minor);
	}

	private static byte[] download(String url) throws IOException {
		var http = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = http.getInputStream()) {
			var out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is read into memory in 4 KB chunks until read reports the end.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			// Disconnecting in finally means a failed read also releases the connection.
			http.disconnect();
		}
	}
}
