package app.touch;

public interface GestureSink {
    boolean injectTouchData(float[] data);
}
