package app.usb;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.core.RequestHelper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelnotro.jyandroid.App;

import net.FirmwareError;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Scanner;

/** Asks the update server about the adapter's firmware; answers arrive on the main thread. */
public class FirmwareUpdater {
	public interface FirmwareUpdateListener {
		void onResult(FirmwareError e, FirmwareInfo info);
	}

	public static class FirmwareInfo implements Serializable {
		public boolean updateAvailable;
		public boolean mandatory;
		public String message;
		public int majorVersion;
		public int minorVersion;
		public String downloadUrl;
	}

	public static void checkForUpdate(int deviceType, DeviceInfo info, FirmwareUpdateListener listener) {
		ask(deviceType, info, null, listener);
	}

	/** Whether the adapter's firmware can play the game packageName. */
	public static void checkGameCompatibility(ConnectionStateHelper.DeviceModel model, DeviceInfo info, String packageName, FirmwareUpdateListener listener) {
		ask(model == null ? -1 : model.ordinal(), info, packageName, listener);
	}

	private static void ask(int deviceType, DeviceInfo info, String packageName, FirmwareUpdateListener listener) {
		String url;
		try (InputStream in = App.getAppContext().getAssets().open("server.json")) {
			url = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("updateUrl")
				+ "/firmware?type=" + deviceType + "&major=" + info.majorVersion + "&minor=" + info.minorVersion
				+ (packageName == null ? "" : "&package=" + Uri.encode(packageName));
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onResult(new FirmwareError("No update server address", e), null));
			return;
		}
		RequestHelper.getInstance().enqueue(new JsonObjectRequest(Request.Method.GET, url, json -> {
			FirmwareInfo fw = new FirmwareInfo();
			fw.updateAvailable = json.optBoolean("updateAvailable");
			fw.mandatory = json.optBoolean("mandatory");
			fw.message = json.optString("message");
			fw.majorVersion = json.optInt("major", -1);
			fw.minorVersion = json.optInt("minor", -1);
			fw.downloadUrl = json.optString("downloadUrl");
			listener.onResult(null, fw);
		}, error -> listener.onResult(new FirmwareError("Firmware check failed", error), null)));
	}
}
