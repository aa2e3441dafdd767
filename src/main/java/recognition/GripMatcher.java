package recognition;

import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;

/**
 * Tells the grip in an inventory crop (PubgTypes.Grip ordinal), from templates named as in WeaponMatcher.
 */
public class GripMatcher extends WeaponMatcher {

    public GripMatcher(String directory, int size) {
        super(directory, size, PubgTypes.Grip.values());
    }
}
