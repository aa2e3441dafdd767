package com.belnevio.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevio.factory.ProFactoryBridge;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.Extensions.pubg.EngineState;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.Extensions.pubg.SensitivityConfig;

import org.json.JSONArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The floating dynamic settings window: the curve of the engine's current selection as points on
 * a graph. A tapped point is edited with the arrows (value ±10, time ±50 ms) and the sliders; with
 * no point selected the up/down arrows and the value slider change the general value. Saving
 * stores the factory override (ProFactoryBridge) or the configuration's curve.
 */
public class DynamicSettingsWindow extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "DynamicSettings";
    private static final int POINT = 24, STEP = 10, TIME_STEP = 50, END = 5000;
    private static WeakReference<DynamicSettingsWindow> open = new WeakReference<>(null);

    public final PubgPlugin plugin;
    public SensitivityConfig.SensitivityNode node;
    /** The edited points, [time ms, value]. */
    public ArrayList<ArrayList<Double>> points = new ArrayList<>();
    public final Graph graph;
    /** Limits of the window origin while dragged. */
    public int minX, minY, maxX = Integer.MAX_VALUE, maxY = Integer.MAX_VALUE;
    private boolean draggable;
    private float grabX, grabY;
    private int selected = -1;
    private final TextView title, time;
    private final ProgressBar progress, underlay;
    private final SeekBar timeSlider, valueSlider;

    /** Opens the window over the game for the plug-in's engine. */
    public static DynamicSettingsWindow show(PubgPlugin plugin) {
        DynamicSettingsWindow window = new DynamicSettingsWindow(App.getContext(), plugin);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        DynamicPanelStyle.configureWindow(window, params);
        window.windowManager().addView(window, params);
        ProFactoryBridge.attach(window);
        DynamicPanelStyle.attach(window);
        open = new WeakReference<>(window);
        return window;
    }

    /** Reloads the plug-in's open window, from any thread. */
    public static void reloadOpen(PubgPlugin plugin) {
        DynamicSettingsWindow window = open.get();
        if (window != null && window.plugin == plugin) window.post(window::reload);
    }

    public DynamicSettingsWindow(Context context, PubgPlugin plugin) {
        super(context);
        this.plugin = plugin;
        LinearLayout body = row(this, LinearLayout.VERTICAL, new LayoutParams(-1, -1));
        LinearLayout header = row(body, LinearLayout.HORIZONTAL, wide());
        add(header, new TextView(context), "textView17", null).setText("Dinamik ayarlar ·");
        title = add(header, new TextView(context), "weaponTextView", weight());
        button(header, "closeButton", "×");
        LinearLayout tools = row(body, LinearLayout.HORIZONTAL, wide());
        button(tools, "clearButton", "Temizle");
        button(tools, "copyButton", "Kopyala");
        button(tools, "pasteButton", "Yapıştır");
        progress = add(body, new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), "progressBar", wide());
        LinearLayout holder = add(body, new LinearLayout(context), "lineGraphViewHolder", new LinearLayout.LayoutParams(-1, 0, 1));
        holder.setOrientation(LinearLayout.VERTICAL);
        LinearLayout graphRow = row(holder, LinearLayout.HORIZONTAL, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout frame = add(graphRow, new FrameLayout(context), "frameLayout", new LinearLayout.LayoutParams(POINT, -1));
        // A horizontal bar turned upright about the centre of its first square, so 0 is at the bottom
        valueSlider = add(frame, new SeekBar(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
                super.onSizeChanged(w, h, oldWidth, oldHeight);
                setPivotX(w / 2f);
                setPivotY(w / 2f);
            }
        }, "verticalRangeSlider", new LayoutParams(-1, POINT));
        valueSlider.setRotation(270);
        FrameLayout box = new FrameLayout(context);
        graphRow.addView(box, weight());
        underlay = add(box, new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), "progressBarUnder", new LayoutParams(-1, -1));
        graph = add(box, new Graph(context), "lineGraphView", new LayoutParams(-1, -1));
        timeSlider = add(holder, new SeekBar(context), "horizontalRangeSlider", wide());
        timeSlider.setMax(END);
        timeSlider.setOnSeekBarChangeListener(this);
        valueSlider.setOnSeekBarChangeListener(this);
        LinearLayout arrows = row(body, LinearLayout.HORIZONTAL, wide());
        button(arrows, "upButton", "↑");
        button(arrows, "rightButton", "→");
        button(arrows, "downButton", "↓");
        button(arrows, "leftButton", "←");
        LinearLayout actions = row(body, LinearLayout.HORIZONTAL, wide());
        add(actions, new TextView(context), "textView15", null).setText("Süre");
        time = add(actions, new TextView(context), "timeTextView", weight());
        button(actions, "insertButton", "+ Ekle");
        button(actions, "deleteButton", "− Sil");
        button(actions, "refreshButton", "Yenile");
        button(actions, "saveButton", "✓ Uygula");
        reload();
    }

    private <T extends View> T add(ViewGroup parent, T view, String id, ViewGroup.LayoutParams params) {
        view.setId(getResources().getIdentifier(id, "id", getContext().getPackageName()));
        if (params == null) parent.addView(view);
        else parent.addView(view, params);
        return view;
    }

    private LinearLayout row(ViewGroup parent, int orientation, ViewGroup.LayoutParams params) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(orientation);
        parent.addView(row, params);
        return row;
    }

    private void button(ViewGroup row, String id, String label) {
        Button button = add(row, new Button(getContext()), id, weight());
        button.setText(label);
        button.setOnClickListener(v -> click(id));
    }

    private static LinearLayout.LayoutParams wide() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    private WindowManager windowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Shows the engine's current node with its points unedited. */
    private void reload() {
        node = plugin.engine.currentNode();
        points = node.editablePoints();
        if (selected >= points.size()) selected = -1;
        update();
    }

    private void update() {
        EngineState engine = plugin.engine;
        ArrayList<Double> point = selected < 0 ? null : points.get(selected);
        double general = engine.general();
        title.setText(engine.weapon + " · " + (plugin.currentScope == null ? "—" : plugin.currentScope) + " · " + engine.posture + " · " + Math.round(general));
        time.setText(point == null ? "—" : Math.round(point.get(0)) + " ms");
        graph.refresh();
        timeSlider.setEnabled(point != null);
        timeSlider.setProgress(point == null ? 0 : point.get(0).intValue());
        valueSlider.setMax((int) graph.range.top);
        valueSlider.setProgress((int) Math.round(point == null ? general : point.get(1)));
        progress.setMax(10);
        progress.setProgress(points.size());
        underlay.setMax(END);
        underlay.setProgress(point == null ? 0 : point.get(0).intValue());
    }

    private void select(int index) {
        selected = index;
        update();
    }

    private void click(String id) {
        ArrayList<Double> point = selected < 0 ? null : points.get(selected);
        switch (id) {
            case "closeButton":
                windowManager().removeView(this);
                return;
            case "upButton":
            case "downButton":
                int delta = "upButton".equals(id) ? STEP : -STEP;
                if (point != null) point.set(1, Math.max(0, point.get(1) + delta));
                else if (ProFactoryBridge.adjust(plugin.engine, delta)) {
                    reload();
                    return;
                } else shift(delta);
                break;
            case "leftButton":
            case "rightButton":
                if (point != null)
                    point.set(0, Math.max(0, Math.min(END, point.get(0) + ("rightButton".equals(id) ? TIME_STEP : -TIME_STEP))));
                break;
            case "insertButton":
                int at = point == null ? points.size() - 1 : selected;
                if (points.size() < 10) {
                    ArrayList<Double> from = points.get(at);
                    points.add(at + 1, new ArrayList<>(Arrays.asList(Math.min(END, from.get(0) + 250), from.get(1))));
                    selected = at + 1;
                }
                break;
            case "deleteButton":
                if (point != null && points.size() > 1) {
                    points.remove(selected);
                    selected = -1;
                }
                break;
            case "clearButton":
                points = new ArrayList<>();
                points.add(new ArrayList<>(Arrays.asList(0.0, plugin.engine.general())));
                selected = -1;
                break;
            case "copyButton":
                clipboard().setPrimaryClip(ClipData.newPlainText("curve", points.toString()));
                return;
            case "pasteButton":
                paste();
                break;
            case "refreshButton":
                if (node.editActions != null) node.editActions.refresh();
                else node.revert();
                reload();
                return;
            case "saveButton":
                if (!ProFactoryBridge.saveEditor(this)) {
                    try {
                        node.save(points);
                    } catch (IOException e) {
                        Log.w(TAG, "Curve not saved", e);
                    }
                }
                reload();
                return;
        }
        update();
    }

    private void paste() {
        try {
            JSONArray array = new JSONArray(clipboard().getPrimaryClip().getItemAt(0).coerceToText(getContext()).toString());
            ArrayList<ArrayList<Double>> pasted = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                pasted.add(new ArrayList<>(Arrays.asList(array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1))));
            if (pasted.isEmpty()) return;
            points = pasted;
            selected = -1;
        } catch (Exception e) {
            Log.w(TAG, "No curve to paste", e);
        }
    }

    private void shift(double delta) {
        for (ArrayList<Double> point : points) point.set(1, Math.max(0, point.get(1) + delta));
    }

    /** Sets the general value: the factory one at once, else every point moves by the change. */
    private void general(double value) {
        if (ProFactoryBridge.isManaged(node)) {
            ProFactoryBridge.setGeneral(node, (float) value);
            reload();
        } else {
            shift(value - points.get(0).get(1));
            update();
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int value, boolean user) {
        if (!user || selected < 0) return;
        points.get(selected).set(bar == timeSlider ? 0 : 1, (double) value);
        update();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {}

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        if (selected < 0 && bar == valueSlider) general(bar.getProgress());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DynamicPanelStyle.beforeTouch(this, event);
        if (!draggable || !(getLayoutParams() instanceof WindowManager.LayoutParams)) return super.dispatchTouchEvent(event);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            grabX = event.getRawX() - params.x;
            grabY = event.getRawY() - params.y;
        } else {
            params.x = Math.max(minX, Math.min(maxX, Math.round(event.getRawX() - grabX)));
            params.y = Math.max(minY, Math.min(maxY, Math.round(event.getRawY() - grabY)));
            windowManager().updateViewLayout(this, params);
        }
        return true;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** Moves and resizes the window. */
    public void setFrame(Rect frame) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        params.x = frame.left;
        params.y = frame.top;
        params.width = frame.width();
        params.height = frame.height();
        windowManager().updateViewLayout(this, params);
    }

    /** The points as views over the range; DynamicPanelStyle draws the curve behind them. */
    public class Graph extends FrameLayout {
        public final List<View> pointViews = new ArrayList<>();
        /** Time from left to right, value from bottom to top. */
        public final RectF range = new RectF(0, 300, END, 0);

        Graph(Context context) {
            super(context);
        }

        /** Rebuilds the point views from the edited points. */
        public void refresh() {
            removeAllViews();
            pointViews.clear();
            range.top = DynamicPanelStyle.sensitivityRangeMaximum(DynamicSettingsWindow.this);
            for (int i = 0; i < points.size(); i++) {
                PointView view = new PointView(i);
                addView(view, new LayoutParams(POINT, POINT));
                pointViews.add(view);
            }
            layoutPoints(pointViews);
            invalidate();
        }

        /** Places the point views by their positions in the range. */
        public void layoutPoints(List<?> views) {
            for (Object item : views) {
                PointView view = (PointView) item;
                view.setX((view.position.x - range.left) * getWidth() / (range.right - range.left));
                view.setY(getHeight() - (view.position.y - range.bottom) * getHeight() / (range.top - range.bottom) - 20);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
            layoutPoints(pointViews);
        }
    }

    /** A point of the curve; a tap selects it, a second tap selects the general value. */
    public class PointView extends View {
        public final PointF position;

        PointView(int index) {
            super(DynamicSettingsWindow.this.getContext());
            position = new PointF(points.get(index).get(0).floatValue(), points.get(index).get(1).floatValue());
            setSelected(index == selected);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0x66FFD200);
            setBackground(dot);
            setOnClickListener(v -> select(index == selected ? -1 : index));
        }
    }
}
