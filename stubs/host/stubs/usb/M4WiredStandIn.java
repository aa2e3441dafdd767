/*
 * Stand-in for the wired "M4" controller on USB, through Robolectric's
 * USB host shadows. plug() adds a "USB Composite Device" (VID 0x1234, PID 0x5555) with permission to
 * ShadowUsbManager: interfaces 0 and 1 are HID boot keyboard and mouse, 2 is the data interface
 * (HID 0/0, interrupt IN 0x84 and OUT 0x04 of 64 bytes), 3 is vendor specific. Connection is the
 * shadow of UsbDeviceConnection that plays the device (name it in @Config(shadows)): the host's
 * status request FF 84 01 00 00 on OUT 0x04 is answered on IN 0x84 by a status frame (op 4) and one
 * frame of each input type, in 64-byte packets; an IN read with nothing to send waits its timeout
 * on the Android clock and returns -1, as the device does. Only the data interface can be claimed.
 */
package stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public final class M4WiredStandIn {
  static final byte[] STATUS_REQUEST = {(byte) 0xFF, (byte) 0x84, 0x01, 0x00, 0x00};
  /** Status (op 4, length 3), key (1), mouse button (2), move (5, length 4), controller (7), usbController (19). */
  static final byte[] ANSWER = frames(
      new byte[] {(byte) 0xFF, 0x04, 0x03, 0x01, 0x00, 0x02},
      new byte[] {(byte) 0xFF, 0x01, 0x04},
      new byte[] {(byte) 0xFF, 0x02, 0x01},
      new byte[] {(byte) 0xFF, 0x05, 0x04, 0x05, 0x00, (byte) 0xFB, 0x00},
      frame(0x07, 15),
      frame(0x13, 18));

  private static final ByteArrayOutputStream requests = new ByteArrayOutputStream();
  private static byte[] pending = new byte[0];
  private static UsbDevice device;

  private M4WiredStandIn() {}

  /** Attaches the M4 with USB permission granted. */
  public static synchronized UsbDevice plug(Context context) {
    UsbInterface keyboard = iface(0, 1, new UsbEndpoint(0x81, 3, 8, 10));
    UsbInterface mouse = iface(1, 2, new UsbEndpoint(0x82, 3, 8, 10));
    UsbInterface data = iface(2, 0, new UsbEndpoint(0x84, 3, 64, 1), new UsbEndpoint(0x04, 3, 64, 1));
    UsbInterface vendor = new UsbInterface(3, 0, "vendor", 0xFF, 0, 0);
    vendor.setEndpoints(new UsbEndpoint[0]);
    UsbConfiguration config = new UsbConfiguration(1, "M4", 0x80, 50);
    config.setInterfaces(new UsbInterface[] {keyboard, mouse, data, vendor});
    device = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x1234, 0x5555, 0, 0, 0, "M4",
        "USB Composite Device", "1.00", new UsbConfiguration[] {config}, "M4-0001",
        false, false, false, false, false).build(new IUsbSerialReader.Default());
    shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    requests.reset();
    pending = new byte[0];
    return device;
  }

  /** Every byte the host wrote to OUT 0x04. */
  public static synchronized byte[] requests() {
    return requests.toByteArray();
  }

  private static UsbInterface iface(int id, int protocol, UsbEndpoint... endpoints) {
    UsbInterface value = new UsbInterface(id, 0, "hid" + id, 3, protocol == 0 ? 0 : 1, protocol);
    value.setEndpoints(endpoints);
    return value;
  }

  private static byte[] frame(int op, int length) {
    byte[] bytes = new byte[length + 2];
    bytes[0] = (byte) 0xFF;
    bytes[1] = (byte) op;
    for (int i = 2; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
    return bytes;
  }

  private static byte[] frames(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }

  static synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
    if (endpoint.getAddress() == 0x04) {
      requests.write(buffer, offset, length);
      if (Arrays.equals(Arrays.copyOfRange(buffer, offset, offset + length), STATUS_REQUEST)) {
        pending = frames(pending, ANSWER);
      }
      return length;
    }
    if (endpoint.getAddress() != 0x84 || pending.length == 0) return -1;
    int n = Math.min(Math.min(64, length), pending.length);
    System.arraycopy(pending, 0, buffer, offset, n);
    pending = Arrays.copyOfRange(pending, n, pending.length);
    return n;
  }

  /** The M4 behind a UsbDeviceConnection. */
  @Implements(UsbDeviceConnection.class)
  public static class Connection extends ShadowUsbDeviceConnection {
    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
      return intf.getId() == 2 && super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      int n = transfer(endpoint, buffer, offset, length);
      if (n < 0) {
        // Nothing to send: the read waits out its timeout.
        SystemClock.sleep(timeout);
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      return n;
    }
  }
}
