package recognition;

import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;

/**
 * Tells the stock in an inventory crop (PubgTypes.AccessoryType ordinal), from templates named as in WeaponMatcher.
 */
public class StockMatcher extends WeaponMatcher {

    public StockMatcher(String directory, int size) {
        super(directory, size, PubgTypes.AccessoryType.values());
    }
}
