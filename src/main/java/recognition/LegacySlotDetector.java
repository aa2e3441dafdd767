package recognition;

/**
 * Slot highlight of the other game packages; level 0 means 90.
 */
public class LegacySlotDetector extends SlotDetector {

    public LegacySlotDetector(int level) {
        super(level > 0 ? level : 90);
    }
}
