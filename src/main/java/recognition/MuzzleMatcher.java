package recognition;

import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;

/**
 * Tells the muzzle in an inventory crop (PubgTypes.Muzzle ordinal), from templates named as in WeaponMatcher.
 */
public class MuzzleMatcher extends WeaponMatcher {

    public MuzzleMatcher(String directory, int size) {
        super(directory, size, PubgTypes.Muzzle.values());
    }
}
