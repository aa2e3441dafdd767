package app.target;

import android.graphics.Point;

/** The game's camera area, turned by the mouse whenever no free look is held. */
public class MainCamera extends KeyMapRepository {
    public MainCamera(Point origin, int radius, float sensitivity) {
        super(origin, radius, sensitivity);
    }
}
