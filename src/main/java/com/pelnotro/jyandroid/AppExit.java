package com.pelnotro.jyandroid;

public final class AppExit {
	private AppExit() {}

	/** Why the app was last closed from a dialog. */
	public enum ExitReason { X, Y, Z }
}
