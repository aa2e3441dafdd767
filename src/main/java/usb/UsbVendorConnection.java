package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import app.usb.ConnectionStateHelper;
import app.usb.DeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Connection to the vendor adapter. Frames are 64 bytes, "FF op len payload", on the adapter's
 * OUT and IN endpoints; a command op is its answer's op with bit 7 set:
 * 84 -> 04 [major minor]; OTA 8E [size] -> 0E [status], then 8F [chunk]... with no answer,
 * then 90 [crc32] -> 10 [status major minor]. Little endian; status 0 is success.
 */
public class UsbVendorConnection {
	public static final int VENDOR_ID = 0x2B5A;
	private static final int FRAME = 64;
	private static final int CHUNK = 60;
	private static final int TIMEOUT_MS = 2000;

	public final UsbDevice device;
	public final UsbDeviceConnection connection;
	public final UsbEndpoint inEndpoint;
	public final UsbEndpoint outEndpoint;
	/** Gets the frames read for the command in flight; null while idle. */
	public volatile FrameSink sink;
	private final UsbInterface usbInterface;
	private final UsbRequest request = new UsbRequest();
	private final Descriptor descriptor;
	// One thread does every transfer.
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private volatile DeviceInfo deviceInfo = new DeviceInfo(-1, -1);

	public interface FrameListener {
		void onFrame(byte[] frame);
	}

	public static class FrameSink {
		public volatile FrameListener listener;
	}

	public static class Descriptor {
		public final int deviceType;

		Descriptor(int deviceType) {
			this.deviceType = deviceType;
		}
	}

	public interface ProgressListener {
		void onProgress(int percent);
	}

	public static boolean isVendorAdapter(UsbDevice device) {
		return device.getVendorId() == VENDOR_ID
			&& (device.getProductId() & 0xFF) < ConnectionStateHelper.DeviceModel.values().length;
	}

	public UsbVendorConnection(UsbManager manager, UsbDevice device) throws IOException {
		this.device = device;
		descriptor = new Descriptor(device.getProductId() & 0xFF);
		UsbInterface found = null;
		UsbEndpoint in = null, out = null;
		for (int i = 0; i < device.getInterfaceCount() && found == null; i++) {
			UsbInterface candidate = device.getInterface(i);
			in = out = null;
			for (int e = 0; e < candidate.getEndpointCount(); e++) {
				UsbEndpoint endpoint = candidate.getEndpoint(e);
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
				else out = endpoint;
			}
			if (in != null && out != null) found = candidate;
		}
		usbInterface = found;
		inEndpoint = in;
		outEndpoint = out;
		connection = found == null ? null : manager.openDevice(device);
		if (connection == null || !connection.claimInterface(found, true) || !request.initialize(connection, in)) {
			close();
			throw new IOException("Vendor adapter can't be opened");
		}
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/** Asks the adapter its firmware version. Blocks: call off the main thread. */
	public DeviceInfo readDeviceInfo() {
		byte[] answer = transact(0x84, new byte[1]);
		if (answer != null) deviceInfo = new DeviceInfo(answer[3] & 0xFF, answer[4] & 0xFF);
		return deviceInfo;
	}

	/** Writes a firmware image to the adapter; true once the adapter takes it. Blocks. */
	public boolean updateFirmware(byte[] image, ProgressListener progress) {
		byte[] answer = transact(0x8E, le(image.length));
		for (int at = 0; accepted(answer) && at < image.length; at += CHUNK) {
			int end = Math.min(at + CHUNK, image.length);
			if (submit(0x8F, Arrays.copyOfRange(image, at, end), false) == null) answer = null;
			progress.onProgress(end * 100 / image.length);
		}
		CRC32 crc = new CRC32();
		crc.update(image);
		if (accepted(answer)) answer = transact(0x90, le((int) crc.getValue()));
		if (!accepted(answer)) return false;
		deviceInfo = new DeviceInfo(answer[4] & 0xFF, answer[5] & 0xFF);
		return true;
	}

	/** Sends a command and waits for its answer frame; null when none comes. Blocks. */
	private byte[] transact(int op, byte[] payload) {
		return submit(op, payload, true);
	}

	private byte[] submit(int op, byte[] payload, boolean answered) {
		try {
			return io.submit(() -> exchange(op, payload, answered)).get();
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the answer, or the frame sent when none is awaited.
	private byte[] exchange(int op, byte[] payload, boolean answered) throws Exception {
		byte[] frame = new byte[FRAME];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) op;
		frame[2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		byte[][] answer = new byte[1][];
		FrameSink own = new FrameSink();
		own.listener = read -> {
			if (((read[1] & 0xFF) | 0x80) == op) answer[0] = read;
		};
		sink = own;
		try {
			if (connection.bulkTransfer(outEndpoint, frame, FRAME, TIMEOUT_MS) != FRAME) return null;
			if (!answered) return frame;
			while (answer[0] == null) {
				ByteBuffer buffer = ByteBuffer.allocate(FRAME);
				if (!request.queue(buffer) || connection.requestWait(TIMEOUT_MS) != request) return null;
				byte[] read = buffer.array();
				if (read[0] == (byte) 0xFF) own.listener.onFrame(read);
			}
			return answer[0];
		} finally {
			sink = null;
		}
	}

	public void close() {
		io.shutdownNow();
		request.close();
		if (connection == null) return;
		if (usbInterface != null) connection.releaseInterface(usbInterface);
		connection.close();
	}

	private static boolean accepted(byte[] answer) {
		return answer != null && answer[3] == 0;
	}

	private static byte[] le(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}
