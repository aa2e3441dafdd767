package app.binding;

import app.overlay.OverlayController;
import app.target.KeyMapRepository;

/** While the key is down the free-look button is held and the mouse turns it, not the camera. */
public class FreeLookBinding extends Binding {
    public final KeyMapRepository look;

    public FreeLookBinding(KeyMapRepository look) {
        this.look = look;
    }

    @Override
    protected void onKey(boolean pressed) {
        OverlayController overlay = OverlayController.getInstance();
        if (pressed) {
            overlay.addCamera(0, look);
            look.hold();
        } else {
            overlay.removeCamera(look);
            look.release();
        }
    }
}
