package app.usb;

/** Firmware version of the vendor adapter; -1 while unknown. */
public class DeviceInfo {
	public final int majorVersion;
	public final int minorVersion;

	public DeviceInfo(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}
}
