package app.usb;

import android.graphics.drawable.Drawable;

import com.pelnotro.jyandroid.App;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionStateHelper {
	/** Vendor adapter models; the ordinal is the device type (low byte of the USB product id). */
	public enum DeviceModel {
		LIE_YING2("猎鹰2", "lieying2"),
		LIE_YING2_PRO("猎鹰2 Pro", "lieying2pro"),
		MO_XIE_MX_200_SX2("魔蝎 MX200 SX2", "moxie2"),
		MO_XIE_MX_200_SX2_PRO("魔蝎 MX200 SX2 Pro", "moxie2pro");

		final String title;
		final String picture;

		DeviceModel(String title, String picture) {
			this.title = title;
			this.picture = picture;
		}
	}

	public static class ConnectionState {
		public final boolean connected;
		public final DeviceModel model;

		public ConnectionState(boolean connected, DeviceModel model) {
			this.connected = connected;
			this.model = model;
		}

		public boolean isConnected() {
			return connected;
		}
	}

	public static String getName(DeviceModel model) {
		return model == null ? "" : model.title;
	}

	/** The model's picture from assets/DevicePictures, or null. */
	public static Drawable getIcon(DeviceModel model) {
		if (model == null) return null;
		try (InputStream in = App.getAppContext().getAssets().open("DevicePictures/" + model.picture + ".jpg")) {
			return Drawable.createFromStream(in, model.picture);
		} catch (IOException e) {
			return null;
		}
	}
}
