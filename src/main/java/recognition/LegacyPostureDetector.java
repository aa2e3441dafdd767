package recognition;

import org.opencv.core.Scalar;

/**
 * The other game packages light the button near white (every channel >= 200).
 */
public class LegacyPostureDetector extends PostureMatcher {

    public LegacyPostureDetector() {
        super(new Scalar(200, 200, 200), new Scalar(255, 255, 255));
    }
}
