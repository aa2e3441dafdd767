package geometry;

/** A point on the screen. */
public class ScreenPoint {
    public float x, y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
