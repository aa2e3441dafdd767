package com.pelnotro.jyandroid.ForegroundService.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.editor.ManualKey;
import com.belnevio.scope.InventoryGate;
import com.belnevio.ui.DynamicSettingsWindow;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.ForegroundService.ServiceHub;
import com.pelnotro.jyandroid.base.util.AppUtils;
import com.pelnotro.jysdk.uicomponent.FilledSliderWithButtons;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.TouchDispatcher;
import app.event.EventSink;
import app.event.InputEvent;
import app.event.KeyInputEvent;
import app.event.WheelEvent;
import app.inject.InputInjector;

/**
 * The key layout editor over the game: the components of the loaded layout at their screen
 * positions, to select, drag, nudge and size, and to bind a key by pressing it (keys reach the
 * editor as the first EventSink of TouchDispatcher while gameplay input is off) or by picking it
 * from ManualKey. Saving stores the layout through KeymapRepository and loads it into the input
 * pipeline; InventoryGate adds the inventory "X" square to the same editor.
 */
public class LayoutEditor implements EventSink {
    private static final int MIN_SIZE = 16, NUDGE = 5;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** The editor over the game; null while none is open. */
    static LayoutEditor open;

    public final Context context;
    public final FrameLayout root;
    public final Panel panel;
    public final TextView keyLabel;
    /** Sets the layout's "collectImages", read by the recognition plug-in when it starts (and on save). */
    public final CheckBox collectImages;
    public final String packageName;
    public Map<String, Object> layout;
    public ComponentView selected;
    private final WindowManager windows;
    private final int frameWidth, frameHeight;
    private final List<ComponentView> views = new ArrayList<>();
    private volatile boolean keyCapture;
    private boolean wasActive;

    /** The tool bar: key label and size slider, move buttons and the collect-images switch, actions. */
    public static class Panel extends LinearLayout {
        public final FilledSliderWithButtons sizeSlider;

        Panel(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(0xcc202020);
            sizeSlider = new FilledSliderWithButtons(context);
        }
    }

    /** Opens the editor over the game on the loaded layout (main thread); null when none is loaded. */
    public static LayoutEditor open(Context context) {
        ServiceHub.Profile profile = ServiceHub.getInstance().getProfile();
        if (profile == null) return null;
        if (open != null) open.close();
        open = new LayoutEditor(context, profile);
        open.show();
        return open;
    }

