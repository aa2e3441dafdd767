package hook;

import android.content.Context;
import android.content.SharedPreferences;

import app.mode.DeviceMode;

import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.AppExit;

/** The app's settings, kept in SharedPreferences. */
public class AppSettings {
	/** How screen reading gets its picture: a screen capture, or directly through the helper. */
	public enum InputMode { SCREEN_CAPTURE, DIRECT }

	/** How the elevated helper is started; RecognitionControls indexes the first two by ordinal. */
	public enum ConnectionType { PhoneByPhone, Shizuku, AdbWired, AdbWireless }

	public enum CursorStyle { CursorStyle1, CursorStyle2, CursorStyle3, CursorStyle4, UserUpload }

	private static AppSettings instance;
	private final Context context;
	private final SharedPreferences prefs;

	/** One instance per application context (a test host starts a new application per test). */
	public static synchronized AppSettings getInstance() {
		if (instance == null || instance.context != App.getAppContext()) instance = new AppSettings(App.getAppContext());
		return instance;
	}

	private AppSettings(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private <E extends Enum<E>> E get(String key, E def) {
		try {
			return Enum.valueOf(def.getDeclaringClass(), prefs.getString(key, def.name()));
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	private void put(String key, Enum<?> value) {
		prefs.edit().putString(key, value.name()).apply();
	}

	public DeviceMode getDeviceMode() {
		return get("deviceMode", DeviceMode.WangzuoMode);
	}

	public void setDeviceMode(DeviceMode mode) {
		// Written at once: the caller ends the process right after.
		prefs.edit().putString("deviceMode", mode.name()).commit();
	}

	public InputMode getInputMode() {
		return get("inputMode", InputMode.DIRECT);
	}

	public void setInputMode(InputMode mode) {
		put("inputMode", mode);
	}

	public ConnectionType getConnectionType() {
		return get("connectionType", ConnectionType.PhoneByPhone);
	}

	public void setConnectionType(ConnectionType type) {
		put("connectionType", type);
	}

	public boolean isAdvancedMode() {
		return prefs.getBoolean("advancedMode", false);
	}

	public void setExitReason(AppExit.ExitReason reason) {
		// The caller exits the process next.
		prefs.edit().putString("exitReason", reason.name()).commit();
	}

	/** Cursor diameter in dp. */
	public int getCursorSize() {
		return prefs.getInt("cursorSize", 24);
	}

	public CursorStyle getCursorStyle() {
		return get("cursorStyle", CursorStyle.CursorStyle1);
	}
}
