package hook;

import android.content.res.Configuration;

import com.pelnotro.jyandroid.App;

/** Facts about the device the app runs on. */
public final class EnvUtils {
	private EnvUtils() {}

	/** A large or extra-large screen, as Android sorts screens. */
	public static boolean isTablet() {
		int size = App.getAppContext().getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
