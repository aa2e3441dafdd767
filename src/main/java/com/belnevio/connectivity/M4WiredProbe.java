/*
 * Finds a single USB composite device whose IDs, interface 2 and interrupt endpoints 0x84 and 0x04
 * match a fixed shape, gets USB permission when needed, and counts framed traffic on that
 * interface for up to 45 seconds. start picks the device and hands it to beginRead. beginRead
 * first tries to observe the app's already-running reader through reflection, and opens its own
 * connection through readAsync only when that fails. Every reading path feeds bytes into a
 * FrameSummary parser and logs its counts at the end. The static RUNNING flag allows one
 * diagnostic at a time and is cleared when a run ends, fails or times out.
 */
package com.belnevio.connectivity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * M4-specific wired diagnostic.
 *
 * <p>Finds the single M4 USB composite device and counts the frames seen on its
 * data interface (IN 0x84, OUT 0x04), either through the already-open standard
 * reader or through a connection of its own.
 */
public final class M4WiredProbe {
    private static final String TAG = "GaspM4Wired";
    /**
     * One window reused three ways: the wait for a permission reply, how long a wrapped listener
     * stays installed, and the read deadline in probeChannel.
     */
    private static final int PROBE_DURATION_MS = 45_000;
    private static final int TRANSFER_TIMEOUT_MS = 500;
    private static final int TRANSFER_BUFFER_BYTES = 4096;
    private static final int QUERY_INTERVAL_MS = 2_000;
    private static final int MAX_QUERY_ATTEMPTS = 3;
    /**
     * Set by start's compareAndSet and cleared by whichever callback or thread finishes the run.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Main-thread handler that runs the delayed reads, the permission timeout and the listener
     * restore.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Starts a diagnostic when exactly one M4 candidate is present, asking for USB
     * permission first when it is missing.
     */
    public static void start(Context context) {
        // Using the application context ties the receiver and the delayed callbacks to the
        // application rather than to the context passed in.
        final Context app = context.getApplicationContext();
        final UsbManager manager = app.getSystemService(UsbManager.class);
        // A second call while a run is active returns here without touching RUNNING.
        if (manager == null || !RUNNING.compareAndSet(false, true)) return;

        UsbDevice candidate = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (!isWiredCandidate(device)) continue;
            // A second match ends the run instead of choosing one of the devices.
            if (candidate != null) {
                RUNNING.set(false);
                Log.w(TAG, "Multiple matching USB devices");
                return;
            }
            candidate = device;
        }
        if (candidate == null) {
            RUNNING.set(false);
            Log.w(TAG, "M4 USB data interface not found");
            return;
        }
        if (manager.hasPermission(candidate)) {
            final UsbDevice openDevice = candidate;
            // With permission already held, reading starts 1.5 s later on the main thread.
            MAIN.postDelayed(() -> beginRead(manager, openDevice), 1_500L);
            return;
        }
        // Prefixing the package name keeps the action unique to this app; the intent below is also
        // restricted to the package.
        final String action = app.getPackageName() + ".M4_WIRED_PERMISSION";
        final IntentFilter filter = new IntentFilter(action);
        // Shared by the receiver and the timeout so that only the first of them unregisters the
        // receiver and decides the outcome.
        final AtomicBoolean finished = new AtomicBoolean();
        final UsbDevice permissionDevice = candidate;
        final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context receivedContext, Intent intent) {
                if (!finished.compareAndSet(false, true)) return;
                app.unregisterReceiver(this);
                // Permission is checked again through the manager rather than read from the
                // intent, so a denial and a detach both end the run here.
                if (manager.hasPermission(permissionDevice)) {
                    MAIN.postDelayed(() -> beginRead(manager, permissionDevice), 1_500L);
                } else {
                    RUNNING.set(false);
                    Log.w(TAG, "M4 USB permission denied or device detached");
                }
            }
        };
        // From API 33 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(permissionReceiver, filter);
        }
        // If no reply arrives within the window, this unregisters the receiver and clears RUNNING.
        // If the receiver already ran, compareAndSet fails and nothing happens.
        MAIN.postDelayed(() -> {
            if (finished.compareAndSet(false, true)) {
                app.unregisterReceiver(permissionReceiver);
                RUNNING.set(false);
            }
        }, PROBE_DURATION_MS);
        // The intent is mutable so that UsbManager can add its device and permission extras to the
        // broadcast.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        manager.requestPermission(candidate, PendingIntent.getBroadcast(
                app, 4301, new Intent(action).setPackage(app.getPackageName()), flags));
    }

    private static void beginRead(UsbManager manager, UsbDevice device) {
        // A false result covers every case where the reader can't be observed, and then the probe
        // opens its own connection.
        if (!observeExistingReader(device)) readAsync(manager, device);
    }

    /**
     * Observes the already-open standard reader without changing its ownership:
     * either by wrapping its frame listener or, when it has none, by polling its
     * idle channel.
     */
    private static boolean observeExistingReader(UsbDevice device) {
        // Any reflective or runtime failure below returns false, which sends beginRead to
        // readAsync.
        try {
            Class<?> serviceClass = Class.forName("com.pelnotro.jyandroid.ForegroundService.MainService");
            Object service = serviceClass.getMethod("getInstance").invoke(null);
            if (service == null) return false;
            Object reader = serviceClass.getMethod("getUsbConnectionInstance").invoke(service);
            if (reader == null) {
                Log.i(TAG, "Standard Gasp2 USB reader is not active");
                return false;
            }
            UsbDevice readerDevice = (UsbDevice) reader.getClass().getField("device").get(reader);
            Object ownedSink = reader.getClass().getField("sink").get(reader);
            // The reader must hold this same device, matched by both device ID and device name.
            if (readerDevice == null
                    || readerDevice.getDeviceId() != device.getDeviceId()
                    || !device.getDeviceName().equals(readerDevice.getDeviceName())) {
                Log.i(TAG, "Standard Gasp2 USB reader has no matching open device");
                return false;
            }
            // A reader with no sink is treated as idle, so its connection and endpoints are
            // borrowed. They must pass the same endpoint checks as dataInterface, or the probe
            // falls back to its own connection.
            if (ownedSink == null) {
                UsbDeviceConnection connection =
                        (UsbDeviceConnection) reader.getClass().getField("connection").get(reader);
                android.hardware.usb.UsbEndpoint inEndpoint =
                        (android.hardware.usb.UsbEndpoint) reader.getClass().getField("inEndpoint").get(reader);
                android.hardware.usb.UsbEndpoint outEndpoint =
                        (android.hardware.usb.UsbEndpoint) reader.getClass().getField("outEndpoint").get(reader);
                if (connection == null || !isDataEndpoint(inEndpoint, 0x84) || !isDataEndpoint(outEndpoint, 0x04)) {
                    return false;
                }
                // readBorrowed neither claims nor closes the connection, which stays with the
                // reader.
                readBorrowed(reader, connection, inEndpoint, outEndpoint);
                return true;
            }
            final java.lang.reflect.Field listenerField = ownedSink.getClass().getField("listener");
            final Object original = listenerField.get(ownedSink);
            // No listener to wrap, so the probe falls back to its own connection.
            if (original == null) return false;
            final FrameSummary summary = new FrameSummary();
            // The proxy implements the listener field's declared interface and forwards to
            // original, so the sink behaves as before while frames are counted.
            final Object proxy = Proxy.newProxyInstance(
                    listenerField.getType().getClassLoader(),
                    new Class<?>[] { listenerField.getType() },
                    (ignored, method, args) -> {
                        // Only single-argument calls of onFrame that carry a byte[] are counted, but
                        // every call still reaches original.
                        if (method.getName().equals("onFrame") && args != null && args.length == 1
                                && args[0] instanceof byte[]) {
                            byte[] frame = (byte[]) args[0];
                            summary.record(frame, frame.length);
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping hands the sink the listener's own exception rather than
                            // the reflection wrapper.
                            throw e.getCause();
                        }
                    });
            listenerField.set(ownedSink, proxy);
            Log.i(TAG, "Observing existing Gasp2 USB reader");
            MAIN.postDelayed(() -> {
                try {
                    // The original is restored only if the field still holds this proxy, so a
                    // listener installed in the meantime is not overwritten.
                    if (listenerField.get(ownedSink) == proxy) listenerField.set(ownedSink, original);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "Could not restore USB listener");
                } finally {
                    RUNNING.set(false);
                }
                summary.log("Existing");
            }, PROBE_DURATION_MS);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Existing Gasp2 USB reader unavailable: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private static void readBorrowed(final Object reader,
            final UsbDeviceConnection connection,
            final android.hardware.usb.UsbEndpoint inEndpoint,
            final android.hardware.usb.UsbEndpoint outEndpoint)
            throws ReflectiveOperationException {
        // Fields and the method are resolved on the calling thread, so a lookup failure reaches
        // observeExistingReader's catch and triggers the fallback.
        final java.lang.reflect.Field sinkField = reader.getClass().getField("sink");
        final java.lang.reflect.Field connectionField = reader.getClass().getField("connection");
        final java.lang.reflect.Method selectedMode =
                Class.forName("com.belnevio.connectivity.ConnectionClient").getMethod("selectedMode");
        new Thread(() -> {
            try {
                Log.i(TAG, "Observing idle M4 vendor channel");
                // Observation stops once the reader gains a sink, switches to another connection,
                // or selectedMode no longer returns 1.
                probeChannel(connection, inEndpoint, outEndpoint, "Borrowed", () ->
                        sinkField.get(reader) == null
                                && connectionField.get(reader) == connection
                                && Integer.valueOf(1).equals(selectedMode.invoke(null)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "M4 USB observation ended: " + e.getClass().getSimpleName());
            } finally {
                RUNNING.set(false);
            }
        }, "M4-USB-observer").start();
    }

    /**
     * Also rechecked by readAsync after the device is opened.
     */
    public static boolean isWiredCandidate(UsbDevice device) {
        return device != null
                && "USB Composite Device".equals(device.getProductName())
                && device.getInterfaceCount() >= 4
                && familyIds(device.getVendorId(), device.getProductId())
                && dataInterface(device) != null;
    }

    /** Each low product ID nibble must equal the matching vendor ID nibble plus its position plus one. */
    private static boolean familyIds(int vendorId, int productId) {
        // Matching wraps modulo 16. For example, vendor nibble 0x3 at position 0 needs product
        // nibble 0x4, and vendor nibble 0xF at position 0 needs 0x0.
        for (int nibble = 0; nibble < 4; nibble++) {
            int shift = nibble * 4;
            if (((productId >>> shift) & 0x0F)
                    != (((vendorId >>> shift) + nibble + 1) & 0x0F)) return false;
        }
        return true;
    }

    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            // Address 0x84 has the IN direction bit set and 0x04 is the matching OUT address. Both
            // must be 64-byte interrupt endpoints.
            if (candidate.getId() == 2 && candidate.getAlternateSetting() == 0
                    && candidate.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && candidate.getInterfaceSubclass() == 0 && candidate.getInterfaceProtocol() == 0
                    && candidate.getEndpointCount() == 2
                    && endpoint(candidate, 0x84) != null && endpoint(candidate, 0x04) != null) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isDataEndpoint(UsbEndpoint endpoint, int address) {
        return endpoint != null && endpoint.getAddress() == address
                && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                && endpoint.getMaxPacketSize() == 64;
    }

    private static UsbEndpoint endpoint(UsbInterface iface, int address) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (isDataEndpoint(endpoint, address)) return endpoint;
        }
        return null;
    }

    private static void readAsync(UsbManager manager, UsbDevice selected) {
        new Thread(() -> {
            // The interface is looked up before opening, but its null check comes after the open,
            // so the connection is still closed in the outer finally.
            UsbInterface iface = dataInterface(selected);
            UsbDeviceConnection connection = null;
            try {
                connection = manager.openDevice(selected);
                if (connection == null) {
                    Log.w(TAG, "M4 USB device open failed, permission="
                            + manager.hasPermission(selected));
                    return;
                }
                if (iface == null || !isWiredCandidate(selected)) {
                    Log.w(TAG, "M4 USB channel missing after opening device");
                    return;
                }
                // Passing false means an interface already held by another driver is not forced
                // away, and the probe gives up instead.
                if (!connection.claimInterface(iface, false)) {
                    Log.w(TAG, "M4 USB channel is already claimed");
                    return;
                }
                try {
                    Log.i(TAG, "M4 vendor channel claimed without forcing");
                    // The run continues only while the same device, with the same ID, is still
                    // listed under its name and permission is still held.
                    probeChannel(connection, endpoint(iface, 0x84), endpoint(iface, 0x04), "Owned", () -> {
                        UsbDevice current = manager.getDeviceList().get(selected.getDeviceName());
                        return current != null && current.getDeviceId() == selected.getDeviceId()
                                && manager.hasPermission(selected);
                    });
                } finally {
                    // The interface is released here before the outer finally closes the
                    // connection.
                    connection.releaseInterface(iface);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "M4 USB diagnostic failed: " + e.getClass().getSimpleName());
            } finally {
                if (connection != null) connection.close();
                RUNNING.set(false);
            }
        }, "M4-USB-diagnostic").start();
    }

    /**
     * Polls the IN endpoint until the deadline or until guard turns false. Meanwhile it sends a
     * status request on the OUT endpoint up to three times, two seconds apart, until FrameSummary
     * has counted a status response.
     */
    private static void probeChannel(UsbDeviceConnection connection, UsbEndpoint inEndpoint,
            UsbEndpoint outEndpoint, String label, ChannelGuard guard) throws ReflectiveOperationException {
        byte[] buffer = new byte[TRANSFER_BUFFER_BYTES];
        byte[] statusRequest = new byte[] { (byte) 0xFF, (byte) 0x84, 0x01, 0, 0 };
        FrameSummary summary = new FrameSummary();
        long deadline = SystemClock.elapsedRealtime() + PROBE_DURATION_MS;
        // Zero makes the first query go out on the first loop pass.
        long nextQueryAt = 0;
        int queryAttempts = 0;
        int queriesSent = 0;
        boolean queryAccepted = true;
        try {
            while (SystemClock.elapsedRealtime() < deadline && guard.active()) {
                long now = SystemClock.elapsedRealtime();
                // Queries stop after a status response, after three attempts, or after a partial
                // write. A failed write (zero or less) still counts as an attempt and is retried
                // later.
                if (queryAccepted && summary.statusResponses == 0
                        && queryAttempts < MAX_QUERY_ATTEMPTS && now >= nextQueryAt) {
                    queryAttempts++;
                    int written = connection.bulkTransfer(outEndpoint, statusRequest,
                            statusRequest.length, TRANSFER_TIMEOUT_MS);
                    nextQueryAt = SystemClock.elapsedRealtime() + QUERY_INTERVAL_MS;
                    if (written == statusRequest.length) queriesSent++;
                    // A partial write stops further queries; reading the input stream goes on.
                    queryAccepted = written <= 0 || written == statusRequest.length;
                    Log.i(TAG, "M4 status query attempt=" + queryAttempts
                            + " bytesWritten=" + written);
                }
                // The write can take up to the 500 ms timeout, so the guard and the deadline are
                // checked again before reading.
                if (!guard.active() || SystemClock.elapsedRealtime() >= deadline) break;
                long readStart = SystemClock.elapsedRealtime();
                int length = connection.bulkTransfer(inEndpoint, buffer, buffer.length,
                        TRANSFER_TIMEOUT_MS);
                if (length > 0) {
                    summary.record(buffer, length);
                } else if (SystemClock.elapsedRealtime() - readStart < 20) {
                    SystemClock.sleep(20);
                }
            }
        } finally {
            // The totals are logged even when the loop ends through an exception from the guard.
            Log.i(TAG, label + " M4 status attempts=" + queryAttempts
                    + " sent=" + queriesSent);
            summary.log(label);
        }
    }

    private interface ChannelGuard {
        boolean active() throws ReflectiveOperationException;
    }

    /**
     * Streaming parser: bytes outside a frame are scanned for a 0xFF marker, then an opcode from 1
     * to 19. The opcode sets either a fixed payload length or a length prefix. It is synchronized
     * because the proxy may record on the reader's thread while log runs on the main thread.
     */
    private static final class FrameSummary {
        /**
         * Indexed by opcode; index 0 is never counted.
         */
        private final int[] frames = new int[20];
        private int transfers;
        private int statusResponses;
        /**
         * lengthBytes counts the length-prefix bytes still expected, and lowLength holds the low
         * byte of opcode 3's two-byte length.
         */
        private int lengthBytes;
        private int lowLength;
        private int pending;
        private int opcode;
        private boolean hasMarker;

        synchronized void record(byte[] buffer, int length) {
            // Out-of-range lengths are dropped without counting a transfer.
            if (length <= 0 || length > buffer.length) return;
            transfers++;
            for (int index = 0; index < length; index++) {
                int value = buffer[index] & 0xFF;
                if (pending > 0) {
                    // Example: FF 01 xx sets opcode 1 with pending 1, and xx brings pending to 0,
                    // which counts a key frame.
                    if (--pending == 0) finish();
                } else if (lengthBytes > 0) {
                    if (lengthBytes == 2) {
                        lowLength = value;
                        lengthBytes = 1;
                    } else {
                        lengthBytes = 0;
                        // Opcode 3 takes a little-endian 16-bit length: FF 03 10 00 gives 0x0010,
                        // so 16 payload bytes follow. Other prefixed opcodes take one byte.
                        int payloadLength = opcode == 3 ? lowLength | (value << 8) : value;
                        // A length over the cap (0x0FFC or 0x7F) drops the frame, and its last
                        // byte may itself start a new marker.
                        if (payloadLength > (opcode == 3 ? 0x0FFC : 0x7F)) {
                            hasMarker = value == 0xFF;
                        } else {
                            pending = payloadLength;
                            // A zero-length payload completes at once; for example FF 04 00 counts
                            // a status response.
                            if (pending == 0) finish();
                        }
                    }
                } else if (hasMarker && value > 0 && value < frames.length) {
                    opcode = value;
                    hasMarker = false;
                    switch (opcode) {
                        case 1:
                        case 2:
                            pending = 1;
                            break;
                        case 7:
                            pending = 15;
                            break;
                        case 19:
                            pending = 18;
                            break;
                        case 3:
                            lengthBytes = 2;
                            break;
                        default:
                            lengthBytes = 1;
                    }
                } else {
                    // An invalid opcode after a marker falls here, so FF FF resynchronizes on the
                    // second 0xFF.
                    hasMarker = value == 0xFF;
                }
            }
        }

        private void finish() {
            int count = ++frames[opcode];
            if (opcode == 4) statusResponses++;
            // Only the first status response and the first frame of each input type are logged
            // individually.
            if (count == 1 && (opcode == 4 || isInput(opcode))) {
                Log.i(TAG, "M4 first " + (opcode == 4 ? "status response"
                        : "input frame type=" + opcode));
            }
        }

        private static boolean isInput(int opcode) {
            return opcode == 1 || opcode == 2 || opcode == 5 || opcode == 6
                    || opcode == 7 || opcode == 19;
        }

        synchronized void log(String label) {
            Log.i(TAG, label + " M4 transfers=" + transfers
                    + " status=" + statusResponses
                    + " key=" + frames[1] + " mouse=" + frames[2]
                    + " move=" + frames[5] + " mouseState=" + frames[6]
                    + " controller=" + frames[7] + " usbController=" + frames[19]);
        }
    }
}
