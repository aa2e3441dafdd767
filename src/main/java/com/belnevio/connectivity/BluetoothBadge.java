/*
 * Repaints the connection card: the icon, the status label and the colours of the shortcut button.
 * Each repaint follows the selected mode, which is Bluetooth, USB or the service's vendor device.
 * A single static watcher holds the current page weakly. It listens to both the client's
 * connection changes and window focus on that page. Every event goes through refresh(), which
 * re-reads the page and recomputes everything. Nothing is cached on the watcher except the page.
 */
package com.belnevio.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.R;

import java.lang.ref.WeakReference;

// Keeps the connection card's icon, status label and shortcut button in step
// with the connection state of the selected mode. Repaints on connection
// changes and whenever the watched page regains window focus.
final class BluetoothBadge implements ConnectionClient.Listener, ViewTreeObserver.OnWindowFocusChangeListener {

    /**
     * The only registered instance. watch() replaces it, and refresh() does nothing until it is
     * set.
     */
    private static BluetoothBadge watcher;

    /**
     * Held weakly so a dropped page can be collected. refresh() then returns quietly once get()
     * gives null.
     */
    private final WeakReference<View> page;

    // Turns the card into a horizontal row once: a fixed-size icon box, the
    // status label and a shortcut button sized to its text.
    private static void fitCard(View page, ImageView icon, TextView pill, Button shortcut) {
        LinearLayout card = page.findViewById(R.id.statu);
        // The orientation check makes the reshaping run once per card. Later refreshes find it
        // already horizontal and skip it. A page without this card is left untouched.
        if (card != null && card.getOrientation() != LinearLayout.HORIZONTAL) {
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            ViewGroup.LayoutParams cardParams = card.getLayoutParams();
            cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            card.setLayoutParams(cardParams);
            Context ctx = page.getContext();
            // The icon's direct parent is taken as the box that gets the fixed 85×60 dp size.
            View iconBox = (View) icon.getParent();
            iconBox.setLayoutParams(new LinearLayout.LayoutParams(
                    ConnectionActivity.dp(ctx, 85), ConnectionActivity.dp(ctx, 60)));
            pill.setTextSize(12f);
            pill.setTranslationY(ConnectionActivity.dp(ctx, 3));
            // Wide enough for the longest button label.
            int shortcutWidth = (int) Math.ceil(shortcut.getPaint().measureText("Scorpion 2Pro"))
                    + ConnectionActivity.dp(ctx, 4);
            ViewGroup.LayoutParams shortcutParams = shortcut.getLayoutParams();
            shortcutParams.width = shortcutWidth;
            if (shortcutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) shortcutParams).setMarginEnd(ConnectionActivity.dp(ctx, 4));
            }
            shortcut.setLayoutParams(shortcutParams);
            shortcut.setPadding(0, 0, 0, 0);
            shortcut.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
    }

    private BluetoothBadge(View page) {
        this.page = new WeakReference<>(page);
    }

    // Connected when the platform reports the input-device profile connected,
    // otherwise when the client reports Bluetooth mode with input devices.
    static boolean connected() {
        // Adapter calls can throw, such as a SecurityException when Bluetooth permission is
        // missing. Any RuntimeException drops to the client's state instead of failing the
        // repaint.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return false;
            }
            // 4 is the input-device (HID host) profile.
            if (adapter.getProfileConnectionState(4) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the client's state below.
        }
        ConnectionState state = ConnectionClient.current();
        // Both counts are summed. For example, mode 2 with 0 mice and 1 keyboard counts as
        // connected, while mode 2 with none does not.
        return state != null && state.mode == 2
                && state.mice + state.keyboards > 0;
    }

    static void refresh() {
        if (watcher == null) {
            return;
        }
        View page = watcher.page.get();
        if (page == null) {
            return;
        }
        ImageView icon = page.findViewById(R.id.bttp);
        TextView pill = page.findViewById(R.id.bt44as);
        Button shortcut = page.findViewById(R.id.bttisx);
        // The ids are looked up on every refresh, so a page with other content is skipped rather
        // than failing.
        if (icon == null || pill == null || shortcut == null) {
            // Not a connection card layout.
            return;
        }

        fitCard(page, icon, pill, shortcut);

        int selected = ConnectionClient.selectedMode();
        boolean connected;
        String status;
        String iconPath;
        // Mode 2 is checked against Bluetooth and mode 1 against USB input. Any other value falls
        // to the service, which counts as connected when it reports a vendor state.
        if (selected == 2) {
            connected = connected();
            iconPath = "gasp_connection/bluetooth.png";
            status = "Ba\u011flant\u0131 bekleniyor";
        } else if (selected == 1) {
            connected = usbInputConnected(page.getContext());
            iconPath = "gasp_connection/hub.png";
            status = "Ba\u011flant\u0131 bekleniyor";
        } else {
            MainService service = MainService.getInstance();
            connected = service != null && service.getVendorState() != null;
            iconPath = "DevicePictures/moxie2pro.jpg";
            status = "Ba\u011flant\u0131 bekleniyor";
        }
        styleShortcut(shortcut, connected);
        // Only the start-side drawable is checked, but all four are cleared when it is present.
        if (shortcut.getCompoundDrawables()[0] != null) {
            shortcut.setCompoundDrawables(null, null, null, null);
        }
        // The icon is shown at two thirds of its box until connected.
        float scale = 2f / 3f;
        if (connected) {
            scale = 1.0f;
            status = "Ba\u011fland\u0131";
        }
        icon.setScaleX(scale);
        icon.setScaleY(scale);
        // The tag remembers which asset was last loaded, so the drawable is reloaded only when the
        // mode changes or the image is missing.
        if (!iconPath.equals(icon.getTag()) || icon.getDrawable() == null) {
            icon.setImageDrawable(DesignSettings.draw(page.getContext(), iconPath));
            icon.setTag(iconPath);
        }
        // Text is set only when it differs, so an unchanged label causes no relayout. The two
        // labels mean "waiting for connection" and "connected".
        if (!status.equals(pill.getText())) {
            pill.setText(status);
        }
    }

    // Off/on colors of the shortcut button.
    private static void styleShortcut(Button button, boolean connected) {
        int text = connected ? 0xFFFFFFFF : 0xFF151515;
        int background = connected ? 0xFF128C7D : 0x48FFFFFF;
        int stroke = connected ? 0xFF10776A : 0x29000000;
        // Setting the colour only when it changed avoids redundant invalidation on frequent
        // refreshes.
        if (button.getCurrentTextColor() != text) {
            button.setTextColor(text);
        }
        // Skip rebuilding the background when it already has the wanted fill.
        Drawable existing = button.getBackground();
        if (existing instanceof GradientDrawable) {
            ColorStateList existingColor = ((GradientDrawable) existing).getColor();
            // Only the fill is compared. A matching fill also skips resetting the stroke and
            // elevation.
            if (existingColor != null && (existingColor.getDefaultColor() == background)) {
                return;
            }
        }
        button.setBackground(ConnectionActivity.background(background, 10, stroke));
        button.setElevation(ConnectionActivity.dp(button.getContext(), 2));
    }

    // A HID boot keyboard or mouse interface on the USB bus, or the client
    // reporting USB mode with input devices attached.
    private static boolean usbInputConnected(Context context) {
        // A true result here skips the USB bus scan and the client check.
        if (M4DirectTouch.canLaunch()) {
            return true;
        }
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usb != null) {
            // The scan returns on the first matching interface of any attached device. An empty
            // device list falls through to the client's state.
            for (UsbDevice device : usb.getDeviceList().values()) {
                for (int index = 0; index < device.getInterfaceCount(); index++) {
                    UsbInterface iface = device.getInterface(index);
                    if (iface.getInterfaceClass() == 3
                            && (iface.getInterfaceProtocol() == 1 || iface.getInterfaceProtocol() == 2)) {
                        return true;
                    }
                }
            }
        }
        ConnectionState state = ConnectionClient.current();
        return state != null && state.mode == 1
                && state.mice + state.keyboards > 0;
    }

    static void watch(View page) {
        if (watcher != null) {
            View old = watcher.page.get();
            // Re-watching the same page is a no-op, so repeated calls never register the listeners
            // twice.
            if (old == page) {
                return;
            }
            // The old watcher is detached from the client before it is replaced, otherwise both
            // would keep repainting.
            ConnectionClient.removeListener(watcher);
            if (old != null) {
                ViewTreeObserver observer = old.getViewTreeObserver();
                // Removing a listener from an observer that is no longer alive throws, so a dead
                // observer is left alone.
                if (observer.isAlive()) {
                    observer.removeOnWindowFocusChangeListener(watcher);
                }
            }
        }
        watcher = new BluetoothBadge(page);
        ConnectionClient.addListener(watcher);
        // Registration does not repaint. The card first updates on the next connection change or
        // focus gain.
        page.getViewTreeObserver().addOnWindowFocusChangeListener(watcher);
    }

    @Override
    public void onConnectionChanged(ConnectionState state) {
        refresh();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only gaining focus repaints, for example on returning from system settings. Losing focus
        // leaves the card as it is.
        if (hasFocus) {
            refresh();
        }
    }
}
