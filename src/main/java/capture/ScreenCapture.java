package capture;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The latest frame of the screen, handed in by ScreenCaptureService (MediaProjection) or
 * core.ScreenCapturer (the elevated helper), and copies cut from it for the recognizers.
 */
public class ScreenCapture {

    private static final ScreenCapture instance = new ScreenCapture();

    private Bitmap frame;

    public static ScreenCapture getInstance() {
        return instance;
    }

    /**
     * Takes a new frame; the sender must not change or recycle it afterwards.
     */
    public synchronized void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    private Bitmap frame() {
        if (frame == null || frame.isRecycled()) {
            throw new IllegalArgumentException("No screen frame");
        }
        return frame;
    }

    /**
     * A copy of the whole frame; the caller recycles it.
     */
    public synchronized Bitmap capture() {
        return frame().copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * A copy of the frame inside rect; the caller recycles it.
     */
    public synchronized Bitmap capture(Rect rect) {
        Bitmap frame = frame();
        if (rect == null || rect.isEmpty() || !new Rect(0, 0, frame.getWidth(), frame.getHeight()).contains(rect)) {
            throw new IllegalArgumentException("Rect outside the frame: " + rect);
        }
        Bitmap crop = Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height());
        return crop == frame ? frame.copy(Bitmap.Config.ARGB_8888, false) : crop;
    }
}
