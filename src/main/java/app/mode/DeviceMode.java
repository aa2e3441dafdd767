package app.mode;

/** Which device the app drives: the vendor adapter (Wangzuo) or the handheld controller (Shoucuo). */
public enum DeviceMode {
	WangzuoMode,
	ShoucuoMode
}
