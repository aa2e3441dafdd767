package app.binding;

import app.target.JoystickTarget;

/** A direction key of the joystick (x right, y up). */
public class JoystickBinding extends Binding {
    public final JoystickTarget joystick;
    public final float x, y;

    public JoystickBinding(JoystickTarget joystick, float x, float y) {
        this.joystick = joystick;
        this.x = x;
        this.y = y;
    }

    @Override
    protected void onKey(boolean pressed) {
        joystick.pushKey(x, y, pressed);
    }
}
