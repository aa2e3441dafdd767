package recognition;

/**
 * Slot highlight of the default game package; level 0 means 110.
 */
public class ClassicSlotDetector extends SlotDetector {

    public ClassicSlotDetector(int level) {
        super(level > 0 ? level : 110);
    }
}
