/*
 * Runs a timed diagnostic. start hops to the main thread, which closes any earlier probe and picks
 * the single bonded controller that an external input device also reports. It then opens a
 * notification session to that controller and logs the first notification, the first active
 * contact and the totals on close. pending holds the current probe, and a delayed task closes it
 * after 30 seconds unless a later probe has replaced it.
 */
package com.belnevio.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;

/** Briefly subscribes to a bonded M-series controller's notifications and logs what it decodes. */
public final class M4MtkProbe {
    private static final String TAG = "GaspM4Mtk";
    private static final int PROBE_MILLIS = 30_000;
    private static M4MtkBleSession pending;

    private M4MtkProbe() {}

    public static void start(Context context) {
        // Work is posted to the main looper so pending and the session are handled from one
        // thread, and only the application context is kept.
        final Handler main = new Handler(Looper.getMainLooper());
        final Context appContext = context.getApplicationContext();
        main.post(() -> startOnMain(appContext, main));
    }

    static void stop() {
        if (pending != null) {
            pending.close();
            pending = null;
        }
    }

    private static void startOnMain(Context context, Handler main) {
        // Closes a probe still running from an earlier start before opening another.
        stop();
        try {
            final BluetoothDevice device = findActiveDevice(context);
            if (device == null) {
                Log.i(TAG, "No unambiguous M4 input device");
                return;
            }
            final M4MtkStream stream = new M4MtkStream();
            // Index 0 counts notifications and index 1 counts active contacts; an array lets the
            // listener callbacks update them.
            final int[] counts = new int[2];
            final M4MtkBleSession session = new M4MtkBleSession(new M4MtkBleSession.Listener() {
                @Override
                public void onReady() {
                    Log.i(TAG, "Notification subscription ready");
                }

                @Override
                public void onNotification(byte[] report) {
                    if (++counts[0] == 1) Log.i(TAG, "First notification received");
                    stream.accept(report, (contact, active, x, y) -> {
                        if (active && ++counts[1] == 1) {
                            Log.i(TAG, "First active MTK contact decoded");
                        }
                    });
                }

                @Override
                public void onClosed() {
                    Log.i(TAG, "Probe closed: notifications=" + counts[0]
                            + ", contacts=" + counts[1]);
                }
            });
            // A session that fails to start is never stored, so neither stop nor the timer touches
            // it.
            if (!session.connect(context, device)) {
                Log.i(TAG, "Bluetooth connection could not be started");
                return;
            }
            pending = session;
            main.postDelayed(() -> {
                // The identity check keeps an older timer from closing a probe that started after
                // it.
                if (pending == session) {
                    pending = null;
                    session.close();
                }
            }, PROBE_MILLIS);
        } catch (SecurityException e) {
            // Bluetooth calls throw SecurityException when the connect permission is missing,
            // which ends this attempt with a warning.
            Log.w(TAG, "Bluetooth connection permission unavailable", e);
        }
    }

    /**
     * Returns null when there is no adapter, or when input devices match more than one distinct
     * bonded device; a bonded device matched by several input devices still counts once.
     */
    static BluetoothDevice findActiveDevice(Context context) {
        final BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) return null;

        BluetoothDevice mappedDevice = null;
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            final String name = bonded.getName();
            // Only bonded names beginning with M4_, M3_ or M1Pro_ are considered.
            if (name == null || (!name.startsWith("M4_") && !name.startsWith("M3_")
                    && !name.startsWith("M1Pro_"))) continue;
            for (int id : InputDevice.getDeviceIds()) {
                final InputDevice input = InputDevice.getDevice(id);
                // The bonded device must also appear as an external input device with vendor
                // 0x05D6, product 0x0402 and exactly the same name.
                if (input == null || !input.isExternal()
                        || input.getVendorId() != 0x05D6
                        || input.getProductId() != 0x0402
                        || !name.equals(input.getName())) continue;
                if (mappedDevice != null && !mappedDevice.equals(bonded)) return null;
                mappedDevice = bonded;
            }
        }
        return mappedDevice;
    }
}
