/*
 * Turns cursor frames from the device into an overlay pointer that this class draws, and keeps the
 * host keymap's own pointer and camera mode in step. accept decodes mode and movement frames and
 * scales device coordinates to the screen. Turning cursor mode off switches the keymap to camera
 * mode and removes the overlay. Turning it on, or moving, leaves camera mode at the matching
 * screen point and positions the overlay, creating it on first use. While the overlay is active
 * the keymap's legacy pointer is made transparent, in camera mode its image is hidden, and hide
 * restores both.
 */
package com.belnevio.connectivity;

import hook.AppSettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnotro.jyandroid.ForegroundService.UI.VirtualMouseView;
import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;

/** Decodes MTK cursor frames (mode 0x06, movement 0x05) with coordinates on a 2200x1200 scale. */
final class M4MtkCursor {
    private final Context context;
    private final WindowManager windows;
    private View view;
    private WindowManager.LayoutParams layout;
    /**
     * modeReported means a mode or movement frame arrived since the last hide; enabled means
     * cursor mode is on.
     */
    private boolean modeReported;
    private boolean enabled;
    private boolean sawMovement;
    /**
     * The legacy pointer made transparent, with its earlier alpha, whether its host view was
     * detached, and the host window position at that moment; these detect when the host moved or
     * replaced it.
     */
    private View suppressedPointer;
    private float legacyOpacity;
    private boolean legacyWasDetached;
    private int hiddenX;
    private int hiddenY;
    /**
     * The legacy pointer made INVISIBLE in camera mode, tracked separately from the alpha
     * suppression.
     */
    private View cameraHiddenPointer;

    M4MtkCursor(Context context) {
        this.context = context;
        windows = context.getSystemService(WindowManager.class);
    }

    boolean isPointerMode() {
        return enabled;
    }

    /** Switches the keymap to camera mode unless it is already in it. */
    void selectCameraMode() {
        KeymapRepository repository = KeymapRepository.getInstance();
        if (!repository.isCameraMode()) {
            repository.enterCameraMode();
            Log.i("", "Scorpion camera mode selected");
        }
    }

    private void selectPointerMode(int deviceX, int deviceY, int screenWidth, int screenHeight) {
        KeymapRepository repository = KeymapRepository.getInstance();
        // Acts only while the keymap is in camera mode, so repeated calls do not exit it again.
        if (!repository.isCameraMode()) return;
        // Clamps to the device maximum and scales to 0 through width minus 1; device x 1100 on a
        // 1080-wide screen gives round(1100*1079/2200) = round(539.5) = 540.
        int x = Math.round(Math.min(deviceX, 2200) * (screenWidth - 1) / 2200F);
        int y = Math.round(Math.min(deviceY, 1200) * (screenHeight - 1) / 1200F);
        repository.exitCameraMode(new Point(x, y));
    }

    void suppressLegacyPointer() {
        // Camera-mode visibility is synced on every call, even when the rest returns early.
        syncCameraCursorVisibility();
        // There is nothing to suppress until an overlay exists or a mode frame has arrived.
        if (view == null && !modeReported) return;
        VirtualMouseView mouseView = KeymapRepository.getInstance().mouseView;
        View factoryPointer = mouseView == null ? null : mouseView.pointerView;
        // With the overlay gone, cursor mode off and a pointer still suppressed, the host pointer
        // is checked. A detached window is only noted. If it was reattached, replaced, or moved
        // from the recorded position, suppression is dropped and modeReported cleared so the host
        // pointer stays visible.
        if (view == null && !enabled && suppressedPointer != null) {
            if (mouseView == null || !mouseView.isAttachedToWindow()) {
                legacyWasDetached = true;
                return;
            }
            if (mouseView.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams mouseLayout =
                    (WindowManager.LayoutParams) mouseView.getLayoutParams();
                if (legacyWasDetached || factoryPointer != suppressedPointer ||
                    mouseLayout.x != hiddenX || mouseLayout.y != hiddenY) {
                    modeReported = false;
                    restoreLegacyPointer();
                    Log.i("", "Native cursor returned");
                    return;
                }
            }
        }
        // If the host now shows a different pointer, the old one gets its alpha back first; the
        // current one is recorded and made transparent only once.
        if (suppressedPointer != factoryPointer) restoreLegacyPointer();
        if (factoryPointer == null || suppressedPointer != null) return;
        legacyOpacity = factoryPointer.getAlpha();
        legacyWasDetached = !mouseView.isAttachedToWindow();
        if (mouseView.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams mouseLayout =
                (WindowManager.LayoutParams) mouseView.getLayoutParams();
            hiddenX = mouseLayout.x;
            hiddenY = mouseLayout.y;
        }
        factoryPointer.setAlpha(0F);
        suppressedPointer = factoryPointer;
    }

    private void syncCameraCursorVisibility() {
        KeymapRepository repository = KeymapRepository.getInstance();
        if (!repository.isCameraMode()) {
            restoreCameraCursorVisibility();
            return;
        }
        VirtualMouseView mouseView = repository.mouseView;
        View factoryPointer = mouseView == null ? null : mouseView.pointerView;
        if (cameraHiddenPointer != factoryPointer) restoreCameraCursorVisibility();
        // Only a visible pointer is hidden and recorded, so one hidden by other code is never made
        // visible by this class.
        if (factoryPointer == null || factoryPointer.getVisibility() != View.VISIBLE) return;
        factoryPointer.setVisibility(View.INVISIBLE);
        cameraHiddenPointer = factoryPointer;
        Log.i("", "Legacy cursor image hidden in camera mode");
    }

