package app.overlay;

import java.util.LinkedList;

import app.target.LookTarget;

/** The look targets of the game overlay; the first one is what the mouse turns. */
public class OverlayController {
    private static final OverlayController instance = new OverlayController();
    public final Object lock = new Object();
    private final LinkedList<LookTarget> cameras = new LinkedList<>();
    private volatile boolean active;

    public static OverlayController getInstance() {
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            synchronized (cameras) {
                for (LookTarget camera : cameras) camera.release();
            }
        }
    }

    public LookTarget getActiveTarget() {
        synchronized (cameras) {
            return active ? cameras.peekFirst() : null;
        }
    }

    public LinkedList<LookTarget> getCameras() {
        return cameras;
    }

    public void addCamera(int index, LookTarget camera) {
        synchronized (cameras) {
            cameras.add(index, camera);
        }
    }

    public void removeCamera(LookTarget camera) {
        synchronized (cameras) {
            cameras.remove(camera);
        }
    }

    // The cameras of a newly loaded layout
    public void setCameras(LookTarget... targets) {
        synchronized (cameras) {
            for (LookTarget camera : cameras) camera.release();
            cameras.clear();
            for (LookTarget camera : targets) if (camera != null) cameras.add(camera);
        }
    }
}
