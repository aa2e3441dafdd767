package core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import capture.ScreenCapture;

/**
 * Reads the screen from the elevated helper's descriptor: frames of a big-endian int length and
 * that many bytes of JPEG, each handed to ScreenCapture.
 */
public class ScreenCapturer {
    private static final ScreenCapturer instance = new ScreenCapturer();
    private volatile ParcelFileDescriptor current;

    public static ScreenCapturer getInstance() {
        return instance;
    }

    public synchronized void setScreenDescriptor(ParcelFileDescriptor descriptor) {
        ParcelFileDescriptor old = current;
        current = descriptor;
        if (old != null && old != descriptor) {
            try {
                old.close();
            } catch (IOException ignored) {
            }
        }
        if (descriptor != null && descriptor != old) {
            new Thread(() -> read(descriptor), "ScreenCapturer").start();
        }
    }

    private void read(ParcelFileDescriptor descriptor) {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            byte[] length = new byte[4];
            while (current == descriptor) {
                if (!fill(in, length, descriptor)) return;
                byte[] jpg = new byte[ByteBuffer.wrap(length).getInt()];
                if (!fill(in, jpg, descriptor)) return;
                Bitmap frame = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                if (frame != null) ScreenCapture.getInstance().setFrame(frame);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    // At the end of the data it waits for more: the helper may not have written yet
    private boolean fill(InputStream in, byte[] buffer, ParcelFileDescriptor descriptor) throws IOException, InterruptedException {
        for (int at = 0; at < buffer.length; ) {
            if (current != descriptor) return false;
            int n = in.read(buffer, at, buffer.length - at);
            if (n < 0) Thread.sleep(10);
            else at += n;
        }
        return true;
    }
}
