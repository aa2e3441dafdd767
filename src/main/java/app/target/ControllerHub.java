package app.target;

/** The joystick and main camera of the loaded layout. */
public class ControllerHub {
    private static final ControllerHub shared = new ControllerHub();
    private volatile JoystickTarget joystick;
    private volatile MainCamera camera;

    public static ControllerHub shared() {
        return shared;
    }

    public ActiveTarget activeTarget() {
        return joystick;
    }

    public MainCamera mainCamera() {
        return camera;
    }

    public synchronized void set(JoystickTarget joystick, MainCamera camera) {
        release();
        this.joystick = joystick;
        this.camera = camera;
    }

    public void release() {
        if (joystick != null) joystick.release();
        if (camera != null) camera.release();
    }
}
