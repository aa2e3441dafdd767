package com.belnevio.scope;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotro.jyandroid.ForegroundService.MainService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class InventoryGate {
    public static final int CLOSED = 0;
    public static final int OPEN = 1;
    public static final int UNKNOWN = -1;

    private static final String PREFS = "gasp2_inventory_x_v1";
    private static final ThreadLocal<Scan> scans = new ThreadLocal<Scan>();
    private static volatile Context app;
    private static volatile boolean editing;
    private static volatile Object editingOwner;
    private static volatile MapEditorSession editor;
    private InventoryGate() {
    }

    public static void initialize(Context context) {
        if (context != null) {
            app = context.getApplicationContext();
        }
    }

    private static Context context() throws Exception {
        Context context = app;
        if (context == null) {
            Class<?> type = Class.forName("com.pelnotro.jyandroid.App");
            context = (Context) type.getMethod("getAppContext").invoke(null);
            initialize(context);
        }
        if (context == null) {
            throw new IllegalStateException("Application unavailable");
        }
        return context;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Class<?> next = type;
        while (next != null) {
            try {
                Field result = next.getDeclaredField(name);
                result.setAccessible(true);
                return result;
            } catch (NoSuchFieldException ignored) {
                next = next.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Object get(Object source, String name) throws Exception {
        return field(source.getClass(), name).get(source);
    }

    public static Rect defaultRect(int fw, int fh) {
        if (fw < 16 || fh < 16) {
            return null;
        }
        int side = Math.min(512, Math.min(Math.min(fw, fh), Math.max(16, Math.round(68f * fh / 921f))));
        int gap = Math.round(6f * fh / 921f);
        int top = Math.round(2f * fh / 921f);
        int left = Math.max(0, fw - side - gap);
        int safeTop = Math.min(top, fh - side);
        return new Rect(left, safeTop, left + side, safeTop + side);
    }

    public static Rect configuredRect(int fw, int fh) {
        Rect fallback = activeDefaultRect(fw, fh);
        if (fallback == null) {
            return null;
        }
        try {
            SharedPreferences prefs = context().getSharedPreferences(activePrefs(), Context.MODE_PRIVATE);
            if (!prefs.getBoolean("configured", false)) {
                return fallback;
            }
            float cx = prefs.getFloat("cx", 0.97f);
            float cy = prefs.getFloat("cy", 0.04f);
            float side = prefs.getFloat("side", 0.07383279f);
            if (Float.isNaN(cx) || Float.isInfinite(cx)
                    || Float.isNaN(cy) || Float.isInfinite(cy)
                    || Float.isNaN(side) || Float.isInfinite(side)) {
                return fallback;
            }
            int size = Math.min(512, Math.min(Math.min(fw, fh), Math.max(16, Math.round(side * Math.min(fw, fh)))));
            int left = Math.round(cx * fw - size / 2f);
            int top = Math.round(cy * fh - size / 2f);
            left = Math.max(0, Math.min(fw - size, left));
            top = Math.max(0, Math.min(fh - size, top));
            return new Rect(left, top, left + size, top + size);
        } catch (Exception failure) {
            return fallback;
        }
    }

    public static void saveRect(Context context, Rect rect, int fw, int fh) {
        initialize(context);
        if (rect == null || fw < 16 || fh < 16 || rect.width() < 16 || rect.height() < 16) {
            return;
        }
        context.getSharedPreferences(activePrefs(), Context.MODE_PRIVATE)
                .edit()
                .putFloat("cx", rect.exactCenterX() / fw)
                .putFloat("cy", rect.exactCenterY() / fh)
                .putFloat("side", Math.max(rect.width(), rect.height()) / (float) Math.min(fw, fh))
                .putBoolean("configured", true)
                .apply();
    }

    public static int stateInFrame(Bitmap frame) {
        if (editing || frame == null || frame.isRecycled()) {
            return UNKNOWN;
        }
        try {
            Rect rect = configuredRect(frame.getWidth(), frame.getHeight());
            if (rect == null) {
                return UNKNOWN;
            }
            int side = rect.width();
            int[] pixels = new int[side * side];
            frame.getPixels(pixels, 0, side, rect.left, rect.top, side, side);
            return InventoryXDetector.matches(pixels, side) ? OPEN : CLOSED;
        } catch (Exception failure) {
            return UNKNOWN;
        }
    }

    private static int[] captureSize() throws Exception {
        Class<?> type = Class.forName("com.pelnotro.jyandroid.base.util.AppUtils$DisplayInfo");
        Object size = type.getMethod("getDisplaySize").invoke(null);
        int fw = ((Number) size.getClass().getMethod("getWidth").invoke(size)).intValue();
        int fh = ((Number) size.getClass().getMethod("getHeight").invoke(size)).intValue();
        if (fw < 16 || fh < 16) {
            throw new IllegalStateException("Capture size unavailable");
        }
        return new int[] {fw, fh};
    }

    public static int scopeState(Object extension) {
        if (editing || extension == null) {
            return UNKNOWN;
        }
        Bitmap bitmap = null;
        try {
            int[] size = captureSize();
            Rect rect = configuredRect(size[0], size[1]);
            if (rect == null) {
                return UNKNOWN;
            }
            Object capture = get(extension, "screenCapture");
            if (capture == null) {
                return UNKNOWN;
            }
            Method crop = capture.getClass().getMethod("capture", Rect.class);
            crop.setAccessible(true);
            bitmap = (Bitmap) crop.invoke(capture, rect);
            if (bitmap == null
                    || bitmap.isRecycled()
                    || bitmap.getWidth() != rect.width()
                    || bitmap.getHeight() != rect.height()) {
                return UNKNOWN;
            }
            int side = bitmap.getWidth();
            int[] pixels = new int[side * side];
            bitmap.getPixels(pixels, 0, side, 0, 0, side, side);
            return InventoryXDetector.matches(pixels, side) ? OPEN : CLOSED;
        } catch (Exception | LinkageError failure) {
            return UNKNOWN;
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static boolean beginInventory(Bitmap frame, Object thread) {
        scans.remove();
        if (stateInFrame(frame) != OPEN || thread == null) {
            return false;
        }
        try {
            Object extension = get(thread, "this$0");
            Object first = get(extension, "slot1State");
            Object second = get(extension, "slot2State");
            if (first == null || second == null) {
                return false;
            }
            scans.set(new Scan(thread, extension, first, second,
                    get(first, "optic"), get(second, "optic"), SystemClock.elapsedRealtime()));
            return true;
        } catch (Exception | LinkageError failure) {
            return false;
        }
    }

    public static boolean allowInventory(Bitmap frame, Object thread) {
        return beginInventory(frame, thread);
    }

    public static void runInventory(Object thread) {
        try {
            for (String name : new String[]{"muzzle1Rect", "muzzle2Rect", "grip1Rect", "grip2Rect", "stock1Rect", "stock2Rect"}) {
                if (get(thread, name) == null) {
                    return;
                }
            }
            Object extension = get(thread, "this$0");
            Method detect = thread.getClass().getMethod("detectAccessories", Bitmap.class);
            detect.setAccessible(true);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(32L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (get(extension, "listener") == null) {
                    break;
                }
                // Frames are only forwarded while the inventory X is visible.
                if (scopeState(extension) != OPEN) {
                    continue;
                }
                Bitmap bitmap = null;
                try {
                    Object capture = get(extension, "screenCapture");
                    Method snapshot = capture.getClass().getMethod("capture");
                    snapshot.setAccessible(true);
                    bitmap = (Bitmap) snapshot.invoke(capture);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        detect.invoke(thread, bitmap);
                    }
                } catch (Exception | LinkageError failure) {
                    scans.remove();
                } finally {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {
            // Reflection failures end the loop quietly.
        } finally {
            scans.remove();
            releaseMatchers(thread);
        }
    }

    private static void releaseMatchers(Object thread) {
        for (String name : new String[]{"muzzleMatcher", "gripMatcher", "stockMatcher"}) {
            try {
                Object matcher = get(thread, name);
                matcher.getClass().getMethod("release").invoke(matcher);
            } catch (Exception ignored) {
                // Each matcher is released independently; failures are ignored.
            }
        }
    }

    public static void commitAccessories(Object thread, int[] results) {
        Scan scan = scans.get();
        scans.remove();
        if (scan == null || scan.thread != thread || results == null || results.length != 6) {
            return;
        }
        try {
            if (editing || !scan.current()
                    || SystemClock.elapsedRealtime() - scan.started > 1500L) {
                return;
            }
            synchronized (scan.extension) {
                if (!scan.current()) {
                    return;
                }
                applySlot(scan.first, new int[] {results[0], results[2], results[4]});
                applySlot(scan.second, new int[] {results[1], results[3], results[5]});

                Object selected = get(scan.extension, "currentSlotState");
                if (selected != scan.first && selected != scan.second) {
                    return;
                }
                if (!scan.current()) {
                    return;
                }
                Object listener = get(scan.extension, "listener");
                if (listener == null || !field(scan.extension.getClass(), "running").getBoolean(scan.extension)) {
                    return;
                }
                Object muzzle = get(selected, "scopeType");
                Object grip = get(selected, "stanceType");
                Object stock = get(selected, "accessoryType");
                Method apply = listener.getClass().getMethod(
                        "onStateChanged", muzzle.getClass(), grip.getClass(), stock.getClass());
                apply.setAccessible(true);
                apply.invoke(listener, muzzle, grip, stock);
            }
        } catch (Exception | LinkageError ignored) {
            // Failures are ignored.
        }
    }

    private static void applySlot(Object slot, int[] values) throws Exception {
        String[] names = {"scopeType", "stanceType", "accessoryType"};
        Object[] previous = new Object[names.length];
        Object[] next = new Object[names.length];
        boolean changed = false;
        for (int index = 0; index < names.length; index++) {
            previous[index] = get(slot, names[index]);
            next[index] = previous[index];
            Object[] constants = previous[index].getClass().getEnumConstants();
            if (values[index] >= 0 && values[index] < constants.length) {
                next[index] = constants[values[index]];
                changed |= next[index] != previous[index];
            }
        }
        if (!changed) {
            sanitize(slot);
            return;
        }
        Method sanitize = sanitizer(slot);
        for (int index = 0; index < names.length; index++) {
            field(slot.getClass(), names[index]).set(slot, next[index]);
        }
        try {
            sanitize.invoke(null, slot);
        } catch (Exception reason) {
            for (int index = 0; index < names.length; index++) {
                field(slot.getClass(), names[index]).set(slot, previous[index]);
            }
            throw reason;
        }
    }

    private static void sanitize(Object slot) throws Exception {
        sanitizer(slot).invoke(null, slot);
    }

    private static Method sanitizer(Object slot) throws Exception {
        return Class.forName("com.belnevio.scope.LoadoutRules")
                .getMethod("sanitize", slot.getClass());
    }

    public static boolean isCalibrating() {
        return editing;
    }

    public static void bindMapEditor(Object owner) {
        if (owner == null) {
            return;
        }
        if (editor != null && editor.owner == owner) {
            refreshMapEditor(owner);
            return;
        }
        if (editingOwner != null) {
            closeMapEditor(editingOwner);
        }
        editingOwner = owner;
        editing = true;
        scans.remove();
        try {
            editor = new MapEditorSession(owner);
            editor.show();
        } catch (Exception | LinkageError failure) {
            MapEditorSession failed = editor;
            if (failed != null) {
                failed.close();
            }
            editor = null;
            try {
                Toast.makeText((Context) get(owner, "context"),
                        "X ayarı bu harita paneline bağlanamadı.", Toast.LENGTH_LONG).show();
            } catch (Exception toastFailure) {
                // The toast is best-effort.
            }
        }
    }

    public static void openCalibration(final View source) {
        if (source == null) {
            return;
        }
        initialize(source.getContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MapEditorSession current = editor;
                if (current != null) {
                    current.select();
                }
            }
        });
    }

    public static boolean moveSelected(Object owner, int dy, int dx) {
        MapEditorSession current = editor;
        if (current == null || current.owner != owner || !current.selected) {
            return false;
        }
        current.move(dx, dy);
        return true;
    }

    public static void nativeSelection(Object owner, Object selected) {
        MapEditorSession current = editor;
        if (current != null && current.owner == owner) {
            current.deselect();
        }
    }

    public static void prepareMapExport(Object owner) {
        MapEditorSession current = editor;
        if (current != null && current.owner == owner) {
            current.deselect();
        }
    }

    public static void saveMapEditor(Object owner) {
        MapEditorSession current = editor;
        if (current == null || current.owner != owner) {
            return;
        }
        current.deselect();
        saveRect(current.root.getContext(), current.rect, current.fw, current.fh);
    }

    public static void resetMapEditor(Object owner) {
        MapEditorSession current = editor;
        if (current == null || current.owner != owner) {
            return;
        }
        current.deselect();
        current.rect = activeDefaultRect(current.fw, current.fh);
        current.attachMarker();
    }

    public static void refreshMapEditor(Object owner) {
        MapEditorSession current = editor;
        if (current != null && current.owner == owner) {
            current.attachMarker();
        }
    }

    public static void closeMapEditor(Object owner) {
        if (editingOwner != owner) {
            return;
        }
        MapEditorSession current = editor;
        editor = null;
        if (current != null) {
            current.close();
        }
        editingOwner = null;
        editing = false;
        scans.remove();
    }

    private static Rect activeDefaultRect(int frameWidth, int frameHeight) {
        if (!isFlash() || frameWidth < 16 || frameHeight < 16) {
            return defaultRect(frameWidth, frameHeight);
        }
        int side = Math.min(Math.min(Math.min(512, Math.max(16, (frameHeight * 72 + 924) / 1848)),
                frameWidth), frameHeight);
        int half = side >> 1;
        int centerX = Math.max(Math.min(frameWidth - (frameHeight * 54 + 924) / 1848 - half, frameWidth - side), 0);
        int centerY = Math.max(Math.min((frameHeight * 50 + 924) / 1848 - half, frameHeight - side), 0);
        return new Rect(centerX, centerY, centerX + side, centerY + side);
    }

    private static String activePrefs() {
        return isFlash() ? "gasp2_inventory_x_flash_v1" : PREFS;
    }

    private static boolean isFlash() {
        MainService service = MainService.getInstance();
        return service != null && "com.tencent.igfit".equals(service.getTargetPackage());
    }

    private static final class Scan {
        final Object thread;
        final Object extension;
        final Object first;
        final Object second;
        final Object firstWeapon;
        final Object secondWeapon;
        final long started;

        Scan(Object thread, Object extension, Object first, Object second,
                Object firstWeapon, Object secondWeapon, long started) {
            this.thread = thread;
            this.extension = extension;
            this.first = first;
            this.second = second;
            this.firstWeapon = firstWeapon;
            this.secondWeapon = secondWeapon;
            this.started = started;
        }

        boolean current() throws Exception {
            return get(extension, "slot1State") == first
                    && get(extension, "slot2State") == second
                    && get(first, "optic") == firstWeapon
                    && get(second, "optic") == secondWeapon;
        }
    }

    private static final class MapEditorSession {
        final Object owner;
        final ViewGroup root;
        final Object panel;
        final Object slider;
        final TextView sizeLabel;
        final XMarker marker;
        final Class<?> sliderListenerType;
        final Method setSliderListener;
        final View.OnAttachStateChangeListener attachListener;
        final View.OnLayoutChangeListener layoutListener;
        final int fw;
        final int fh;
        Rect rect;
        boolean selected;
        boolean borrowed;
        boolean closed;
        float scopeMinimum;
        float scopeMaximum;
        float scopeValue;
        Object scopeListener;
        CharSequence scopeLabel;
        Object xListener;

        MapEditorSession(Object owner) throws Exception {
            this.owner = owner;
            root = (ViewGroup) get(owner, "root");
            panel = get(owner, "panel");
            if (root == null || !(panel instanceof View)) {
                throw new IllegalStateException("Map views unavailable");
            }
            initialize(root.getContext());
            slider = get(panel, "sizeSlider");
            if (!(slider instanceof View)) {
                throw new IllegalStateException("Scope size control unavailable");
            }
            int[] size = captureSize();
            fw = size[0];
            fh = size[1];
            rect = configuredRect(fw, fh);
            sliderListenerType = Class.forName("com.pelnotro.jysdk.uicomponent.FilledSliderWithButtons$OnValueChangeListener");
            setSliderListener = slider.getClass().getMethod("setOnValueChangeListener", sliderListenerType);
            int labelId = root.getResources().getIdentifier(
                    "textView23", "id", root.getContext().getPackageName());
            View resolved = labelId == 0 ? null : ((View) panel).findViewById(labelId);
            sizeLabel = resolved instanceof TextView ? (TextView) resolved : null;
            marker = new XMarker(root.getContext());
            attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    attachMarker();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    closeMapEditor(owner);
                }
            };
            layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateMarker();
                }
            };
        }

        void show() {
            root.addOnAttachStateChangeListener(attachListener);
            root.addOnLayoutChangeListener(layoutListener);
            attachMarker();
        }

        void attachMarker() {
            if (closed) {
                return;
            }
            if (marker.getParent() != root) {
                ViewParent old = marker.getParent();
                if (old instanceof ViewGroup) {
                    ((ViewGroup) old).removeView(marker);
                }
                root.addView(marker, new ViewGroup.LayoutParams(1, 1));
            }
            marker.bringToFront();
            updateMarker();
        }

        void updateMarker() {
            if (closed || rect == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
                return;
            }
            int width = Math.max(1, Math.round(rect.width() * (float) root.getWidth() / fw));
            int height = Math.max(1, Math.round(rect.height() * (float) root.getHeight() / fh));
            ViewGroup.LayoutParams params = marker.getLayoutParams();
            if (params == null || params.width != width || params.height != height) {
                if (params == null) {
                    params = new ViewGroup.LayoutParams(width, height);
                } else {
                    params.width = width;
                    params.height = height;
                }
                marker.setLayoutParams(params);
            }
            marker.setX(rect.left * (float) root.getWidth() / fw);
            marker.setY(rect.top * (float) root.getHeight() / fh);
            marker.invalidate();
        }

        Object readSlider(String name) throws Exception {
            return slider.getClass().getMethod(name).invoke(slider);
        }

        void writeSlider(String name, float value) throws Exception {
            slider.getClass().getMethod(name, float.class).invoke(slider, value);
        }

        void select() {
            if (closed || selected) {
                return;
            }
            try {
                owner.getClass().getMethod("select",
                        Class.forName("com.pelnotro.jyandroid.ForegroundService.UI.LayoutEditor$ComponentView"))
                        .invoke(owner, new Object[] {null});
                scopeMinimum = ((Number) readSlider("getMinimumValue")).floatValue();
                scopeMaximum = ((Number) readSlider("getMaximumValue")).floatValue();
                scopeValue = ((Number) readSlider("getValue")).floatValue();
                scopeListener = readSlider("getOnValueChangeListener");
                if (sizeLabel != null) {
                    scopeLabel = sizeLabel.getText();
                }
                InvocationHandler handler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getDeclaringClass() == Object.class) {
                            if ("hashCode".equals(method.getName())) {
                                return System.identityHashCode(proxy);
                            }
                            if ("equals".equals(method.getName())) {
                                return proxy == args[0];
                            }
                            return "GASP2 X size control";
                        }
                        if ("onValueChange".equals(method.getName())
                                && args != null && args.length == 2
                                && args[1] instanceof Number) {
                            if (selected && !closed) {
                                resize(((Number) args[1]).floatValue());
                            }
                            return Float.valueOf(rect.width());
                        }
                        return null;
                    }
                };
                xListener = Proxy.newProxyInstance(
                        sliderListenerType.getClassLoader(), new Class<?>[] {sliderListenerType}, handler);
                borrowed = true;
                setSliderListener.invoke(slider, new Object[] {null});
                writeSlider("setMaximumValue", Math.max(scopeMaximum, Math.min(512, Math.min(fw, fh))));
                writeSlider("setMinimumValue", 16f);
                writeSlider("setMaximumValue", Math.min(512, Math.min(fw, fh)));
                writeSlider("setValue", rect.width());
                selected = true;
                setSliderListener.invoke(slider, xListener);
                if (sizeLabel != null) {
                    sizeLabel.setText("Çarpı Boyutu");
                }
                marker.invalidate();
            } catch (Exception | LinkageError failure) {
                deselect();
                Toast.makeText(root.getContext(),
                        "Çarpı boyut kontrolü kullanılamıyor.", Toast.LENGTH_SHORT).show();
            }
        }

        void deselect() {
            selected = false;
            if (borrowed) {
                try {
                    Object listener = readSlider("getOnValueChangeListener");
                    if (listener == xListener || listener == null) {
                        setSliderListener.invoke(slider, new Object[] {null});
                        writeSlider("setMaximumValue", Math.max(
                                ((Number) readSlider("getMaximumValue")).floatValue(), scopeMaximum));
                        writeSlider("setMinimumValue", scopeMinimum);
                        writeSlider("setMaximumValue", scopeMaximum);
                        writeSlider("setValue", scopeValue);
                        setSliderListener.invoke(slider, scopeListener);
                    }
                } catch (Exception | LinkageError ignored) {
                    // Restoring the slider is best-effort.
                }
                if (sizeLabel != null && scopeLabel != null) {
                    sizeLabel.setText(scopeLabel);
                }
                borrowed = false;
            }
            marker.invalidate();
        }

        void resize(float requested) {
            if (Float.isNaN(requested) || Float.isInfinite(requested)) {
                return;
            }
            int side = Math.max(16, Math.min(512, Math.min(Math.min(fw, fh), Math.round(requested))));
            int left = Math.round(rect.exactCenterX() - side / 2f);
            int top = Math.round(rect.exactCenterY() - side / 2f);
            left = Math.max(0, Math.min(fw - side, left));
            top = Math.max(0, Math.min(fh - side, top));
            rect = new Rect(left, top, left + side, top + side);
            updateMarker();
        }

        void move(int dx, int dy) {
            int left = Math.max(0, Math.min(fw - rect.width(), rect.left + dx));
            int top = Math.max(0, Math.min(fh - rect.height(), rect.top + dy));
            rect = new Rect(left, top, left + rect.width(), top + rect.height());
            updateMarker();
        }

        void close() {
            if (closed) {
                return;
            }
            deselect();
            closed = true;
            root.removeOnAttachStateChangeListener(attachListener);
            root.removeOnLayoutChangeListener(layoutListener);
            ViewParent parent = marker.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(marker);
            }
        }

        final class XMarker extends View {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float startX;
            float startY;
            Rect start;

            XMarker(Context context) {
                super(context);
                setClickable(true);
                setContentDescription("Çanta kapatma çarpı işareti");
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                paint.setColor(selected ? Color.WHITE : 0xffffd43b);
                float thickness = Math.max(2f, Math.min(getWidth(), getHeight()) * 0.075f);
                float arm = Math.min(getWidth(), getHeight()) * 0.30f;
                float centerX = getWidth() / 2f;
                float centerY = getHeight() / 2f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(thickness);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, paint);
                canvas.drawLine(centerX + arm, centerY - arm, centerX - arm, centerY + arm, paint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (closed) {
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        select();
                        startX = event.getRawX();
                        startY = event.getRawY();
                        start = new Rect(rect);
                        root.requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (start != null && selected
                                && root.getWidth() > 0 && root.getHeight() > 0) {
                            int dx = Math.round((event.getRawX() - startX)
                                    * fw / root.getWidth());
                            int dy = Math.round((event.getRawY() - startY)
                                    * fh / root.getHeight());
                            rect = new Rect(start);
                            move(dx, dy);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        start = null;
                        root.requestDisallowInterceptTouchEvent(false);
                        performClick();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        start = null;
                        root.requestDisallowInterceptTouchEvent(false);
                        return true;
                    default:
                        return true;
                }
            }

            @Override
            public boolean performClick() {
                super.performClick();
                select();
                return true;
            }
        }
    }
}
