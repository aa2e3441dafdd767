/*
 * Static helpers shared by the UI and services, all working from the application context that App
 * provides, so they need no activity. The JSON helpers turn org.json trees into plain maps and
 * lists by recursion. PermissionHelper keeps one permission list per Android version, and its
 * check, its request and ManagePermissionActivity all use that same list.
 */
package com.pelnotro.jyandroid.base.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.mode.DeviceMode;
import dialog.OverlayDialog;
import dialog.OverlayDialog.DialogAction;
import geometry.ScreenPoint;
import hook.AppSettings;
import com.pelnotro.jyandroid.App;

public final class AppUtils {
	private AppUtils() {}

	public static String getString(int resId) {
		// It uses the application context, so it can be called without an activity.
		return App.getAppContext().getString(resId);
	}

	public static DeviceMode getDeviceMode() {
		return AppSettings.getInstance().getDeviceMode();
	}

	public static boolean isBluetoothEnabled() {
		BluetoothManager manager = App.getAppContext().getSystemService(BluetoothManager.class);
		// The result is false when there is no BluetoothManager, no adapter (a device without
		// Bluetooth), or the adapter is off.
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static void showAlert(View parent, String title, String msg, String button) {
		OverlayDialog dialog = new OverlayDialog(parent, title, msg);
		// The dialog has one button with a null listener, so pressing it runs no extra action.
		dialog.addAction(new DialogAction(button, DialogAction.DialogActionStyle.DEFAULT, null));
		dialog.show();
	}

	/** Tints the view's background and, for a text view, its drawables. */
	public static void applyTint(View view, int argb) {
		view.setBackgroundTintList(ColorStateList.valueOf(argb));
		// Views that are not text views get only the background tint.
		if (view instanceof TextView) ((TextView) view).setCompoundDrawableTintList(ColorStateList.valueOf(argb));
	}

	public static boolean rectContains(Rect rect, ScreenPoint point) {
		// A null rect counts as outside; the cast cuts the point's coordinates to ints, so 10.9 is
		// tested as 10.
		return rect != null && rect.contains((int) point.x, (int) point.y);
	}

	/** Reads a JSON object file into maps, lists, strings, numbers and booleans. */
	public static Map<String, Object> readJsonFile(String path) throws Exception {
		// The whole file is read as UTF-8; a missing file throws an IO error, and text that is not
		// a JSON object throws JSONException.
		String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		return toMap(new JSONObject(text));
	}

	/** A JSON object as maps, lists, strings, numbers and booleans. */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		// This is a HashMap, so the file's key order is not kept.
		Map<String, Object> map = new HashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		// Nested objects and arrays are converted recursively, so the result holds no org.json
		// types.
		if (value instanceof JSONObject) return toMap((JSONObject) value);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
			return list;
		}
		// JSONObject.NULL becomes Java null, so maps and lists may hold null values; numbers,
		// strings and booleans pass through as parsed.
		return value == JSONObject.NULL ? null : value;
	}

	public static class DisplayInfo {
		/** The window's size, in the current orientation. */
		public static Size getDisplaySize() {
			// The size comes from the resource display metrics, which can be smaller than
			// getRealDisplaySize when system bars are left out.
			DisplayMetrics metrics = App.getAppContext().getResources().getDisplayMetrics();
			return new Size(metrics.widthPixels, metrics.heightPixels);
		}

		/** The whole screen's size, bars included. */
		public static Size getRealDisplaySize() {
			Point size = new Point();
			// getRealSize fills the Point in place with the full display size.
			App.getAppContext().getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
			return new Size(size.x, size.y);
		}
	}

	/** Games that get a touch profile of their own; no game is listed yet. */
	public static class GameChecks {
		/**
		 * All eight sets are empty, so each check below returns false for any package; Set.of sets
		 * throw NullPointerException on a null lookup, so pkg must not be null.
		 */
		private static final Set<String> VENDOR = Set.of();
		private static final Set<String> BOOSTED_VENDOR = Set.of();
		private static final Set<String> VENDOR_LITE = Set.of();
		private static final Set<String> VENDOR_EXTRA = Set.of();
		private static final Set<String> SLOW_SWIPE = Set.of();
		private static final Set<String> NO_DELAY = Set.of();
		private static final Set<String> LONG_PRESS = Set.of();
		private static final Set<String> LONG_PRESS_EXTRA = Set.of();

		public static boolean usesVendorProfile(String pkg) { return VENDOR.contains(pkg); }
		public static boolean usesBoostedVendorProfile(String pkg) { return BOOSTED_VENDOR.contains(pkg); }
		public static boolean usesVendorProfileLite(String pkg) { return VENDOR_LITE.contains(pkg); }
		public static boolean usesVendorProfileExtra(String pkg) { return VENDOR_EXTRA.contains(pkg); }
		public static boolean usesSlowSwipeProfile(String pkg) { return SLOW_SWIPE.contains(pkg); }
		public static boolean usesNoDelayProfile(String pkg) { return NO_DELAY.contains(pkg); }
		public static boolean usesLongPressProfile(String pkg) { return LONG_PRESS.contains(pkg); }
		public static boolean usesLongPressProfileExtra(String pkg) { return LONG_PRESS_EXTRA.contains(pkg); }
	}

	/** Bluetooth, location, storage and nearby-device permissions that the device search and upgrade need. */
	public static class PermissionHelper {
		/**
		 * The list is chosen by API level: 33 and up adds notifications to Bluetooth scan,
		 * Bluetooth connect and fine location; 31 and 32 ask for those three; older versions ask
		 * for fine location and external storage write.
		 */
		public static String[] permissions() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From Android 13 the service's notification, the key layout editor's opener, needs it
				return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				return new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION};
			}
			// Before Android 12 there are no BLUETOOTH_SCAN or BLUETOOTH_CONNECT permissions to
			// ask for.
			return new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		public static boolean hasAllPermissions(Context context) {
			for (String permission : permissions()) {
				// The loop stops at the first permission that is not granted.
				if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
			}
			return true;
		}

		public static boolean isBluetoothReady(Context context) {
			// Every permission must be granted and the adapter must be enabled.
			return hasAllPermissions(context) && isBluetoothEnabled();
		}

		public static void requestPermissions(Activity activity) {
			// The request code is 1; the answer goes to the activity's onRequestPermissionsResult,
			// which ignores the code in both MainActivity and ManagePermissionActivity.
			activity.requestPermissions(permissions(), 1);
		}
	}
}
