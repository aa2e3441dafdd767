package recognition;

import org.opencv.core.Scalar;

/**
 * The default game package lights the button yellow (R >= 180, G >= 140, B <= 100).
 */
public class PostureDetector extends PostureMatcher {

    public PostureDetector() {
        super(new Scalar(0, 140, 180), new Scalar(100, 255, 255));
    }
}
