package com.belnevio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** The value and time labels of the curve graph's range. */
final class DynamicGraphAxes {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DynamicGraphAxes() {}

    /** Draws the top and bottom values at the left edge and the end time at the right. */
    static void draw(Canvas canvas, View graph, Object range) {
        RectF r = (RectF) range;
        float size = 10 * graph.getResources().getDisplayMetrics().density;
        int height = graph.getHeight();
        PAINT.setColor(0xFF8A9396);
        PAINT.setTextSize(size);
        canvas.drawText(Math.round(r.top) + "", 2, size, PAINT);
        canvas.drawText(Math.round(r.bottom) + "", 2, height - 2, PAINT);
        String end = Math.round(r.right) + " ms";
        canvas.drawText(end, graph.getWidth() - PAINT.measureText(end) - 2, height - 2, PAINT);
    }
}