    private void restoreCameraCursorVisibility() {
        if (cameraHiddenPointer == null) return;
        // Visibility, like alpha at 405, is restored only if it still holds the value this class
        // set, so later changes by other code are left intact.
        if (cameraHiddenPointer.getVisibility() == View.INVISIBLE) {
            cameraHiddenPointer.setVisibility(View.VISIBLE);
        }
        cameraHiddenPointer = null;
    }

    void restoreLegacyPointer() {
        if (suppressedPointer == null) return;
        if (suppressedPointer.getAlpha() == 0F) suppressedPointer.setAlpha(legacyOpacity);
        suppressedPointer = null;
    }

    void accept(int dataLength, byte[] frame, int screenWidth, int screenHeight) {
        // A mode frame needs 4 bytes, and a nonzero byte 3 means on. turnedOn is true only for the
        // first on after an off or a hide, so a repeated on frame does not move the pointer.
        if (frame[1] == 0x06 && dataLength >= 4) {
            boolean nextEnabled = frame[3] != 0;
            boolean turnedOn = nextEnabled && (!modeReported || !enabled);
            modeReported = true;
            enabled = nextEnabled;
            Log.i("", enabled ? "MTK cursor mode on" : "MTK cursor mode off");
            sawMovement = false;
            if (!enabled) {
                selectCameraMode();
                removePointer();
                suppressLegacyPointer();
            } else if (turnedOn) {
                // Without coordinates the pointer starts at the centre of the device scale, 1100
                // by 600.
                int x = dataLength >= 8 ? coordinate(frame, 4) : 1100;
                int y = dataLength >= 8 ? coordinate(frame, 6) : 600;
                selectPointerMode(x, y, screenWidth, screenHeight);
                move(x, y, screenWidth, screenHeight);
            }
        } else if (frame[1] == 0x05 && dataLength >= 7) {
            int deviceX = coordinate(frame, 3);
            int deviceY = coordinate(frame, 5);
            if (!enabled) selectPointerMode(deviceX, deviceY, screenWidth, screenHeight);
            enabled = true;
            modeReported = true;
            if (!sawMovement) {
                sawMovement = true;
                Log.i("", "MTK cursor movement received");
            }
            move(deviceX, deviceY, screenWidth, screenHeight);
        }
    }

    private static int coordinate(byte[] data, int offset) {
        // Little-endian unsigned 16-bit: the bytes 0x4C then 0x04 give 0x044C, which is 1100.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private void move(int deviceX, int deviceY, int screenWidth, int screenHeight) {
        if (windows == null) return;
        if (view == null) {
            // The diameter is the configured cursor size in dp converted to pixels, with a minimum
            // of 1.
            int diameter = Math.max(1, Math.round(AppSettings.getInstance().getCursorSize() * context.getResources()
                .getDisplayMetrics().density));
            // The overlay window takes neither focus nor touches, so input reaches whatever lies
            // beneath it.
            layout = new WindowManager.LayoutParams(diameter, diameter,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            layout.gravity = Gravity.TOP | Gravity.LEFT;
            layout.alpha = 0.78F;
        }
        // Uses the same scaling as selectPointerMode, shifted 2 pixels up and left.
        layout.x = Math.round(Math.min(deviceX, 2200) * (screenWidth - 1) / 2200F) - 2;
        layout.y = Math.round(Math.min(deviceY, 1200) * (screenHeight - 1) / 1200F) - 2;
        if (view != null) {
            windows.updateViewLayout(view, layout);
            return;
        }
        View candidate = createPointer();
        try {
            // view is assigned only after addView succeeds; if the overlay is refused, cursor mode
            // is switched off so the next movement frame tries to add it again.
            windows.addView(candidate, layout);
            view = candidate;
            suppressLegacyPointer();
            Log.i("", "MTK cursor shown");
        } catch (WindowManager.BadTokenException | SecurityException exception) {
            enabled = false;
            Log.w("", "Cannot display MTK cursor", exception);
        }
    }

    void hide() {
        // Clears mode tracking so the next on frame counts as turnedOn, and undoes both kinds of
        // legacy pointer hiding.
        modeReported = false;
        enabled = false;
        removePointer();
        restoreLegacyPointer();
        restoreCameraCursorVisibility();
    }

    private void removePointer() {
        if (view == null) return;
        // view is cleared so the next move creates a fresh overlay.
        windows.removeViewImmediate(view);
        view = null;
    }

    private View createPointer() {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String resourceName;
        // Picks a drawable by the style's enum name; an uploaded bitmap is used directly when it
        // decodes, and otherwise a built-in fallback drawable is used.
        switch (AppSettings.getInstance().getCursorStyle().name()) {
            case "CursorStyle2": resourceName = "cursor2"; break;
            case "CursorStyle3": resourceName = "cursor3"; break;
            case "CursorStyle4": resourceName = "cursor4"; break;
            case "UserUpload":
                Bitmap custom = BitmapFactory.decodeFile(KeymapRepository.getCustomCursorPath());
                if (custom != null) {
                    image.setImageBitmap(custom);
                    return image;
                }
                resourceName = "cursor_custom_default";
                break;
            default: resourceName = "cursor"; break;
        }
        // The drawable is resolved by name at runtime; an unknown name gives 0 and leaves the
        // image empty.
        int resource = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        if (resource != 0) image.setImageResource(resource);
        return image;
    }
}