    private LayoutEditor(Context context, ServiceHub.Profile profile) {
        this.context = context;
        packageName = profile.packageName;
        layout = copy(profile.bindings);
        windows = context.getSystemService(WindowManager.class);
        Size size = AppUtils.DisplayInfo.getDisplaySize();
        frameWidth = size.getWidth();
        frameHeight = size.getHeight();
        InventoryGate.initialize(context);
        root = new FrameLayout(context);
        root.setBackgroundColor(0x40000000);
        root.setOnClickListener(v -> select(null));
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) for (ComponentView view : views) place(view);
        });
        panel = new Panel(context);
        keyLabel = new TextView(context);
        keyLabel.setTextColor(Color.WHITE);
        keyLabel.setMinWidth(120);
        keyLabel.setOnClickListener(v -> ManualKey.open(keyLabel, this, "applyBinding", "setKeyCapture"));
        int sizeLabelId = context.getResources().getIdentifier("textView23", "id", context.getPackageName());
        TextView sizeLabel = new TextView(context);
        sizeLabel.setText("Boyut");
        if (sizeLabelId != 0) sizeLabel.setId(sizeLabelId);
        // Three rows, each as wide as the panel, which takes the width its controls need (the slider
        // has its own, as its bar would take all there is), centred at the top
        LinearLayout sizeRow = row(), moveRow = row(), actionRow = row();
        sizeRow.addView(keyLabel);
        sizeRow.addView(sizeLabel);
        int sliderWidth = Math.round(240 * context.getResources().getDisplayMetrics().density);
        sizeRow.addView(panel.sizeSlider, new LinearLayout.LayoutParams(sliderWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.sizeSlider.setOnValueChangeListener((slider, value) -> {
            if (selected == null) return slider.getValue();
            resize(selected, Math.round(value));
            return value;
        });
        button(moveRow, "←", v -> nudge(-NUDGE, 0));
        button(moveRow, "↑", v -> nudge(0, -NUDGE));
        button(moveRow, "↓", v -> nudge(0, NUDGE));
        button(moveRow, "→", v -> nudge(NUDGE, 0));
        button(moveRow, "X", InventoryGate::openCalibration);
        collectImages = new CheckBox(context);
        collectImages.setText("Görüntü topla");
        collectImages.setTextColor(Color.WHITE);
        collectImages.setChecked(Boolean.TRUE.equals(inner().get("collectImages")));
        collectImages.setOnCheckedChangeListener((box, on) -> inner().put("collectImages", on));
        moveRow.addView(collectImages, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button(actionRow, "Kaydet", v -> save());
        button(actionRow, "Sıfırla", v -> reset());
        button(actionRow, "Dinamik ayarlar", v -> {
            PubgPlugin plugin = PubgPlugin.getActive();
            if (plugin != null) DynamicSettingsWindow.show(plugin);
        });
        button(actionRow, "Kapat", v -> close());
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        build();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void button(LinearLayout row, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void show() {
        wasActive = InputInjector.getInstance().isActive();
        TouchDispatcher dispatcher = TouchDispatcher.getInstance();
        dispatcher.setActive(false);
        dispatcher.addListenerFirst(this);
        windows.addView(root, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT));
        InventoryGate.bindMapEditor(this);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> inner() {
        Object nested = layout.get("layout");
        return nested instanceof Map ? (Map<String, Object>) nested : layout;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> components() {
        Object list = inner().get("components");
        return list instanceof List ? (List<Map<String, Object>>) list : new ArrayList<>();
    }

    private void build() {
        for (ComponentView view : views) root.removeView(view);
        views.clear();
        for (Map<String, Object> map : components()) {
            ComponentView view = new ComponentView(map);
            views.add(view);
            root.addView(view, views.size() - 1, new FrameLayout.LayoutParams(1, 1));
            place(view);
        }
    }

    private static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** Puts the view at its component's screen rectangle, scaled to the editor's size. */
    private void place(ComponentView view) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        float sx = root.getWidth() / (float) frameWidth, sy = root.getHeight() / (float) frameHeight;
        int width = Math.max(48, number(view.map, "base:width"));
        int height = Math.max(48, number(view.map, "base:height"));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.width != Math.round(width * sx) || params.height != Math.round(height * sy)) {
            params.width = Math.round(width * sx);
            params.height = Math.round(height * sy);
            view.setLayoutParams(params);
        }
        view.setX((number(view.map, "base:x") - width / 2f) * sx);
        view.setY((number(view.map, "base:y") - height / 2f) * sy);
    }

    /** Selects a component (null: none) and arms key capture for it. */
    public void select(ComponentView view) {
        ComponentView old = selected;
        selected = view;
        if (old != null) old.invalidate();
        InventoryGate.nativeSelection(this, view);
        keyCapture = view != null;
        keyLabel.setText(view == null ? "" : view.label());
        if (view == null) return;
        FilledSliderWithButtons slider = panel.sizeSlider;
        slider.setMaximumValue(Math.max(frameWidth, frameHeight));
        slider.setMinimumValue(MIN_SIZE);
        slider.setValue(number(view.map, "base:width"));
        view.invalidate();
    }

    private void moveTo(ComponentView view, int x, int y) {
        view.map.put("base:x", Math.max(0, Math.min(frameWidth - 1, x)));
        view.map.put("base:y", Math.max(0, Math.min(frameHeight - 1, y)));
        place(view);
    }

    private void nudge(int dx, int dy) {
        if (!InventoryGate.moveSelected(this, dy, dx) && selected != null) {
            moveTo(selected, number(selected.map, "base:x") + dx, number(selected.map, "base:y") + dy);
        }
    }

    /** Sets the width, keeping the component's proportions. */
    private void resize(ComponentView view, int width) {
        int oldWidth = number(view.map, "base:width"), height = number(view.map, "base:height");
        view.map.put("base:height", oldWidth > 0 ? Math.round(height * (float) width / oldWidth) : width);
        view.map.put("base:width", width);
        place(view);
    }

    /** While on, the next key pressed is bound to the selected component. */
    public void setKeyCapture(boolean on) {
        keyCapture = on && selected != null;
    }

    public void applyBinding(KeyBinding binding) {
        keyCapture = false;
        if (selected == null) return;
        Map<String, Object> map = selected.map;
        map.remove("hotkeyProperty:hotkeys");
        map.put("singleHotkeyProperty:first", binding.keyCode);
        if (binding.second >= 0) map.put("singleHotkeyProperty:second", binding.second);
        else map.remove("singleHotkeyProperty:second");
        keyLabel.setText(selected.label());
        selected.invalidate();
    }

    /** Keys from the input pipeline: taken while capturing, a press binds it. */
    @Override
    public boolean handleEvents(LinkedList<InputEvent> events) {
        if (!keyCapture) return false;
        boolean taken = false;
        for (InputEvent event : events) {
            int code;
            if (event instanceof KeyInputEvent key) {
                taken = true;
                if (!key.pressed) continue;
                code = key.keyCode;
            } else if (event instanceof WheelEvent wheel) {
                taken = true;
                code = wheel.delta > 0 ? InputInjector.WHEEL_UP : InputInjector.WHEEL_DOWN;
            } else {
                continue;
            }
            main.post(() -> {
                if (keyCapture) applyBinding(new KeyBinding(code, -1));
            });
        }
        return taken;
    }

    /**
     * Stores the layout and the X square, and has the input pipeline play the layout; the running
     * game's recognition plug-in starts again on it.
     */
    @SuppressWarnings("unchecked")
    public void save() {
        InventoryGate.prepareMapExport(this);
        try {
            KeymapRepository.getInstance().save(packageName, layout);
        } catch (IOException e) {
            Toast.makeText(context, "Harita kaydedilmedi: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        InventoryGate.saveMapEditor(this);
        ServiceHub.Profile profile = ServiceHub.getInstance().loadProfile(packageName);
        PubgPlugin plugin = PubgPlugin.getActive();
        if (profile != null && plugin != null && plugin.packageName.equals(packageName)) {
            PubgPlugin.follow(null, null);
            PubgPlugin.follow(packageName, (Map<String, Object>) profile.bindings.getOrDefault("layout", profile.bindings));
        }
    }

    /** Back to the game's shipped layout and the default X square (kept only when saved). */
    public void reset() {
        Map<String, Object> fresh;
        try (InputStream in = context.getAssets().open("keymaps/" + packageName + ".json")) {
            fresh = AppUtils.toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            fresh = KeymapRepository.getInstance().load(packageName);
        }
        if (fresh != null) layout = fresh;
        select(null);
        collectImages.setChecked(Boolean.TRUE.equals(inner().get("collectImages")));
        InventoryGate.resetMapEditor(this);
        build();
        InventoryGate.refreshMapEditor(this);
    }

    public void close() {
        InventoryGate.closeMapEditor(this);
        TouchDispatcher dispatcher = TouchDispatcher.getInstance();
        dispatcher.removeListener(this);
        dispatcher.setActive(wasActive);
        if (root.isAttachedToWindow()) windows.removeView(root);
        if (open == this) open = null;
    }

    private static Map<String, Object> copy(Map<String, Object> map) {
        try {
            return AppUtils.toMap(new JSONObject(map));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One component of the layout, drawn at its place; drag it to move it. */
    public class ComponentView extends View {
        public final Map<String, Object> map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float grabX, grabY;
        private int startX, startY;

        ComponentView(Map<String, Object> map) {
            super(context);
            this.map = map;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        public String label() {
            Object first = map.get("singleHotkeyProperty:first");
            if (first instanceof Number) return KeyLabels.label(((Number) first).intValue());
            String id = String.valueOf(map.get("base:componentIdentifier"));
            return id.substring(id.indexOf(':') + 1);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selected == this ? 0x88ffd43b : 0x66ffffff);
            canvas.drawOval(0, 0, getWidth(), getHeight(), paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(Math.max(12, Math.min(getWidth(), getHeight()) / 4f));
            canvas.drawText(label(), getWidth() / 2f, getHeight() / 2f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    select(this);
                    grabX = event.getRawX();
                    grabY = event.getRawY();
                    startX = number(map, "base:x");
                    startY = number(map, "base:y");
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (selected == this && root.getWidth() > 0 && root.getHeight() > 0) {
                        moveTo(this, startX + Math.round((event.getRawX() - grabX) * frameWidth / root.getWidth()),
                                startY + Math.round((event.getRawY() - grabY) * frameHeight / root.getHeight()));
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
