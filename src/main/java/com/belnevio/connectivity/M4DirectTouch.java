package com.belnevio.connectivity;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.pelnotro.jyandroid.App;

/** An M4 controller that drives touches itself, so a game can start without the vendor adapter. */
public final class M4DirectTouch {
    private M4DirectTouch() {}

    /** Mode 1: a wired M4 on USB; mode 2: a bonded M4 connected as an input device. */
    public static boolean canLaunch() {
        Context context = App.getAppContext();
        if (context == null) return false;
        try {
            int mode = ConnectionClient.selectedMode();
            if (mode == 2) return M4MtkProbe.findActiveDevice(context) != null;
            if (mode != 1) return false;
            UsbManager usb = context.getSystemService(UsbManager.class);
            if (usb == null) return false;
            for (UsbDevice device : usb.getDeviceList().values()) {
                if (M4WiredProbe.isWiredCandidate(device)) return true;
            }
        } catch (RuntimeException ignored) {
            // A missing Bluetooth permission counts as no device.
        }
        return false;
    }

    public static void announce(Context context) {
        Toast.makeText(context, "M4 bulundu: oyun doğrudan dokunma ile başlatılıyor", Toast.LENGTH_SHORT).show();
    }
}
