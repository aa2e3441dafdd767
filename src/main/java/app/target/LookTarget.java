package app.target;

/** Something the mouse turns: the main camera or a free-look area. */
public interface LookTarget {
    void moveLook(int dx, int dy);

    void release();
}
