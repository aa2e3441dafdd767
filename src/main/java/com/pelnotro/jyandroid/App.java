package com.pelnotro.jyandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.core.RequestHelper;
import net.FirmwareError;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.gamingg.gasp2.VersionInfo;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.rallatix.license.LicenseGate;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.function.Consumer;

public class App extends Application {
	public static Context context;
	public static Context appContext;
	private static App instance;

	public static App getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getContext() {
		return context;
	}

	public static Context i() {
		return context;
	}

	/** Root of the app's own files (on external storage when there is one). */
	public static File getStorageDirectory() {
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	/** Opens the app's page in the system settings, where its permissions and services are. */
	public static void showHelp(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", activity.getPackageName(), null)));
	}

	public interface AppUpdateListener {
		void onResult(FirmwareError e, boolean requiresUpdate, int versionCode, String message, String changelog, boolean alreadyForced);
	}

	public interface UpdateInfoCallback {
		void onUpdateInfo(FirmwareError error, boolean success, int updateType, String updateContent, String downloadUrl, boolean forceUpdate);
	}

	public interface ServerMessageCallback {
		void onServerMessage(FirmwareError error, boolean success, String title, String msg);
	}

	/** Asks the update server whether this version may play packageName; answers on the main thread. */
	public void checkAppUpdate(int versionCode, String packageName, AppUpdateListener listener) {
		askServer("/app?versionCode=" + versionCode + "&package=" + Uri.encode(packageName),
			json -> listener.onResult(null, json.optBoolean("requiresUpdate"), json.optInt("versionCode"),
				json.optString("message"), json.optString("content"), json.optBoolean("forced")),
			e -> listener.onResult(e, false, 0, null, null, false));
	}

	/** Whether a newer version of the app itself is out; success means an update is offered. */
	public void checkUpdateInfo(UpdateInfoCallback callback) {
		askServer("/app?versionCode=" + VersionInfo.code(this) + "&package=" + Uri.encode(getPackageName()),
			json -> callback.onUpdateInfo(null, json.optBoolean("requiresUpdate"), json.optBoolean("forced") ? 1 : 0,
				json.optString("content"), json.optString("downloadUrl"), json.optBoolean("forced")),
			e -> callback.onUpdateInfo(e, false, 0, null, null, false));
	}

	/** The server's announcement, if it has one. */
	public void checkServerMessage(ServerMessageCallback callback) {
		askServer("/message",
			json -> callback.onServerMessage(null, json.optString("msg").length() > 0, json.optString("title"), json.optString("msg")),
			e -> callback.onServerMessage(e, false, null, null));
	}

	private void askServer(String path, Response.Listener<JSONObject> answer, Consumer<FirmwareError> failure) {
		String url;
		try (InputStream in = getAssets().open("server.json")) {
			url = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("updateUrl") + path;
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(() -> failure.accept(new FirmwareError("No update server address", e)));
			return;
		}
		RequestHelper.getInstance().enqueue(new JsonObjectRequest(Request.Method.GET, url, answer,
			error -> failure.accept(new FirmwareError("Update server request failed", error))));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		appContext = context;
		// Nothing of the app opens until a licence is active; then the service starts once.
		LicenseGate.attach(this, new Runnable() {
			@Override
			public void run() {
				startForegroundService(new Intent(App.this, MainService.class));
			}
		});
	}

	/** Starts the elevated helper: through Shizuku, or over ADB for the other ways. */
	public static void startConnection(android.app.Activity activity, hook.AppSettings.ConnectionType type) {
		com.pelnotro.jyandroid.ADB.AdbManager.getInstance()
			.connect(activity, type == hook.AppSettings.ConnectionType.Shizuku);
	}
}
