package geometry;

/** A point on the screen. */
public class Point2 {
    public float x, y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
