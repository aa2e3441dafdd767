package app.usb;

/** Observer of MainService: the vendor adapter was found or lost. */
public interface DeviceListener {
	void onConnectionState(ConnectionStateHelper.DeviceModel model);

	void onDisconnected();
}
