package recognition;

import org.opencv.core.Scalar;

/**
 * Whether a posture button (crouch, prone) is active: 1 when at least 8% of the crop has the
 * colour of the lit button.
 */
public abstract class PostureMatcher extends ImageMatcher {

    protected PostureMatcher(Scalar low, Scalar high) {
        super(low, high, 0.08);
    }
}
