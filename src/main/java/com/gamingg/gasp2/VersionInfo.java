package com.gamingg.gasp2;

import android.content.Context;
import android.content.pm.PackageManager;

/** This app's own version. */
public final class VersionInfo {
	private VersionInfo() {}

	/** The installed version code, or 0 if the package manager does not know it. */
	public static int code(Context context) {
		try {
			return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
