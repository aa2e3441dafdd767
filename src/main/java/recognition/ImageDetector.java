package recognition;

/**
 * Whether a slot holds a weapon: 0 when the crop shows an icon (its gray varies), 1 when plain.
 */
public class ImageDetector extends ImageMatcher {

    @Override
    public int match(Integer hint) {
        return meanDev()[1] >= 24 ? 0 : 1;
    }
}
