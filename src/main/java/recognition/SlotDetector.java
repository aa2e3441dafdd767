package recognition;

/**
 * Whether a weapon slot is the active, highlighted one: 1 when the mean gray of the crop
 * reaches the level, else 0.
 */
public abstract class SlotDetector extends ImageMatcher {

    public final int level;

    protected SlotDetector(int level) {
        this.level = level;
    }

    @Override
    public int match(Integer hint) {
        return meanDev()[0] >= level ? 1 : 0;
    }
}
