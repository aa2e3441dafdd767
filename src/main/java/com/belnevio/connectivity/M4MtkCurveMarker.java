/*
 * Draws a dot on the graph editor's graph at the position matching the preview's playback time, or
 * a text banner when the graph does not match the applied profile. update is throttled to once per
 * 50 ms and reaches the editor, its graph view and the model's values entirely through reflection.
 * It attaches this drawable to the graph's overlay and decides what draw shows, and any reflective
 * or runtime failure detaches it. position interpolates between the centres of the graph's point
 * views, using the first element of each point as its time.
 */
package com.belnevio.connectivity;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/** Overlay marking the playback position on the active ProFactory graph editor. */
final class M4MtkCurveMarker extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View graph;
    /**
     * Cached after the first lookup; the static field holds a WeakReference to the editor view.
     */
    private Field activeEditor;
    private float x;
    private float y;
    private long lastUpdate;
    private String message;
    private boolean positioned;
    /**
     * The last traced state, so each log line is written only when the state changes.
     */
    private String lastState;

    void update(Object model) {
        long now = SystemClock.uptimeMillis();
        // Calls within 50 ms of the last accepted one are dropped; a null model is ignored without
        // updating the timestamp.
        if (now - lastUpdate < 50L || model == null) return;
        lastUpdate = now;
        try {
            if (activeEditor == null) {
                activeEditor = Class.forName("com.belnevio.factory.ProFactoryBridge")
                    .getDeclaredField("activeEditor");
                activeEditor.setAccessible(true);
            }
            // A collected, hidden or detached editor removes the marker.
            View screen = (View) ((WeakReference<?>) activeEditor.get(null)).get();
            if (screen == null || !screen.isShown() || !screen.isAttachedToWindow()) {
                clear();
                return;
            }
            View activeGraph = (View) screen.getClass().getField("").get(screen);
            // A graph that is not yet laid out is skipped without clearing, so the current overlay
            // stays in place.
            if (activeGraph == null || !activeGraph.isShown() || activeGraph.getWidth() == 0) return;
            // Switching graphs moves this drawable from the old overlay to the new one.
            if (graph != activeGraph) {
                clear();
                graph = activeGraph;
                graph.getOverlay().add(this);
            }
            setBounds(0, 0, graph.getWidth(), graph.getHeight());
            // Both outputs are reset on each pass, so draw reflects only this update.
            positioned = false;
            message = null;
            Object applied = model.getClass().getMethod("").invoke(model);
            Object currentPoints = screen.getClass().getField("").get(screen);
            List<?> visiblePoints = (List<?>) screen.getClass().getField("").get(screen);
            // Identity comparison: the applied profile must be the same object the editor shows,
            // otherwise a mismatch banner is set.
            if (applied == null || applied != currentPoints) {
                message = "Atış profili grafikten farklı";
                trace("different active profile");
            } else if (visiblePoints == null ||
                !visiblePoints.equals(applied.getClass().getMethod("").invoke(applied))) {
                message = "";
                trace("unapplied graph edit");
            } else {
                // A playback time is read and the marker placed only when a preview exists;
                // without one, neither banner nor dot is drawn.
                Object preview = model.getClass().getField("").get(model);
                if (preview != null) {
                    long time = preview.getClass().getField("").getLong(preview);
                    position(visiblePoints, (List<?>) graph.getClass().getField("").get(graph), time);
                    if (positioned) trace("tracking the active saved curve");
                }
            }
            invalidateSelf();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            clear();
            trace("graph playback indicator unavailable");
        }
    }

    private void position(List<?> points, List<?> markers, long playbackTime) {
        // Requires exactly one marker view per point; otherwise nothing is positioned.
        if (points.isEmpty() || markers == null || points.size() != markers.size()) return;
        View previous = (View) markers.get(0);
        double previousTime = time(points, 0);
        // Walks the segments until the playback time is at or before a point's time, then
        // interpolates; with points at 0, 100 and 300 and playback at 200, the dot lands halfway
        // between the second and third markers.
        for (int index = 1; index < points.size(); index++) {
            View next = (View) markers.get(index);
            double nextTime = time(points, index);
            if (playbackTime <= nextTime) {
                float fraction = fraction(playbackTime, previousTime, nextTime);
                x = centerX(previous) + (centerX(next) - centerX(previous)) * fraction;
                y = centerY(previous) + (centerY(next) - centerY(previous)) * fraction;
                positioned = true;
                return;
            }
            previous = next;
            previousTime = nextTime;
        }
        // Past the last point, or with a single point, the dot sits on the last marker.
        x = centerX(previous);
        y = centerY(previous);
        positioned = true;
    }

    static float fraction(double time, double previousTime, double nextTime) {
        // A zero or backward interval gives 0; otherwise the result is clamped to 0 through 1, so
        // a time before the first point puts the dot on the first marker.
        return nextTime <= previousTime ? 0F :
            (float) Math.max(0.0D, Math.min(1.0D, (time - previousTime) / (nextTime - previousTime)));
    }

    private static double time(List<?> points, int index) {
        // Each point is a list whose first element is a number giving its time.
        return ((Number) ((List<?>) points.get(index)).get(0)).doubleValue();
    }

    private static float centerX(View point) {
        return point.getX() + point.getWidth() / 2F;
    }

    private static float centerY(View point) {
        return point.getY() + point.getHeight() / 2F;
    }

    private void trace(String state) {
        if (state.equals(lastState)) return;
        lastState = state;
        Log.i("GaspM4FireTrace", "Dynamic graph: " + state);
    }

    void clear() {
        if (graph != null) {
            graph.getOverlay().remove(this);
            graph = null;
        }
        positioned = false;
        message = null;
    }

    @Override public void draw(Canvas canvas) {
        if (graph == null) return;
        float density = graph.getResources().getDisplayMetrics().density;
        // The banner takes precedence over the dot; it is right-aligned with an 8 dp margin but
        // never starts left of 4 dp.
        if (message != null) {
            paint.setTextSize(11F * density);
            float width = paint.measureText(message);
            float left = Math.max(4F * density, getBounds().right - width - 8F * density);
            paint.setColor(0xff242424);
            canvas.drawRect(left - 3F * density, 3F * density,
                left + width + 3F * density, 18F * density, paint);
            paint.setColor(0xffffdc32);
            canvas.drawText(message, left, 14F * density, paint);
        } else if (positioned) {
            paint.setColor(0xff242424);
            canvas.drawCircle(x, y, 5F * density, paint);
            paint.setColor(0xffffffff);
            canvas.drawCircle(x, y, 3F * density, paint);
        }
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Translucent because only a dot or a banner covers part of the bounds.
     */
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
