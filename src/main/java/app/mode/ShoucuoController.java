package app.mode;

import app.target.ControllerHub;

/** In ShoucuoMode the controller drives the joystick and camera itself; off, it lets them go. */
public class ShoucuoController {
    private static final ShoucuoController instance = new ShoucuoController();
    private volatile boolean active;

    public static ShoucuoController getInstance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) ControllerHub.shared().release();
    }
}
