package app.target;

/** A control that a device drives directly, such as the joystick. */
public interface ActiveTarget {
    void release();
}
