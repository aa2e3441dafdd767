package com.pelnotro.jyandroid.ForegroundService;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.core.TouchDispatcher;
import app.usb.ConnectionStateHelper;
import app.usb.DeviceListener;
import usb.UsbVendorConnection;

import com.pelnotro.jyandroid.ADB.AdbManager;
import com.pelnotro.jyandroid.AppBinderServerImpl;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.ForegroundService.UI.LayoutEditor;
import com.pelnotro.jyandroid.NotificationHelper;
import com.pelnotro.jyandroid.base.util.AppUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Foreground service: finds the vendor adapter, tells observers, and follows the launched game. */
public class MainService extends Service {
	private static final String TAG = "MainService";
	private static final String ACTION_USB_PERMISSION = "com.pelnotro.jyandroid.USB_PERMISSION";
	private static final String ACTION_FOREGROUND = "com.pelnotro.jyandroid.foregroundActivitiesChanged";
	/** The notification's action: opens the key layout editor over the game. */
	public static final String ACTION_EDIT_LAYOUT = "com.pelnotro.jyandroid.editLayout";

	public static MainService currentInstance;
	/** True while the target game is in the foreground (M4MtkGame reads it by reflection). */
	public volatile boolean gameRunning;
	private final List<DeviceListener> observers = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scanTask = this::scan;
	private volatile UsbVendorConnection usbConnection;
	private volatile ConnectionStateHelper.DeviceModel vendorState;
	private volatile String targetPackage = "";
	private boolean searching;
	private UsbDevice askedDevice;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ACTION_FOREGROUND.equals(intent.getAction())) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
					&& usbConnection != null && usbConnection.device.equals(device)) lost();
				scan();
				return;
			}
			String[] packages = intent.getStringArrayExtra("packages");
			if (packages != null && Arrays.asList(packages).contains(targetPackage))
				setGameRunning(intent.getBooleanExtra("foregroundActivities", false));
		}
	};

	public static MainService getInstance() {
		return currentInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		currentInstance = this;
		var shown = NotificationHelper.showNotification(this);
		startForeground(shown.first, shown.second);
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(ACTION_FOREGROUND);
		registerReceiver(receiver, filter, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? RECEIVER_NOT_EXPORTED : 0);
		scan();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		handler.removeCallbacks(scanTask);
		if (usbConnection != null) usbConnection.close();
		currentInstance = null;
		super.onDestroy();
	}

	/** The notification's edit action opens the key layout editor. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_EDIT_LAYOUT.equals(intent.getAction())) LayoutEditor.open(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** The elevated helper binds here for the app's binder. */
	@Override
	public IBinder onBind(Intent intent) {
		return new AppBinderServerImpl();
	}

	/** The connected adapter's model, or null when none. */
	public ConnectionStateHelper.DeviceModel getVendorState() {
		return vendorState;
	}

	public UsbVendorConnection getUsbConnectionInstance() {
		return usbConnection;
	}

	public void addObserver(DeviceListener listener) {
		if (!observers.contains(listener)) observers.add(listener);
	}

	public void removeObserver(DeviceListener listener) {
		observers.remove(listener);
	}

	/** Starts looking for the adapter, again each second until found or stopped. */
	public void startSession() {
		searching = true;
		scan();
	}

	public void stopSession() {
		searching = false;
		handler.removeCallbacks(scanTask);
	}

	/** 0 ready, -1 no adapter, -2 a permission missing, -3 helper not activated, -4 adapter still opening. */
	public int checkReadiness() {
		if (vendorState == null) return usbConnection == null ? -1 : -4;
		if (!AppUtils.PermissionHelper.hasAllPermissions(this)) return -2;
		if (AdbManager.getInstance().getState() != AdbManager.State.CONNECTED) return -3;
		return 0;
	}

	public String getTargetPackage() {
		return targetPackage;
	}

	/** Follows the game just launched. */
	public void startConnection(String packageName) {
		targetPackage = packageName;
		setGameRunning(true);
	}

	/** The target game came to or left the foreground: its key layout and the input pipeline follow it. */
	private void setGameRunning(boolean running) {
		gameRunning = running;
		if (running) {
			ServiceHub.Profile profile = ServiceHub.getInstance().loadProfile(targetPackage);
			Object layout = profile == null ? null : profile.bindings.getOrDefault("layout", profile.bindings);
			PubgPlugin.follow(profile == null ? null : targetPackage, (Map<String, Object>) layout);
		}
		TouchDispatcher.getInstance().setActive(running);
	}

	private void scan() {
		handler.removeCallbacks(scanTask);
		UsbManager manager = getSystemService(UsbManager.class);
		UsbVendorConnection current = usbConnection;
		if (current != null) {
			if (!manager.getDeviceList().containsKey(current.device.getDeviceName())) lost();
			else return;
		}
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (!UsbVendorConnection.isVendorAdapter(device)) continue;
			if (manager.hasPermission(device)) {
				open(manager, device);
				return;
			}
			if (device.equals(askedDevice)) continue;
			askedDevice = device;
			try {
				manager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
					new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			} catch (RuntimeException e) {
				Log.w(TAG, "USB permission request failed", e);
			}
		}
		if (searching) handler.postDelayed(scanTask, 1000);
	}

	private void open(UsbManager manager, UsbDevice device) {
		UsbVendorConnection connection;
		try {
			connection = new UsbVendorConnection(manager, device);
		} catch (IOException e) {
			Log.w(TAG, "Vendor adapter unavailable", e);
			return;
		}
		usbConnection = connection;
		// The firmware version is asked off the main thread; the adapter counts as found after it.
		new Thread(() -> {
			connection.readDeviceInfo();
			handler.post(() -> {
				if (usbConnection != connection) return;
				vendorState = ConnectionStateHelper.DeviceModel.values()[connection.getDescriptor().deviceType];
				for (DeviceListener listener : observers) listener.onConnectionState(vendorState);
			});
		}, "vendor-usb-open").start();
	}

	private void lost() {
		UsbVendorConnection connection = usbConnection;
		usbConnection = null;
		vendorState = null;
		connection.close();
		for (DeviceListener listener : observers) listener.onDisconnected();
	}
}
