package app.inject;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes touches to a pipe whose read end the elevated helper takes and injects. Each touch is
 * one 16-byte big-endian record: int action (DOWN, MOVE, UP), int pointer id (0-9), float x,
 * float y in screen pixels.
 */
public class TouchInjector {
    public static final int DOWN = 0, MOVE = 1, UP = 2;
    private static TouchInjector instance;
    private final ParcelFileDescriptor readSide;
    private final OutputStream out;
    private final boolean[] down = new boolean[10];

    private TouchInjector() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        readSide = pipe[0];
        out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
    }

    public static synchronized TouchInjector getInstance() {
        if (instance == null) {
            try {
                instance = new TouchInjector();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public ParcelFileDescriptor getDescriptor() {
        return readSide;
    }

    // Returns the pointer id, or -1 when all pointers are down
    public synchronized int touchDown(float x, float y) {
        for (int id = 0; id < down.length; id++) {
            if (!down[id]) {
                down[id] = true;
                write(DOWN, id, x, y);
                return id;
            }
        }
        return -1;
    }

    public synchronized void touchMove(int id, float x, float y) {
        if (isDown(id)) write(MOVE, id, x, y);
    }

    public synchronized void touchUp(int id, float x, float y) {
        if (isDown(id)) {
            down[id] = false;
            write(UP, id, x, y);
        }
    }

    public int startContact(float x, float y) {
        return touchDown(x, y);
    }

    public void moveContact(int id, float x, float y) {
        touchMove(id, x, y);
    }

    public void endContact(int id, float x, float y) {
        touchUp(id, x, y);
    }

    private boolean isDown(int id) {
        return id >= 0 && id < down.length && down[id];
    }

    private void write(int action, int id, float x, float y) {
        try {
            out.write(ByteBuffer.allocate(16).putInt(action).putInt(id).putFloat(x).putFloat(y).array());
        } catch (IOException e) {
            Log.w("TouchInjector", "Touch not written: " + e);
        }
    }
}
