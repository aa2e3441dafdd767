/*
 * Draws a float: build sums the weights, then next picks a sub-range with a chance proportional to
 * its weight and returns a uniform value inside it. If no positive total weight exists, for
 * example when build was never called, next draws uniformly over [min, max].
 */
package hook;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Random values in [min, max], drawn from sub-ranges picked by weight. */
public class WeightedRandomRanges {
	public final float min;
	public final float max;
	private final List<float[]> ranges = new ArrayList<>();
	private final Random random = new Random();
	private int totalWeight;

	public WeightedRandomRanges(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public WeightedRandomRanges addRange(float from, float to, int weight) {
		// Bounds are clamped to [min, max], and the weight is kept as a float beside them.
		ranges.add(new float[] {Math.max(from, min), Math.min(to, max), weight});
		return this;
	}

	public WeightedRandomRanges build() {
		totalWeight = 0;
		for (float[] range : ranges) totalWeight += (int) range[2];
		return this;
	}

	public float next() {
		if (totalWeight <= 0) return min + random.nextFloat() * (max - min);
		int pick = random.nextInt(totalWeight);
		for (float[] range : ranges) {
			// With weights 3 and 1 the total is 4: picks 0 to 2 land in the first range and 3 in
			// the second.
			pick -= (int) range[2];
			if (pick < 0) return range[0] + random.nextFloat() * (range[1] - range[0]);
		}
		return max;
	}
}
