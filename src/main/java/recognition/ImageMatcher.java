package recognition;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Base of the recognizers: setInput takes a screen crop, match judges it. This one tells
 * whether the aiming indicator is lit: 1 when at least a tenth of the crop is near white.
 */
public class ImageMatcher {

    static {
        try {
            nu.pattern.OpenCV.loadLocally();
        } catch (Throwable e) {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        }
    }

    protected Mat input;

    private final Scalar low, high;

    private final double minShare;

    public ImageMatcher() {
        this(new Scalar(200, 200, 200), new Scalar(255, 255, 255), 0.1);
    }

    /**
     * Colours are BGR.
     */
    protected ImageMatcher(Scalar low, Scalar high, double minShare) {
        this.low = low;
        this.high = high;
        this.minShare = minShare;
    }

    public void setInput(Bitmap bitmap) {
        Mat old = input;
        input = toMat(bitmap);
        if (old != null) {
            old.release();
        }
    }

    /**
     * 1 when enough of the crop lies in the colour range, else 0.
     */
    public int match(Integer hint) {
        Mat mask = new Mat();
        Core.inRange(input, low, high, mask);
        double share = Core.countNonZero(mask) / (double) mask.total();
        mask.release();
        return share >= minShare ? 1 : 0;
    }

    protected Mat gray() {
        Mat gray = new Mat();
        Imgproc.cvtColor(input, gray, Imgproc.COLOR_BGR2GRAY);
        return gray;
    }

    /**
     * Mean and standard deviation of the crop's gray.
     */
    protected double[] meanDev() {
        Mat gray = gray();
        MatOfDouble mean = new MatOfDouble(), dev = new MatOfDouble();
        Core.meanStdDev(gray, mean, dev);
        gray.release();
        return new double[]{mean.toArray()[0], dev.toArray()[0]};
    }

    public void release() {
        if (input != null) {
            input.release();
            input = null;
        }
    }

    /**
     * The bitmap as an 8-bit BGR Mat, as imwrite expects.
     */
    public static Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr[i * 3] = (byte) pixels[i];
            bgr[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bgr[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC3);
        mat.put(0, 0, bgr);
        return mat;
    }
}
