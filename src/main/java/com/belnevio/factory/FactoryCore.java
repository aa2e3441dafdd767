/*
 * Sensitivity profiles are modelled here as a general value plus an optional time curve of up to
 * ten points. Profiles are checked on construction, and every transform returns a new profile.
 * Values are kept as BigDecimal so that scaling, shifting and interpolation stay exact.
 * motorPoints samples a curve into rounded pairs with at most 72 entries. The static helpers map
 * weapon, scope and posture names, build lookup keys, and compute posture and attachment
 * multipliers.
 */
package com.belnevio.factory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class FactoryCore {
    public static final double MAX_GENERAL = 1200.0;
    public static final double MAX_SENSITIVITY = 4800.0;

    private FactoryCore() {}

    public static final class Point {
        public final int timeMs;
        public final double value;
        public final BigDecimal decimal;

        /**
         * BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 stays 0.1. The String
         * constructor keeps the text exactly.
         */
        public Point(int timeMs, double value) { this(timeMs, BigDecimal.valueOf(value)); }
        public Point(int timeMs, String value) { this(timeMs, new BigDecimal(value)); }
        private Point(int timeMs, BigDecimal value) {
            // Time must lie in 0..5000 ms and value in 0..MAX_SENSITIVITY, so an out-of-range
            // point can never exist.
            if (timeMs < 0 || timeMs > 5000
                || value.compareTo(BigDecimal.ZERO) < 0
                || value.compareTo(BigDecimal.valueOf(MAX_SENSITIVITY)) > 0) {
                throw new IllegalArgumentException("Invalid point");
            }
            this.timeMs = timeMs;
            this.decimal = value;
            this.value = value.doubleValue();
        }
    }

    public static final class Profile {
        public final String key;
        public final double general;
        public final boolean dynamic;
        public final List<Point> points;

        public Profile(String key, double general, List<Point> points, boolean dynamic) {
            if (key == null || key.length() == 0 || !finite(general) || general < 0 || general > MAX_SENSITIVITY) {
                throw new IllegalArgumentException("Invalid general value");
            }
            // A profile is dynamic exactly when it has points, and a static profile therefore
            // carries an empty list.
            if (dynamic != !points.isEmpty()) throw new IllegalArgumentException("Curve flag mismatch");
            if (points.size() > 10) throw new IllegalArgumentException("A Pro curve supports at most 10 points");
            int last = -1;
            for (Point point : points) {
                if (point.timeMs <= last) throw new IllegalArgumentException("Times must increase");
                last = point.timeMs;
            }
            // Together with strictly rising times, this means the first knot sits at 0 and the
            // others follow in order.
            if (!points.isEmpty() && points.get(0).timeMs != 0) {
                throw new IllegalArgumentException("First knot must be at zero");
            }
            this.key = key;
            this.general = general;
            this.dynamic = dynamic;
            // The list is copied and wrapped, so later changes to the caller's list do not reach
            // the profile.
            this.points = Collections.unmodifiableList(new ArrayList<>(points));
        }

        public double at(int timeMs) { return decimalAt(timeMs).doubleValue(); }

        /**
         * Values are interpolated linearly between neighbouring knots. For knots (0,100) and
         * (200,300) at 50 ms, the step is 200*50/200 = 50, giving 150. Division keeps 16 decimals,
         * times after the last knot return its value, and a static profile returns general at any
         * time.
         */
        public BigDecimal decimalAt(int timeMs) {
            if (!dynamic) return BigDecimal.valueOf(general);
            if (timeMs <= points.get(0).timeMs) return points.get(0).decimal;
            Point previous = points.get(0);
            for (int i = 1; i < points.size(); i++) {
                Point next = points.get(i);
                if (timeMs <= next.timeMs) {
                    BigDecimal fraction = next.decimal.subtract(previous.decimal)
                        .multiply(BigDecimal.valueOf(timeMs - previous.timeMs))
                        .divide(BigDecimal.valueOf(next.timeMs - previous.timeMs), 16, RoundingMode.HALF_UP);
                    return previous.decimal.add(fraction);
                }
                previous = next;
            }
            return previous.decimal;
        }

        public Profile scale(double factor, String key) {
            if (!finite(factor) || factor < 0 || factor > 100) throw new IllegalArgumentException("Invalid gear factor");
            return scaleRatio(factor, 1.0, key);
        }

        /**
         * The factor has no upper bound here, but any scaled point or general above 4800 is
         * rejected by the constructors.
         */
        public Profile scaleRatio(double factor, double divisor, String key) {
            if (!finite(factor) || factor < 0 || !finite(divisor) || divisor <= 0) {
                throw new IllegalArgumentException("Invalid sensitivity ratio");
            }
            BigDecimal decimal = BigDecimal.valueOf(factor);
            BigDecimal ratio = BigDecimal.valueOf(divisor);
            List<Point> scaled = new ArrayList<>();
            for (Point point : points) {
                scaled.add(new Point(point.timeMs, scaled(point.decimal, decimal, ratio)));
            }
            return new Profile(key, scaled(BigDecimal.valueOf(general), decimal, ratio).doubleValue(), scaled, dynamic);
        }

        private static BigDecimal scaled(BigDecimal value, BigDecimal factor, BigDecimal divisor) {
            BigDecimal product = value.multiply(factor);
            // With a divisor of 1, as scale passes, the product is returned without any division.
            if (divisor.compareTo(BigDecimal.ONE) == 0) return product;
            // Exact division throws when the quotient does not terminate, for example dividing by
            // 3, and the code then falls back to 34 significant digits.
            try { return product.divide(divisor); } catch (ArithmeticException ignored) {}
            return product.divide(divisor, MathContext.DECIMAL128);
        }

        /**
         * Each point moves by the same delta, so the curve keeps its shape. Going from 100 to 120
         * turns a point of 90 into 110, and a point shifted below 0 throws.
         */
        public Profile withGeneral(double value) {
            if (!finite(value) || value < 1 || value > MAX_GENERAL) throw new IllegalArgumentException("General must be 1..1200");
            BigDecimal delta = BigDecimal.valueOf(value).subtract(BigDecimal.valueOf(general));
            List<Point> shifted = new ArrayList<>();
            for (Point point : points) shifted.add(new Point(point.timeMs, point.decimal.add(delta)));
            return new Profile(key, value, shifted, dynamic);
        }

        public Profile withCurve(List<Point> value) {
            // Passing an empty list turns the profile static.
            return new Profile(key, general, value, !value.isEmpty());
        }

        public ArrayList<ArrayList<Double>> editablePoints() {
            ArrayList<ArrayList<Double>> result = new ArrayList<>();
            // A static profile still yields one [0, general] pair for the editor to show.
            if (points.isEmpty()) add(result, 0.0, general);
            else for (Point point : points) add(result, point.timeMs, point.value);
            return result;
        }

        public ArrayList<ArrayList<Double>> motorPoints() {
            ArrayList<ArrayList<Double>> result = new ArrayList<>();
            if (!dynamic) {
                add(result, 0.0, general);
                return result;
            }
            // Every sample of a dynamic profile is taken from 0 up to the last knot.
            int end = points.get(points.size() - 1).timeMs;
            TreeSet<Integer> values = null;
            // Widen the sampling step until the curve fits in 72 points.
            for (int step = 50; step <= 5000; step += 50) {
                values = new TreeSet<>();
                // The grid covers times below end, and the last knot's own time enters through the
                // knot loop below.
                for (int time = 0; time < end; time += step) values.add(time);
                for (Point point : points) {
                    // Each knot adds its 50 ms floor and ceiling, for example 120 adds 100 and
                    // 150, and an aligned knot at 100 adds only 100. At step 5000 the set holds at
                    // most 21 entries, so the loop always breaks with values set.
                    int start = point.timeMs / 50 * 50;
                    values.add(start);
                    values.add(Math.min(5000, start + (point.timeMs % 50 == 0 ? 0 : 50)));
                }
                if (values.size() <= 72) break;
            }
            for (int time : values) {
                // Sample times after 0 are written one millisecond early, for example 150 becomes
                // 149, and values are rounded to whole numbers.
                add(result, time == 0 ? 0 : time - 1, decimalAt(time).setScale(0, RoundingMode.HALF_UP).doubleValue());
            }
            return result;
        }
    }

    public static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Only the listed spellings are remapped. Any other name, including null, is returned
     * unchanged.
     */
    public static String weapon(String weapon) {
        if ("DP28".equals(weapon)) return "DP-28";
        if ("Groza".equals(weapon)) return "GROZA";
        if ("MK12".equals(weapon)) return "Mk12";
        if ("MK14".equals(weapon)) return "Mk14";
        if ("M16".equals(weapon)) return "M16A4";
        if ("Scar".equals(weapon)) return "SCAR-L";
        if ("Bison".equals(weapon)) return "PP-19";
        if ("Thomson".equals(weapon)) return "Thom";
        if ("FAMAS".equals(weapon)) return "Famas";
        return weapon;
    }

    /**
     * "hippie" and X1 both map to 1, and any unknown scope gives -1.
     */
    public static int scope(String scope) {
        if ("hippie".equals(scope)) return 1;
        if ("X1".equals(scope)) return 1;
        if ("X2".equals(scope)) return 2;
        if ("X3".equals(scope)) return 3;
        if ("X4".equals(scope)) return 4;
        if ("X6".equals(scope)) return 6;
        if ("X8".equals(scope)) return 8;
        return -1;
    }

    public static String posture(String posture) {
        if ("STAND".equals(posture)) return "stand";
        if ("CROUCH".equals(posture)) return "crouch";
        if ("PRONE".equals(posture)) return "prone";
        return null;
    }

    /**
     * For example, key("M16A4", 4, true, "stand") returns "M16A4|4|ADS|stand".
     */
    public static String key(String weapon, int scope, boolean ads, String posture) {
        return weapon + "|" + scope + "|" + (ads ? "ADS" : "HIP") + "|" + posture;
    }

    public static double postureFactor(String posture) {
        if ("stand".equals(posture)) return 1.0;
        if ("crouch".equals(posture)) return 0.8;
        if ("prone".equals(posture)) return 0.596;
        // Null and upper-case names also land here, since only the lower-case forms from posture()
        // match.
        throw new IllegalArgumentException("Unknown posture: " + posture);
    }

    /**
     * The result starts at 1, and a compensator multiplies it by 0.89. Each coefficient then adds
     * its value minus 1 instead of multiplying. A compensator with an unset vertical grip gives
     * 0.89 + (0.83 - 1) = 0.72. A HORIZONTAL grip and the third slot contribute nothing.
     */
    public static double gearFactor(Map<String, ? extends Number> coefficients, String muzzle, String grip, String stock) {
        BigDecimal product = BigDecimal.ONE;
        if ("COMPENSATOR".equals(muzzle)) product = product.multiply(new BigDecimal("0.89"));
        String[] keys = {
            "FLASH_HIDER".equals(muzzle) ? "flashHidderMuzzle" : "SUPPRESSOR".equals(muzzle) ? "suppressorMuzzle" : null,
            "VERTICAL".equals(grip) ? "verticalGrip"
                : "HORIZONTAL".equals(grip) ? null
                : "HALF".equals(grip) ? "halfGrip"
                : "LIGHT".equals(grip) ? "lightGrip"
                : "THUMB".equals(grip) ? "thumbGrip"
                : "LASER".equals(grip) ? "laserGrip" : null,
            null
        };
        for (String key : keys) if (key != null) {
            Number value = restoredGearCoefficient(key, coefficients == null ? null : coefficients.get(key));
            if (value == null || !finite(value.doubleValue()) || value.doubleValue() < 0 || value.doubleValue() > 100) {
                throw new IllegalArgumentException("Missing target gear coefficient: " + key);
            }
            // Building the BigDecimal from toString keeps the coefficient's printed decimal form
            // rather than its binary double value.
            product = product.add(new BigDecimal(value.toString()).subtract(BigDecimal.ONE));
        }
        if (product.compareTo(BigDecimal.ZERO) < 0 || product.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("Invalid combined gear factor");
        }
        return product.doubleValue();
    }

    private static Number restoredGearCoefficient(String attachment, Number currentTarget) {
        // Only a present value other than exactly 1.0 is kept. A missing value or 1.0 is replaced
        // by the default below, and unknown names get 1.0, which adds nothing.
        if (currentTarget != null && currentTarget.doubleValue() != 1.0) return currentTarget;
        String restored = "verticalGrip".equals(attachment) ? "0.83"
            : "horizontalGrip".equals(attachment) || "lightGrip".equals(attachment) ? "0.97"
            : "halfGrip".equals(attachment) ? "0.93"
            : "generalStock".equals(attachment) || "flashHidderMuzzle".equals(attachment)
                || "thumbGrip".equals(attachment) ? "0.90"
            : "1.0";
        return new BigDecimal(restored);
    }

    /**
     * Each entry is a two-element list of time, then value.
     */
    private static void add(ArrayList<ArrayList<Double>> target, double time, double value) {
        ArrayList<Double> point = new ArrayList<>();
        point.add(time); point.add(value); target.add(point);
    }
}
