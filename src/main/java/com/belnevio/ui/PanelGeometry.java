package com.belnevio.ui;

/**
 * Size of the dynamic settings panel: 400 × 300 layout units, a unit being density × scale pixels
 * while the panel fits the usable area.
 */
final class PanelGeometry {
    private static final float MIN_SCALE = .5f, MAX_SCALE = 2f;

    private PanelGeometry() {}

    /** Pixels per layout unit of a panel, 0.5 to 2.5: 2 for a 600-px-high panel. */
    static float unit(int panelWidth, int panelHeight) {
        return Math.max(.5f, Math.min(2.5f, Math.min(panelWidth / 400f, panelHeight / 300f)));
    }

    /** The stored scale within 0.5..2; 1 for a missing one. */
    static float scale(float stored) {
        return Float.isNaN(stored) ? 1f : Math.max(MIN_SCALE, Math.min(MAX_SCALE, stored));
    }

    /** The next scale a tenth smaller (-1) or larger (+1). */
    static float step(float scale, int direction) {
        return scale(Math.round(scale(scale) * 10 + direction) / 10f);
    }

    /** {x, y, width, height} of the panel at a scale, centred in the usable area and no larger. */
    static int[] fitAt(int left, int top, int width, int height, float density, float scale) {
        int w = Math.max(1, Math.min(width, Math.round(400 * density * scale(scale))));
        int h = Math.max(1, Math.min(height, Math.round(300 * density * scale(scale))));
        return new int[]{left + (width - w) / 2, top + (height - h) / 2, w, h};
    }

    /** {minX, minY, maxX, maxY} of the window origin that keep the whole panel in the area. */
    static int[] dragBoundsAt(int left, int top, int width, int height, float density, int panelWidth, int panelHeight) {
        return new int[]{left, top, left + Math.max(0, width - panelWidth), top + Math.max(0, height - panelHeight)};
    }
}
