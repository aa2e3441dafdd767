/*
 * Decides whether a square image region holds a centred, bright, near-grey X shape. crop turns a
 * scan rectangle into a square centred on that rectangle and kept inside the image. matches then
 * reads that square's pixels row by row and finds the bounding box of its bright pixels. It checks
 * the box's size, shape, fill and centring, then requires most bright pixels to lie near both
 * diagonals with every quadrant populated.
 */
package com.belnevio.scope;

/**
 * Matcher for a compact bright X. Call crop with the scan bounds, then matches on the pixels of the
 * returned square.
 */
public final class InventoryXDetector {
    /**
     * Uses the longer side for both dimensions. For example, left 100, width 40 and height 20 give
     * side 40 and x = 100 + 20 - 20 = 100. Returns null when either side is under 16, the side
     * exceeds 512, or the square would leave the image.
     */
    public static int[] crop(int left, int top, int width, int height, int imageWidth, int imageHeight) {
        int side = Math.max(width, height);
        if (width < 16 || height < 16 || side > 512) return null;
        int x = left + width / 2 - side / 2, y = top + height / 2 - side / 2;
        if (x < 0 || y < 0 || x + side > imageWidth || y + side > imageHeight) return null;
        return new int[]{x, y, side, side};
    }

    /**
     * A pixel is bright when every channel is at least 145 and the channels differ by less than
     * 55, so near-white greys pass and saturated colours fail. Alpha is ignored.
     */
    private static boolean bright(int rgb) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        int min = Math.min(r, Math.min(g, b)), max = Math.max(r, Math.max(g, b));
        return min >= 145 && max - min < 55;
    }

    public static boolean matches(int[] pixels, int size) {
        if (pixels == null || size < 16 || size > 512 || pixels.length != size * size) return false;
        int minX = size, minY = size, maxX = -1, maxY = -1, area = 0;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) if (bright(pixels[y * size + x])) {
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            area++;
        }
        // With no bright pixel, maxX stays -1 and minX stays size, so w equals -size and the size
        // test below rejects it.
        int w = maxX - minX + 1, h = maxY - minY + 1;
        if (w < size * 0.25f || h < size * 0.25f || w > size * 0.85f || h > size * 0.85f) return false;
        float aspect = (float) w / h, fill = (float) area / (w * h);
        if (aspect < 0.75f || aspect > 1.3f || fill < 0.14f || fill > 0.51f) return false;
        // This is the box centre in pixel units. It must lie within 22% of size from the square's
        // centre on each axis.
        float cx = (minX + maxX + 1) / 2f, cy = (minY + maxY + 1) / 2f;
        if (Math.abs(cx - size / 2f) > size * 0.22f || Math.abs(cy - size / 2f) > size * 0.22f) return false;
        int diagonal = 0, q0 = 0, q1 = 0, q2 = 0, q3 = 0;
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) if (bright(pixels[y * size + x])) {
            // u and v map pixel centres to the range 0 to 1 inside the box. |u-v| is the distance
            // to the main diagonal and |u+v-1| the distance to the anti-diagonal.
            float u = (x - minX + 0.5f) / w, v = (y - minY + 0.5f) / h;
            if (Math.min(Math.abs(u - v), Math.abs(u + v - 1f)) < 0.145f) {
                diagonal++;
                // Bit 0 marks the right half and bit 1 marks the bottom half.
                int quadrant = (u > 0.5f ? 1 : 0) + (v > 0.5f ? 2 : 0);
                if (quadrant == 0) q0++; else if (quadrant == 1) q1++; else if (quadrant == 2) q2++; else q3++;
            }
        }
        // Over 85% of bright pixels must fall in the diagonal bands, and each quadrant must hold
        // over 15% of them. A single slash therefore fails, because two of its quadrants stay
        // empty.
        return diagonal > area * 0.85f && q0 > area * 0.15f && q1 > area * 0.15f && q2 > area * 0.15f && q3 > area * 0.15f;
    }
}
