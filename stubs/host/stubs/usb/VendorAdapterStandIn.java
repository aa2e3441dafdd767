/*
 * Stand-in for the vendor USB adapter ("Wangzuo"), through Robolectric's USB host shadows. attach()
 * puts a device with the adapter's vendor id (product id low byte = device type, one interface
 * with bulk endpoints IN 0x84 / OUT 0x04 of 64 bytes) into ShadowUsbManager with permission, and
 * sends the attach broadcast as the system does; detach() takes it away the same way.
 * Robolectric gives no hook in openDevice, so it finds the connection the app opened through
 * MainService, reads the 64-byte frames the app writes (ShadowUsbDeviceConnection's outgoing
 * stream) and answers on the IN side (writeIncomingData), as UsbVendorConnection describes:
 * FF 84 -> FF 04 [major minor]; OTA FF 8E size -> FF 0E 0, FF 8F chunk... (no answer),
 * FF 90 crc32 -> FF 10 status major minor, status 0 when the image is whole and is "WZFW" for its
 * type. The image's version then becomes the adapter's, and the adapter restarts (detached, then
 * attached again 0.8 s later) as a flashed adapter does. While mute is set it reads and answers nothing
 * (an adapter that hangs while the app opens it).
 */
package stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.pelnotro.jyandroid.ForegroundService.MainService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import usb.UsbVendorConnection;

public final class VendorAdapterStandIn {
  public final UsbDevice device;
  public final int type;
  public volatile int major;
  public volatile int minor;
  public volatile boolean mute;
  private final Context context;
  private volatile Thread server;
  private ByteArrayOutputStream image;
  private int imageSize;
  private boolean flashed;
  private volatile boolean restarting;

  public VendorAdapterStandIn(Context context, int type, int major, int minor) {
    this.context = context.getApplicationContext();
    this.type = type;
    this.major = major;
    this.minor = minor;
    UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    data.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
    configuration.setInterfaces(new Parcelable[] {data});
    device = new UsbDevice.Builder("/dev/bus/usb/001/042", UsbVendorConnection.VENDOR_ID, 0x5A00 | type,
        0, 0, 0, "Wangzuo", "Wangzuo Adapter", "1.0", new UsbConfiguration[] {configuration},
        "WZ0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "WZ0001";
          }
        });
  }

  public void attach() {
    shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    server = new Thread(this::serve, "vendor-adapter-stand-in");
    server.setDaemon(true);
    server.start();
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  public void detach() {
    restarting = false;
    server = null;
    shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  private void serve() {
    UsbDeviceConnection served = null;
    InputStream out = null;
    byte[] frame = new byte[64];
    while (server == Thread.currentThread()) {
      try {
        UsbDeviceConnection opened = opened();
        if (opened != served) {
          served = opened;
          out = opened == null ? null : shadowOf(opened).getOutgoingDataStream();
        }
        if (out == null || out.available() < frame.length) {
          Thread.sleep(5);
          continue;
        }
        new DataInputStream(out).readFully(frame);
        byte[] answer = mute ? null : answer(frame);
        if (answer != null) shadowOf(served).writeIncomingData(answer);
        if (flashed) restart();
      } catch (Exception e) {
        // A closed connection or a bad frame: the adapter stays quiet.
        served = null;
        out = null;
      }
    }
  }

  // Once the app has had the answer (a pipe's reader wakes within 1 s), as seen from the main looper;
  // an adapter that the test unplugs meanwhile stays unplugged.
  private void restart() throws InterruptedException {
    flashed = false;
    Thread.sleep(1500);
    Thread self = Thread.currentThread();
    Handler main = new Handler(Looper.getMainLooper());
    main.post(() -> {
      if (server != self) return;
      detach();
      restarting = true;
      main.postDelayed(() -> {
        if (restarting) attach();
      }, 800);
    });
  }

  private UsbDeviceConnection opened() {
    MainService service = MainService.getInstance();
    UsbVendorConnection connection = service == null ? null : service.getUsbConnectionInstance();
    return connection != null && device.equals(connection.device) ? connection.connection : null;
  }

  private byte[] answer(byte[] frame) {
    ByteBuffer payload = ByteBuffer.wrap(frame, 3, frame[2] & 0xFF).order(ByteOrder.LITTLE_ENDIAN);
    switch (frame[1] & 0xFF) {
      case 0x84:
        return frame(0x04, major, minor);
      case 0x8E:
        image = new ByteArrayOutputStream();
        imageSize = payload.getInt();
        return frame(0x0E, 0);
      case 0x8F:
        image.write(frame, 3, frame[2] & 0xFF);
        return null;
      case 0x90:
        byte[] whole = image.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(whole);
        boolean good = whole.length == imageSize && (int) crc.getValue() == payload.getInt()
            && new String(whole, 0, 4).equals("WZFW") && whole[4] == type;
        if (!good) return frame(0x10, 1, major, minor);
        major = whole[5];
        minor = whole[6];
        flashed = true;
        return frame(0x10, 0, major, minor);
      default:
        return null;
    }
  }

  private static byte[] frame(int op, int... payload) {
    byte[] frame = new byte[64];
    frame[0] = (byte) 0xFF;
    frame[1] = (byte) op;
    frame[2] = (byte) payload.length;
    for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
    return frame;
  }
}
