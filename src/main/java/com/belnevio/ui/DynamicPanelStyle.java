/*
 * Restyles and refits a native settings panel whose root hosts a body LinearLayout of native
 * controls, tuning the panel's window geometry along the way. attach resolves every required
 * control by resource name before changing anything. It then regroups them into new header, tools,
 * scrolling content and footer containers tagged with string tags, so later passes find them again
 * by tag. Size comes from a persisted scale: configureWindow and resizeWindow turn it into a
 * window frame and drag limits through Viewport, and renderExisting re-derives every dimension
 * from that frame. A per-root PanelState listens for layout changes and posts one Refit at a time,
 * with a resizing flag to block re-entry. Native fields and methods with short names are reached
 * only by reflection, and a missing member is logged or skipped rather than thrown.
 */
package com.belnevio.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Restyles the native dynamic-settings panel and keeps it fitted to the screen.
 *
 * Native controls are moved and resized, never replaced.
 */
public final class DynamicPanelStyle {
    /**
     * Tags on the containers built here, so later passes can find them with findViewWithTag
     * without keeping references; a view tagged CONTENT also marks a hierarchy as already
     * restyled.
     */
    private static final String CONTENT = "gasp2_pro_dynamic_content";
    private static final String HEADER = "gasp2_pro_dynamic_header";
    private static final String HEADER_TEXT = "gasp2_pro_dynamic_header_text";
    private static final String TITLE_ROW = "gasp2_pro_dynamic_title_row";
    private static final String TOOLS = "gasp2_pro_dynamic_tools";
    private static final String FOOTER = "gasp2_pro_dynamic_footer";
    private static final String SMALLER = "gasp2_pro_dynamic_smaller";
    private static final String LARGER = "gasp2_pro_dynamic_larger";
    /**
     * These three tags are not assigned by attach. The first two are looked up on views already in
     * the body, and FACTORY_LABEL is set on factory TextViews once they have a watcher attached.
     */
    private static final String FACTORY_BAR = "gasp_pro_factory_toolbar";
    private static final String FACTORY_STATUS = "gasp_pro_factory_status";
    private static final String FACTORY_LABEL = "gasp2_pro_compact_factory_label";

    /**
     * SharedPreferences file and key for the chosen panel scale. Only resizeWindow writes it, and
     * only when persist is true.
     */
    private static final String PREFS = "gasp2_dynamic_panel_ui";
    private static final String SIZE_PREF = "panel_scale_v1";
    private static final String LOG = "GASP2ProPanel";

    /**
     * ARGB colors shared by backgrounds, strokes, text colors and progress tints throughout the
     * panel.
     */
    private static final int PANEL = 0xFF202628;
    private static final int SURFACE = 0xFF2C3437;
    private static final int GRID = 0xFF41494C;
    private static final int YELLOW = 0xFFFFD200;
    private static final int WHITE = 0xFFF4F6F6;

    /**
     * Holds one PanelState per root. Weak keys let an entry go once its root is no longer
     * referenced, and the plain WeakHashMap has no locking.
     */
    private static final Map<View, PanelState> STATES = new WeakHashMap<View, PanelState>();
    /**
     * Resource entry names resolved at runtime against the context package. attach needs every one
     * of them and gives up before changing anything if one is missing; renderExisting returns
     * quietly instead.
     */
    private static final String[] IDS = {
            "textView17", "weaponTextView", "textView15", "timeTextView",
            "clearButton", "closeButton", "copyButton", "pasteButton",
            "progressBar", "progressBarUnder", "lineGraphViewHolder",
            "lineGraphView", "horizontalRangeSlider", "verticalRangeSlider",
            "frameLayout", "upButton", "rightButton", "downButton",
            "leftButton", "insertButton", "deleteButton", "refreshButton",
            "saveButton"
    };

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private DynamicPanelStyle() {}

    /** Returns the largest profile Y value, rounded up to hundreds, between 300 and 4800. */
    public static float sensitivityRangeMaximum(View window) {
        // The range starts at 300, so a graph with no usable points still reports 300.
        double range = 300.0;
        try {
            // Reads the public field points by reflection. Any failure, such as the field being
            // absent, is logged and the running maximum is kept.
            Object points = window.getClass().getField("points").get(window);
            if (points instanceof List) {
                for (Object value : (List<?>) points) {
                    if (!(value instanceof List)) continue;
                    List<?> point = (List<?>) value;
                    // Only two-element lists whose second element is a Number count; each such
                    // element is taken as a point's Y value.
                    if (point.size() != 2 || !(point.get(1) instanceof Number)) continue;
                    double y = ((Number) point.get(1)).doubleValue();
                    if (!Double.isNaN(y) && !Double.isInfinite(y)) {
                        range = Math.max(range, y);
                    }
                }
            }
        } catch (Exception e) {
            // Fall back to the default range.
            Log.w(LOG, "Using the x3 default graph range", e);
        }
        // Rounds up to a whole hundred and then caps. A largest Y of 1234 gives ceil(12.34) × 100
        // = 1300, and a largest Y of 9000 gives 9000, capped to 4800.
        return (float) Math.min(4800.0, Math.ceil(range / 100.0) * 100.0);
    }

    /** Applies the persisted panel size to the window parameters. */
    public static void configureWindow(View root, WindowManager.LayoutParams params) {
        // fit and limits run before any field is written, so if either throws, params is left
        // exactly as it was.
        try {
            Viewport viewport = viewport(root);
            // frame is x, y, width and height for the saved scale, in the viewport's coordinate
            // space.
            int[] frame = viewport.fit(savedScale(root));
            // Top-left gravity makes params.x and params.y absolute offsets, matching how fit and
            // the drag limits are expressed.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = frame[0];
            params.y = frame[1];
            params.width = frame[2];
            params.height = frame[3];

            // limits holds the minimum x, minimum y, maximum x and maximum y for the window
            // origin; resizeWindow clamps with them in that order. Each value is copied into
            // native fields minX, minY, maxX and maxY.
            int[] limits = viewport.limits(frame[2], frame[3]);
            setNativeInt(root, "minX", limits[0]);
            setNativeInt(root, "minY", limits[1]);
            setNativeInt(root, "maxX", limits[2]);
            setNativeInt(root, "maxY", limits[3]);
        } catch (RuntimeException e) {
            Log.w(LOG, "Window geometry unchanged", e);
        }
    }

    /**
     * Entry point that restyles a root's body, or only refits it if it was restyled before. Every
     * failure is caught and logged, so a panel that cannot be restyled keeps its native layout.
     */
    public static void attach(View root) {
        try {
            // The only shape handled is a ViewGroup root whose first child is a LinearLayout; any
            // other shape returns without changes.
            if (!(root instanceof ViewGroup) || ((ViewGroup) root).getChildCount() == 0
                    || !(((ViewGroup) root).getChildAt(0) instanceof LinearLayout)) return;

            LinearLayout body = (LinearLayout) ((ViewGroup) root).getChildAt(0);
            // Uses the root's explicit positive layout size when it has one, otherwise the fitted
            // frame. The unit derived from it multiplies every dp-like number passed to px.
            int[] bounds = panelBounds(root);
            float size = PanelGeometry.unit(bounds[2], bounds[3]);
            // An existing CONTENT tag means the hierarchy was built earlier. Rebuilding would
            // detach views that are already regrouped, so only factory styling, refitting and
            // observation run.
            if (body.findViewWithTag(CONTENT) != null) {
                styleFactory(body, size);
                renderExisting(root, bounds);
                observe(root);
                return;
            }

            Map<String, View> nodes = new LinkedHashMap<String, View>();
            // All controls are collected before the first mutation, so one missing id throws into
            // the outer catch while the hierarchy is still untouched.
            for (String id : IDS) {
                int resource = root.getResources().getIdentifier(
                        id, "id", root.getContext().getPackageName());
                View view = resource == 0 ? null : root.findViewById(resource);
                if (view == null) throw new IllegalStateException("Missing native control " + id);
                nodes.put(id, view);
            }
            // PanelScroll and CurveBackdrop need the graph as a ViewGroup; any other type leaves
            // the panel unchanged.
            if (!(nodes.get("lineGraphView") instanceof ViewGroup)) return;

            // The factory views are captured before removeAllViews detaches the body's children,
            // so they can be re-added below.
            View factoryBar = newestFactoryView(body, FACTORY_BAR);
            View factoryStatus = newestFactoryView(body, FACTORY_STATUS);
            Context context = root.getContext();
            LinearLayout toolbar = row(context);
            toolbar.setTag(HEADER);
            LinearLayout titleColumn = column(context);
            titleColumn.setTag(HEADER_TEXT);
            LinearLayout titleRow = row(context);
            titleRow.setTag(TITLE_ROW);
            LinearLayout toolsRow = row(context);
            toolsRow.setTag(TOOLS);
            LinearLayout footer = row(context);
            footer.setTag(FOOTER);
            LinearLayout contentColumn = column(context);
            // The scroll keeps references to the graph and both sliders so it can leave their
            // gestures alone; see PanelScroll.onInterceptTouchEvent.
            ScrollView contentScroll = new PanelScroll(context,
                    (ViewGroup) nodes.get("lineGraphView"),
                    nodes.get("horizontalRangeSlider"),
                    nodes.get("verticalRangeSlider"));
            contentScroll.setTag(CONTENT);
            // With fillViewport off, the column keeps its wrapped height and scrolling starts only
            // when that height exceeds the space the body leaves for it.
            contentScroll.setFillViewport(false);
            contentScroll.setVerticalScrollBarEnabled(true);
            contentScroll.setScrollbarFadingEnabled(true);
            contentScroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            contentScroll.addView(contentColumn,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            // Detaches every direct child of the body. The native controls come back through move,
            // which also takes a view out of any deeper parent it still has.
            body.removeAllViews();
            body.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams bodyParams = body.getLayoutParams();
            // Zeroed margins leave the body's padding as its only inset inside the root.
            if (bodyParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) bodyParams;
                margins.setMargins(0, 0, 0, 0);
                margins.setMarginStart(0);
                margins.setMarginEnd(0);
                body.setLayoutParams(margins);
            }
            // Example: with a unit of 2, pad = px(2, 3) = 6 pixels on every side.
            int pad = px(size, 3);
            body.setPadding(pad, pad, pad, pad);
            root.setBackground(rounded(PANEL, GRID, size));
            body.setBackgroundColor(PANEL);

            // The title label and weapon text share the 12-unit title row. The label wraps its
            // text, and the weapon text fills the rest through weight 1.
            text(nodes.get("textView17"), "Dinamik ayarlar ·", YELLOW, 8, true, size);
            text(nodes.get("weaponTextView"), null, WHITE, 8, true, size);
            // -2 and -1 are the WRAP_CONTENT and MATCH_PARENT constants of ViewGroup.LayoutParams.
            move(titleRow, nodes.get("textView17"), new LinearLayout.LayoutParams(-2, -1));
            move(titleRow, nodes.get("weaponTextView"),
                    new LinearLayout.LayoutParams(0, -1, 1));
            titleColumn.addView(titleRow,
                    new LinearLayout.LayoutParams(-1, px(size, 12)));
            toolbar.addView(titleColumn, new LinearLayout.LayoutParams(0, -1, 1));
            // Direction -1 steps the saved scale down and +1 steps it up, through ResizeClick.
            addResizeButton(toolbar, root, "−", SMALLER, -1, size);
            addResizeButton(toolbar, root, "+", LARGER, 1, size);
            View close = nodes.get("closeButton");
            button(close, "×", false, size);
            textSize((TextView) close, size, 14);
            close.setContentDescription("Dinamik ayarları kapat");
            // The native close button keeps its listener and is only moved into the toolbar, at a
            // fixed 22-unit width.
            move(toolbar, close, new LinearLayout.LayoutParams(px(size, 22), -1));
            toolbar.setBackgroundColor(0xFF30383B);
            body.addView(toolbar, new LinearLayout.LayoutParams(-1, px(size, 22)));

            addButton(toolsRow, nodes.get("clearButton"), "Temizle", false, size);
            addButton(toolsRow, nodes.get("copyButton"), "Kopyala", false, size);
            addButton(toolsRow, nodes.get("pasteButton"), "Yapıştır", false, size);
            body.addView(toolsRow, new LinearLayout.LayoutParams(-1, px(size, 20)));

            // The progress bar becomes a 2-unit strip between the tools row and the content.
            ProgressBar progress = (ProgressBar) nodes.get("progressBar");
            progress.setProgressTintList(ColorStateList.valueOf(YELLOW));
            move(body, progress, new LinearLayout.LayoutParams(-1, px(size, 2)));
            // A zero height with weight 1 gives the scroll whatever vertical space the fixed rows
            // leave.
            body.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));
            body.addView(footer, new LinearLayout.LayoutParams(-1, px(size, 46)));

            // fixedVertical adds both paddings to the header, tools, progress strip and footer
            // heights. With a unit of 2 that is 12 + 44 + 40 + 4 + 92 = 192 pixels.
            int horizontalChrome = pad * 2;
            int fixedVertical = horizontalChrome + px(size, 22) + px(size, 20)
                    + px(size, 2) + px(size, 46);
            int balancedChart = px(size, 88);
            // The graph takes the remaining height minus a 16-unit slider strip, but never less
            // than 88 units. With a unit of 2 and a 600-pixel panel: 600 − 192 − 32 = 376, which
            // beats 176, so the graph is 376 pixels high.
            int graphSize = Math.max(balancedChart, bounds[3] - fixedVertical - px(size, 16));
            View holder = nodes.get("lineGraphViewHolder");
            View graph = nodes.get("lineGraphView");
            resizeHeight(graph, graphSize);
            resizeHeight(nodes.get("progressBarUnder"), graphSize);
            View verticalFrame = nodes.get("frameLayout");
            // The vertical slider's frame is 16 units wide and graphSize high.
            ViewGroup.LayoutParams frame = verticalFrame.getLayoutParams();
            frame.width = px(size, 16);
            frame.height = graphSize;
            verticalFrame.setLayoutParams(frame);
            View verticalSlider = nodes.get("verticalRangeSlider");
            // The vertical slider gets the frame's dimensions swapped: graphSize as its width and
            // 16 units as its height.
            ViewGroup.LayoutParams verticalParams = verticalSlider.getLayoutParams();
            verticalParams.width = graphSize;
            verticalParams.height = px(size, 16);
            verticalSlider.setLayoutParams(verticalParams);
            resizeHeight(nodes.get("horizontalRangeSlider"), px(size, 16));
            compactSlider(nodes.get("horizontalRangeSlider"), px(size, 16), size);
            compactSlider(nodes.get("verticalRangeSlider"), px(size, 16), size);
            holder.setBackgroundColor(0xFF242728);
            // The backdrop draws the grid, curve and markers under the graph's own point views.
            graph.setBackground(new CurveBackdrop((ViewGroup) graph));
            ProgressBar underlay = (ProgressBar) nodes.get("progressBarUnder");
            // The underlay bar behind the graph gets a translucent tint and a transparent track.
            underlay.setProgressTintList(ColorStateList.valueOf(0x44FFD200));
            underlay.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            // The holder is sized for the graph plus the 16-unit horizontal slider below it.
            move(contentColumn, holder, new LinearLayout.LayoutParams(-1, graphSize + px(size, 16)));

            // The arrow pad is a three-row column. Blank spacers of equal weight put the buttons
            // in a cross: up and down in the middle column, left and right at the edges of the
            // middle row.
            LinearLayout arrows = column(context);
            LinearLayout upRow = row(context);
            LinearLayout middleRow = row(context);
            LinearLayout downRow = row(context);
            addArrowSpace(upRow, context);
            addButton(upRow, nodes.get("upButton"), "↑", false, size);
            addArrowSpace(upRow, context);
            addButton(middleRow, nodes.get("leftButton"), "←", false, size);
            addArrowSpace(middleRow, context);
            addButton(middleRow, nodes.get("rightButton"), "→", false, size);
            addArrowSpace(downRow, context);
            addButton(downRow, nodes.get("downButton"), "↓", false, size);
            addArrowSpace(downRow, context);
            arrows.addView(upRow, new LinearLayout.LayoutParams(-1, 0, 1));
            arrows.addView(middleRow, new LinearLayout.LayoutParams(-1, 0, 1));
            arrows.addView(downRow, new LinearLayout.LayoutParams(-1, 0, 1));
            // The footer's column weights .28, .24 and .48 add up to 1, so the three boxes split
            // the footer width exactly.
            footer.addView(arrows, new LinearLayout.LayoutParams(0, -1, .28f));

            LinearLayout timeBox = column(context);
            timeBox.setGravity(Gravity.CENTER);
            text(nodes.get("textView15"), "Süre", WHITE, 8, false, size);
            text(nodes.get("timeTextView"), null, WHITE, 10, true, size);
            ((TextView) nodes.get("textView15")).setGravity(Gravity.CENTER);
            ((TextView) nodes.get("timeTextView")).setGravity(Gravity.CENTER);
            move(timeBox, nodes.get("textView15"), new LinearLayout.LayoutParams(-1, px(size, 15)));
            move(timeBox, nodes.get("timeTextView"), new LinearLayout.LayoutParams(-1, px(size, 22)));
            footer.addView(timeBox, new LinearLayout.LayoutParams(0, -1, .24f));

            LinearLayout actionBox = column(context);
            LinearLayout actions1 = row(context);
            LinearLayout actions2 = row(context);
            addButton(actions1, nodes.get("insertButton"), "+ Ekle", true, size);
            addButton(actions1, nodes.get("deleteButton"), "− Sil", false, size);
            nodes.get("deleteButton").setBackground(rounded(0xFF9B3F4E, 0xFFB5505D, size));
            addButton(actions2, nodes.get("refreshButton"), "Yenile", false, size);
            addButton(actions2, nodes.get("saveButton"), "✓ Uygula", true, size);
            actionBox.addView(actions1, new LinearLayout.LayoutParams(-1, 0, 1));
            actionBox.addView(actions2, new LinearLayout.LayoutParams(-1, 0, 1));
            footer.addView(actionBox, new LinearLayout.LayoutParams(0, -1, .48f));

            // The factory views are parked at 1 pixel high so styleFactory, which needs them
            // inside the body, can find them and move them into the header and tools rows.
            if (factoryBar != null)
                move(body, factoryBar, new LinearLayout.LayoutParams(-1, 1));
            if (factoryStatus != null)
                move(body, factoryStatus, new LinearLayout.LayoutParams(-1, 1));
            styleFactory(body, size);

            // Checks that each id still resolves to the very view collected earlier. This runs
            // after the rebuild, so a mismatch is only logged through the outer catch and the
            // changes stay.
            for (Map.Entry<String, View> entry : nodes.entrySet()) {
                if (root.findViewById(entry.getValue().getId()) != entry.getValue()) {
                    throw new IllegalStateException(
                            "Native control identity changed: " + entry.getKey());
                }
            }
            // observe posts a Refit that sizes the window from the saved scale; the size buttons
            // are enabled or dimmed at once for the current viewport.
            root.requestLayout();
            root.invalidate();
            observe(root);
            updateSizeButtons(root, viewport(root));
        } catch (Exception e) {
            Log.e(LOG, "Panel presentation could not be applied", e);
        }
    }

    /**
     * Decides before each gesture whether dragging may start, and passes the answer to the root's
     * setDraggable.
     */
    public static void beforeTouch(View root, MotionEvent event) {
        // Only ACTION_DOWN decides; later events of the same gesture keep the setting chosen at
        // the start.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        View header = root.findViewWithTag(HEADER);
        if (header == null) return;

        Rect hitRect = new Rect();
        // Raw event coordinates are screen-absolute, so they are compared with screen rectangles
        // from screenVisibleRect.
        boolean canDragFromHeader = screenVisibleRect(header, hitRect)
                && hitRect.contains((int) event.getRawX(), (int) event.getRawY());

        // The close and size controls are inside the draggable header but are
        // independent views. Touches there must not move the whole panel.
        int closeId = root.getResources().getIdentifier(
                "closeButton", "id", root.getContext().getPackageName());
        View close = closeId == 0 ? null : root.findViewById(closeId);
        if (close != null && screenVisibleRect(close, hitRect)
                && hitRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            canDragFromHeader = false;
        }
        // A touch on either size button also blocks dragging, the same way the close button does.
        for (String tag : new String[]{SMALLER, LARGER}) {
            View button = root.findViewWithTag(tag);
            if (button == null || !screenVisibleRect(button, hitRect)
                    || !hitRect.contains((int) event.getRawX(), (int) event.getRawY())) continue;
            canDragFromHeader = false;
        }
        try {
            // Reflective call; if the root has no setDraggable(boolean), the failure is logged and
            // the drag setting stays as it was.
            root.getClass().getMethod("setDraggable", boolean.class)
                    .invoke(root, canDragFromHeader);
        } catch (Exception e) {
            Log.w(LOG, "Native drag setting unchanged", e);
        }
    }

    /**
     * Builds a new header button that steps the persisted scale by direction when clicked, at a
     * fixed 26-unit width.
     */
    private static void addResizeButton(LinearLayout row, View root, String label,
                                        String tag, int direction, float size) {
        Button button = new Button(root.getContext());
        button.setTag(tag);
        button(button, label, false, size);
        textSize(button, size, 14);
        button.setContentDescription(direction < 0 ? "Paneli küçült" : "Paneli büyüt");
        button.setOnClickListener(new ResizeClick(root, direction));
        row.addView(button, new LinearLayout.LayoutParams(px(size, 26), -1));
    }

    /**
     * Reads the stored scale (1 when nothing is stored) and passes it through PanelGeometry.scale.
     * A RuntimeException on the way yields 1.
     */
    private static float savedScale(View root) {
        try {
            return PanelGeometry.scale(root.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getFloat(SIZE_PREF, 1f));
        } catch (RuntimeException ignored) {
            return 1f;
        }
    }

    /**
     * Applies a scale to the attached window, keeping its origin inside the new drag limits, then
     * refits the hierarchy to the new frame.
     */
    private static void resizeWindow(View root, float requestedScale, boolean persist) {
        PanelState state = state(root);
        // Returns if a resize is already running, which stops layout callbacks caused by this
        // resize from re-entering it. A detached root has no window to change.
        if (state.resizing || !root.isAttachedToWindow()) return;
        ViewGroup.LayoutParams raw = root.getLayoutParams();
        if (!(raw instanceof WindowManager.LayoutParams)) return;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) raw;
        Viewport viewport = viewport(root);
        int[] frame = viewport.fit(requestedScale);
        int[] limits = viewport.limits(frame[2], frame[3]);
        // The current origin is clamped into the new limits instead of re-centered. With limits 0,
        // 0, 500, 800 and params.x = 650, the new x is 500.
        frame[0] = Math.max(limits[0], Math.min(limits[2], params.x));
        frame[1] = Math.max(limits[1], Math.min(limits[3], params.y));

        state.resizing = true;
        try {
            // setFrame is called by reflection, and only when size or position actually changed.
            if (params.width != frame[2] || params.height != frame[3]
                    || params.x != frame[0] || params.y != frame[1]) {
                root.getClass().getMethod("setFrame", Rect.class)
                        .invoke(root, new Rect(frame[0], frame[1], frame[0] + frame[2],
                                frame[1] + frame[3]));
            }
            setNativeInt(root, "minX", limits[0]);
            setNativeInt(root, "minY", limits[1]);
            setNativeInt(root, "maxX", limits[2]);
            setNativeInt(root, "maxY", limits[3]);
            // Only ResizeClick passes persist = true, so a Refit never rewrites the stored scale.
            if (persist) {
                root.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putFloat(SIZE_PREF, PanelGeometry.scale(requestedScale)).apply();
            }
            renderExisting(root, frame);
            // Remembering the viewport and panel size lets PanelState.onLayoutChange ignore the
            // layout this resize itself causes.
            state.remember(viewport, frame[2], frame[3]);
            updateSizeButtons(root, viewport);
        } catch (Exception e) {
            Log.w(LOG, "Panel resize could not be applied", e);
        } finally {
            // Cleared in finally, so a failed resize cannot block every later resize.
            state.resizing = false;
        }
    }

    /** Refits an already styled hierarchy without replacing any native widget. */
    private static void renderExisting(View root, int[] frame) {
        // Needs the same shape as attach, plus a CONTENT tag; anything not yet restyled is left
        // alone.
        if (!(root instanceof ViewGroup) || ((ViewGroup) root).getChildCount() == 0
                || !(((ViewGroup) root).getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout body = (LinearLayout) ((ViewGroup) root).getChildAt(0);
        if (body.findViewWithTag(CONTENT) == null) return;

        Map<String, View> nodes = new LinkedHashMap<String, View>();
        for (String id : IDS) {
            int resource = root.getResources().getIdentifier(
                    id, "id", root.getContext().getPackageName());
            View view = resource == 0 ? null : root.findViewById(resource);
            // Unlike attach, a missing control aborts quietly, with nothing logged.
            if (view == null) return;
            nodes.put(id, view);
        }
        // Every size below comes from the given frame rather than the root's current size, so the
        // panel can be refitted before the window has its new size.
        float size = PanelGeometry.unit(frame[2], frame[3]);
        int pad = px(size, 3);
        int verticalFrameWidth = px(size, 16);
        body.setPadding(pad, pad, pad, pad);
        root.setBackground(rounded(PANEL, GRID, size));
        resizeHeight(body.findViewWithTag(HEADER), px(size, 22));
        resizeHeight(body.findViewWithTag(TITLE_ROW), px(size, 12));
        resizeHeight(body.findViewWithTag(TOOLS), px(size, 20));
        resizeHeight(body.findViewWithTag(FOOTER), px(size, 46));
        resizeHeight(nodes.get("progressBar"), px(size, 2));

        text(nodes.get("textView17"), "Dinamik ayarlar ·", YELLOW, 8, true, size);
        text(nodes.get("weaponTextView"), null, WHITE, 8, true, size);
        // ids and labels are parallel arrays: the label at index i belongs to the control at index
        // i.
        String[] ids = {
                "clearButton", "copyButton", "pasteButton", "upButton", "rightButton",
                "downButton", "leftButton", "insertButton", "deleteButton", "refreshButton", "saveButton"
        };
        String[] labels = {"Temizle", "Kopyala", "Yapıştır", "↑", "→", "↓", "←", "+ Ekle", "− Sil", "Yenile", "✓ Uygula"};
        for (int i = 0; i < ids.length; i++) {
            View view = nodes.get(ids[i]);
            // Only insert and save get the primary style.
            button(view, labels[i], "insertButton".equals(ids[i]) || "saveButton".equals(ids[i]), size);
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // px never returns less than 1, so with a unit of 0.5, round(0.3) = 0 still gives
                // a 1-pixel margin.
                int margin = px(size, .6f);
                params.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(params);
            }
        }
        nodes.get("deleteButton").setBackground(
                rounded(0xFF9B3F4E, 0xFFB5505D, size));
        View close = nodes.get("closeButton");
        button(close, "×", false, size);
        textSize((TextView) close, size, 14);
        resizeWidth(close, px(size, 22));
        // The size buttons exist only if attach created them, so a missing one is skipped.
        for (String tag : new String[]{SMALLER, LARGER}) {
            View view = body.findViewWithTag(tag);
            if (view == null) continue;
            button(view, SMALLER.equals(tag) ? "−" : "+", false, size);
            textSize((TextView) view, size, 14);
            resizeWidth(view, px(size, 26));
        }
        text(nodes.get("textView15"), "Süre", WHITE, 8, false, size);
        text(nodes.get("timeTextView"), null, WHITE, 10, true, size);
        ((TextView) nodes.get("textView15")).setGravity(Gravity.CENTER);
        ((TextView) nodes.get("timeTextView")).setGravity(Gravity.CENTER);
        resizeHeight(nodes.get("textView15"), px(size, 15));
        resizeHeight(nodes.get("timeTextView"), px(size, 22));

        // Same formula as in attach, so attach and later refits give the same graph height for the
        // same frame.
        int fixedVertical = pad * 2 + px(size, 22) + px(size, 20) + px(size, 2) + px(size, 46);
        int graphSize = Math.max(px(size, 88), frame[3] - fixedVertical - px(size, 16));
        resizeHeight(nodes.get("lineGraphView"), graphSize);
        resizeHeight(nodes.get("progressBarUnder"), graphSize);
        View verticalFrame = nodes.get("frameLayout");
        ViewGroup.LayoutParams frameParams = verticalFrame.getLayoutParams();
        frameParams.width = verticalFrameWidth;
        frameParams.height = graphSize;
        verticalFrame.setLayoutParams(frameParams);
        View verticalSlider = nodes.get("verticalRangeSlider");
        ViewGroup.LayoutParams verticalParams = verticalSlider.getLayoutParams();
        verticalParams.width = graphSize;
        verticalParams.height = verticalFrameWidth;
        verticalSlider.setLayoutParams(verticalParams);
        resizeHeight(nodes.get("horizontalRangeSlider"), px(size, 16));
        compactSlider(nodes.get("horizontalRangeSlider"), px(size, 16), size);
        compactSlider(nodes.get("verticalRangeSlider"), px(size, 16), size);
        resizeHeight(nodes.get("lineGraphViewHolder"), graphSize + px(size, 16));
        styleFactory(body, size);
        root.requestLayout();
        root.invalidate();
    }

    /**
     * Enables a size button only if one step in its direction would change the fitted size. At a
     * scale where the next step fits to the same frame, the button is disabled and drawn at 40%
     * alpha.
     */
    private static void updateSizeButtons(View root, Viewport viewport) {
        float current = savedScale(root);
        int[] currentFrame = viewport.fit(current);
        for (int direction : new int[]{-1, 1}) {
            View button = root.findViewWithTag(direction < 0 ? SMALLER : LARGER);
            if (button == null) continue;
            int[] next = viewport.fit(PanelGeometry.step(current, direction));
            boolean enabled = next[2] != currentFrame[2] || next[3] != currentFrame[3];
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1f : .4f);
        }
    }

    /**
     * Creates the root's state on first use and stores it in STATES.
     */
    private static PanelState state(View root) {
        PanelState state = STATES.get(root);
        if (state == null) {
            state = new PanelState();
            STATES.put(root, state);
        }
        return state;
    }

    /**
     * Registers the root and graph listeners once per root, then asks for a refit on every call.
     */
    private static void observe(View root) {
        PanelState state = state(root);
        if (!state.observing) {
            state.observing = true;
            root.addOnLayoutChangeListener(state);
            int graphId = root.getResources().getIdentifier("lineGraphView", "id",
                    root.getContext().getPackageName());
            View graph = graphId == 0 ? null : root.findViewById(graphId);
            // The graph listener re-lays out the native points whenever the graph's size changes.
            if (graph != null) graph.addOnLayoutChangeListener(new GraphRelayout());
        }
        state.schedule(root);
    }

    /**
     * Click handler for a size button; it keeps the root and the step direction it was created
     * with.
     */
    private static final class ResizeClick implements View.OnClickListener {
        private final View root;
        private final int direction;

        ResizeClick(View root, int direction) {
            this.root = root;
            this.direction = direction;
        }

        @Override
        public void onClick(View ignored) {
            // Steps from the persisted scale, not from the current window size, and persists the
            // result.
            resizeWindow(root, PanelGeometry.step(savedScale(root), direction), true);
        }
    }

    /**
     * Posted work item that refits the window to the stored scale without rewriting it.
     */
    private static final class Refit implements Runnable {
        private final View root;
        private final PanelState state;

        Refit(View root, PanelState state) {
            this.root = root;
            this.state = state;
        }

        @Override
        public void run() {
            // pending is cleared first, so layout changes after this run can schedule another
            // Refit.
            state.pending = false;
            resizeWindow(root, savedScale(root), false);
        }
    }

    /**
     * Per-root flags plus the last viewport and panel size applied. It also serves as the root's
     * layout listener.
     */
    private static final class PanelState implements View.OnLayoutChangeListener {
        boolean observing;
        boolean pending;
        boolean resizing;
        int left;
        int top;
        /**
         * The -1 defaults can never equal a Viewport width or height, which are at least 1, so the
         * first layout change after creation always schedules a refit.
         */
        int width = -1;
        int height = -1;
        int panelWidth = -1;
        int panelHeight = -1;

        void remember(Viewport viewport, int frameWidth, int frameHeight) {
            left = viewport.left;
            top = viewport.top;
            width = viewport.width;
            height = viewport.height;
            panelWidth = frameWidth;
            panelHeight = frameHeight;
        }

        /**
         * Collapses a burst of requests into one posted Refit, and posts nothing during a resize.
         */
        void schedule(View root) {
            if (!pending && !resizing) {
                pending = true;
                root.post(new Refit(root, this));
            }
        }

        @Override
        public void onLayoutChange(View root, int frameLeft, int frameTop, int frameRight,
                                   int frameBottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // Layouts during a resize, or while a refit is already queued, are ignored.
            if (resizing || pending) return;
            Viewport viewport = viewport(root);
            // A refit is needed when the usable screen area moved or changed size, or when the
            // panel's laid-out size differs from what the last resize applied.
            if (left != viewport.left || top != viewport.top
                    || width != viewport.width || height != viewport.height
                    || panelWidth != frameRight - frameLeft
                    || panelHeight != frameBottom - frameTop) {
                schedule(root);
            }
        }
    }

    /**
     * A ScrollView that never takes over gestures starting on the sliders or on the graph's point
     * views.
     */
    private static final class PanelScroll extends ScrollView {
        private final ViewGroup nativeGraph;
        private final View horizontalSlider;
        private final View verticalSlider;
        /**
         * graphGesture is set on ACTION_DOWN and kept for every later event of that gesture.
         */
        private boolean graphGesture;

        PanelScroll(Context context, ViewGroup nativeGraph, View horizontalSlider,
                    View verticalSlider) {
            super(context);
            this.nativeGraph = nativeGraph;
            this.horizontalSlider = horizontalSlider;
            this.verticalSlider = verticalSlider;
        }

        private boolean hit(View view, MotionEvent event) {
            Rect rect = new Rect();
            return screenVisibleRect(view, rect) && rect.contains(
                    (int) event.getRawX(), (int) event.getRawY());
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Decide once per gesture whether it belongs to a slider or a
                // graph point; such gestures are never taken over for scrolling.
                graphGesture = hit(horizontalSlider, event)
                        || hit(verticalSlider, event);
                // The graph's children are its point views, so a touch on any of them belongs to
                // the graph.
                for (int i = 0; !graphGesture && i < nativeGraph.getChildCount(); i++) {
                    graphGesture = hit(nativeGraph.getChildAt(i), event);
                }
            }
            if (graphGesture) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    graphGesture = false;
                }
                // Returning false lets the slider or point view receive the whole gesture; the
                // flag resets on UP or CANCEL for the next one.
                return false;
            }
            // Any other touch gets normal ScrollView interception, so it can scroll the content.
            return super.onInterceptTouchEvent(event);
        }
    }

    /**
     * Draws the grid, curve and point markers behind the native graph. The
     * callback repaints only when a native coordinate, selection, width or
     * dimension changes.
     */
    private static final class CurveBackdrop extends Drawable
            implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        /**
         * The graph whose reflective state this drawable reads. The drawable only works while it
         * is that graph's background.
         */
        private final ViewGroup graph;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Sentinel signature. observe resets to it so the next pre-draw invalidates even if
         * nothing changed.
         */
        private long lastSignature = Long.MIN_VALUE;
        /**
         * Reflective fields are looked up once and cached; see initFields and initCoordinate.
         */
        private Field pointsField;
        private Field coordinateField;
        private Field rangeField;
        private Field xField;
        private Field yField;
        private Field rangeLeft;
        private Field rangeBottom;
        private Field rangeRight;
        private Field rangeTop;
        /**
         * The tree observer holding the pre-draw listener; it is null while not observing.
         */
        private ViewTreeObserver observer;

        /**
         * Observing follows the graph's attach state; if the graph is already attached, observing
         * starts at once.
         */
        CurveBackdrop(ViewGroup graph) {
            this.graph = graph;
            graph.addOnAttachStateChangeListener(this);
            if (graph.isAttachedToWindow()) observe();
        }

        private void observe() {
            ViewTreeObserver active = graph.getViewTreeObserver();
            // A view's ViewTreeObserver can be replaced. The listener is only re-added when the
            // active observer is a different one or the old one is dead.
            if (observer == active && observer.isAlive()) return;
            stopObserving();
            observer = active;
            if (observer.isAlive()) observer.addOnPreDrawListener(this);
            lastSignature = Long.MIN_VALUE;
        }

        private void stopObserving() {
            // Removal only works on a live observer; a dead one is simply dropped.
            if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
            observer = null;
        }

        @Override
        public void onViewAttachedToWindow(View ignored) {
            observe();
        }

        @Override
        public void onViewDetachedFromWindow(View ignored) {
            stopObserving();
        }

        @Override
        public boolean onPreDraw() {
            // Once the graph's background is replaced, this drawable unregisters itself for good
            // and never repaints again.
            if (graph.getBackground() != this) {
                stopObserving();
                graph.removeOnAttachStateChangeListener(this);
                return true;
            }
            try {
                // invalidateSelf is called only when the signature changes, so unchanged frames do
                // not redraw the backdrop.
                long signature = signature();
                if (signature != lastSignature) {
                    lastSignature = signature;
                    invalidateSelf();
                }
            } catch (Exception ignored) {}
            return true;
        }

        /**
         * Resolves the graph's pointViews list and range, plus the range's four float fields left,
         * bottom, right and top.
         */
        private void initFields() throws Exception {
            if (pointsField == null) {
                pointsField = graph.getClass().getField("pointViews");
                rangeField = graph.getClass().getField("range");
                Class<?> range = rangeField.getType();
                rangeLeft = range.getField("left");
                rangeBottom = range.getField("bottom");
                rangeRight = range.getField("right");
                rangeTop = range.getField("top");
            }
        }

        /**
         * Resolves position and its x and y float fields from the first point seen, and reuses them for
         * every later point.
         */
        private void initCoordinate(Object point) throws Exception {
            if (coordinateField == null) {
                coordinateField = point.getClass().getField("position");
                Class<?> coordinate = coordinateField.getType();
                xField = coordinate.getField("x");
                yField = coordinate.getField("y");
            }
        }

        /**
         * Folds graph size, range bounds and each point's coordinates, selection and layout width
         * into one long with multiply-by-31 steps. Overflow wraps silently, and different states
         * can in principle share a signature.
         */
        private long signature() throws Exception {
            initFields();
            Object pointsValue = pointsField.get(graph);
            Object rangeValue = rangeField.get(graph);
            long value = graph.getWidth() * 31L + graph.getHeight();
            if (rangeValue != null) {
                value = value * 31L + Float.floatToIntBits(rangeLeft.getFloat(rangeValue));
                value = value * 31L + Float.floatToIntBits(rangeBottom.getFloat(rangeValue));
                value = value * 31L + Float.floatToIntBits(rangeRight.getFloat(rangeValue));
                value = value * 31L + Float.floatToIntBits(rangeTop.getFloat(rangeValue));
            }
            // With no point list, only size and range count.
            if (!(pointsValue instanceof List)) return value;
            List<?> points = (List<?>) pointsValue;
            value = value * 31L + points.size();
            for (Object item : points) {
                if (!(item instanceof View)) continue;
                initCoordinate(item);
                Object coordinate = coordinateField.get(item);
                View view = (View) item;
                value = value * 31L + Float.floatToIntBits(xField.getFloat(coordinate));
                value = value * 31L + Float.floatToIntBits(yField.getFloat(coordinate));
                value = value * 31L + (view.isSelected() ? 1 : 0);
                // A point without layout params contributes 0 for its width.
                value = value * 31L + (view.getLayoutParams() == null ? 0 : view.getLayoutParams().width);
            }
            return value;
        }

        @Override
        public void draw(Canvas canvas) {
            // The grid is drawn first, before any reflection, so it appears even when the points
            // cannot be read.
            int width = getBounds().width();
            int height = getBounds().height();
            if (width <= 0 || height <= 0) return;

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(GRID);
            paint.setStrokeWidth(1f);
            // Four lines per axis at fifths of the size; a width of 500 puts vertical lines at
            // 100, 200, 300 and 400.
            for (int i = 1; i < 5; i++) {
                float x = width * i / 5f;
                canvas.drawLine(x, 0, x, height, paint);
                float y = height * i / 5f;
                canvas.drawLine(0, y, width, y, paint);
            }

            try {
                initFields();
                Object pointsValue = pointsField.get(graph);
                Object rangeValue = rangeField.get(graph);
                // Nothing but the grid is drawn without both a point list and a range.
                if (!(pointsValue instanceof List) || rangeValue == null) return;
                List<?> points = (List<?>) pointsValue;
                // DynamicGraphAxes draws the axes for the same range before the curve.
                DynamicGraphAxes.draw(canvas, graph, rangeValue);
                float left = rangeLeft.getFloat(rangeValue);
                float bottom = rangeBottom.getFloat(rangeValue);
                float right = rangeRight.getFloat(rangeValue);
                float top = rangeTop.getFloat(rangeValue);
                // The negated comparisons also reject NaN bounds, so the divisions below never use
                // an empty or invalid range.
                if (!(right > left) || !(top > bottom)) return;

                path.reset();
                ArrayList<float[]> selected = new ArrayList<float[]>();
                boolean started = false;
                for (int i = 0; i < points.size(); i++) {
                    Object item = points.get(i);
                    if (!(item instanceof View)) continue;
                    initCoordinate(item);
                    Object coordinate = coordinateField.get(item);
                    float x = xField.getFloat(coordinate);
                    float y = yField.getFloat(coordinate);
                    View view = (View) item;
                    // The radius is half the point view's layout width, at least 0.5, so the curve
                    // passes through the view's center.
                    float radius = Math.max(1, view.getLayoutParams().width) / 2f;
                    // Maps the range onto pixels. With left 0, right 100, width 400, x 25 and
                    // radius 5, px = 100 + 5 = 105. With bottom 0, top 1000, height 300 and y 500,
                    // py = 300 − 150 − 20 + 5 = 135.
                    float px = (x - left) * width / (right - left) + radius;
                    float py = height - (y - bottom) * height
                            / (top - bottom) - 20f + radius;
                    if (!started) {
                        path.moveTo(px, py);
                        started = true;
                    } else {
                        path.lineTo(px, py);
                    }
                    // The path joins every point, but only points inside the range get a marker;
                    // the stored index is 1-based.
                    if (x >= left && x <= right && y >= bottom && y <= top) {
                        selected.add(new float[]{
                                px, py, radius, i + 1,
                                view.isSelected() ? 1f : 0f
                        });
                    }
                }
                // Clipping keeps curve segments to out-of-range points inside the drawable's area.
                int save = canvas.save();
                canvas.clipRect(0, 0, width, height);
                paint.setColor(YELLOW);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(graph, 2));
                canvas.drawPath(path, paint);
                for (float[] point : selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    // Selected points get a 3dp ring and the others a 1dp ring, drawn 2dp outside
                    // the point radius.
                    paint.setStrokeWidth(dp(graph, point[4] == 1f ? 3 : 1));
                    canvas.drawCircle(point[0], point[1], point[2] + dp(graph, 2), paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(WHITE);
                    paint.setTextSize(dp(graph, 10));
                    String label = Integer.toString((int) point[3]);
                    float labelX = point[0] - paint.measureText(label) / 2f;
                    float labelY = Math.max(dp(graph, 11),
                            point[1] - point[2] - dp(graph, 4));
                    canvas.drawText(label, labelX, labelY, paint);
                    paint.setColor(YELLOW);
                }
                canvas.restoreToCount(save);
            } catch (Exception ignored) {}
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filter go to the shared paint, so they affect the grid, curve and
            // rings alike.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only lines and rings are painted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Rebuilds the native point layout when the graph's size changes.
     */
    private static final class GraphRelayout implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View graph, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A move without a size change needs no relayout.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
            try {
                // Hands the graph's own pointViews list back to its layoutPoints method, so the points are
                // recomputed for the new size; failures are logged.
                List<?> points = (List<?>) graph.getClass().getField("pointViews").get(graph);
                graph.getClass().getMethod("layoutPoints", List.class).invoke(graph, points);
                graph.invalidate();
            } catch (Exception e) {
                Log.w(LOG, "Native graph relayout unavailable", e);
            }
        }
    }

    /**
     * Text watcher that replaces recognized factory-reset captions with one compact label.
     */
    private static final class CompactFactoryLabel implements TextWatcher {
        private final TextView label;
        /**
         * Set while apply writes the label, because setText fires afterTextChanged and would
         * otherwise run apply again.
         */
        private boolean updating;

        CompactFactoryLabel(TextView label) {
            this.label = label;
        }

        /**
         * Recognizes the exact compact text or a known prefix; any other text is left as it is.
         */
        void apply(String text) {
            String compact = null;
            if ("GASP2 ↻ RESET".equals(text)
                    || text.startsWith("Pro fabrika değerlerine dön")) {
                compact = "GASP2 ↻ RESET";
            }
            if (compact == null) return;
            label.setContentDescription(
                    "GASP2 ↻ RESET".equals(compact) ? compact : text);
            updating = true;
            label.setText(compact);
            updating = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Only changes from outside this watcher are compacted.
            if (!updating) apply(s.toString());
        }
    }

    /** Finds the factory control with the tag, preferring direct children of the body. */
    private static View newestFactoryView(LinearLayout body, String tag) {
        // A direct child of the body with the tag wins; otherwise findViewWithTag searches the
        // whole subtree, the body included.
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            if (tag.equals(child.getTag())) return child;
        }
        return body.findViewWithTag(tag);
    }

    /**
     * Removes every view with the tag except keep, anywhere under parent.
     */
    private static void removeStaleFactoryViews(ViewGroup parent, String tag,
                                                View keep) {
        // Walking backwards keeps the indices still to be visited valid after a removal. Only
        // subtrees that do not match are searched further.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (tag.equals(child.getTag()) && child != keep) {
                parent.removeViewAt(i);
            } else if (child instanceof ViewGroup) {
                removeStaleFactoryViews((ViewGroup) child, tag, keep);
            }
        }
    }

    /** Styles the newest factory controls and removes stale copies. */
    private static void styleFactory(LinearLayout body, float size) {
        // Needs the tools row and header text column that attach builds; on a body without them,
        // nothing is done.
        View tools = body.findViewWithTag(TOOLS);
        View headerText = body.findViewWithTag(HEADER_TEXT);
        if (!(tools instanceof LinearLayout) || !(headerText instanceof LinearLayout)) return;

        View toolbar = newestFactoryView(body, FACTORY_BAR);
        View status = newestFactoryView(body, FACTORY_STATUS);
        // Duplicates are removed before styling, so only one toolbar and one status remain after
        // each pass.
        removeStaleFactoryViews(body, FACTORY_BAR, toolbar);
        removeStaleFactoryViews(body, FACTORY_STATUS, status);
        if (toolbar instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) toolbar;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                // Each text child becomes a button with equal weight inside the factory toolbar.
                if (child instanceof TextView) {
                    button(child, null, false, size);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, -1, 1);
                    int margin = px(size, .6f);
                    params.setMargins(margin, margin, margin, margin);
                    child.setLayoutParams(params);
                    TextView factory = (TextView) child;
                    // The tag marks a label that already has a watcher, so repeated passes never
                    // add a second one. apply then compacts the current text at once.
                    if (!FACTORY_LABEL.equals(factory.getTag())) {
                        factory.setTag(FACTORY_LABEL);
                        CompactFactoryLabel observer =
                                new CompactFactoryLabel(factory);
                        factory.addTextChangedListener(observer);
                        observer.apply(factory.getText().toString());
                    }
                }
            }
            // The factory toolbar gets weight 2 in the tools row, against weight 1 for each native
            // tool button.
            move((ViewGroup) tools, toolbar, new LinearLayout.LayoutParams(0, -1, 2));
        }
        // The status line moves under the title row in the header column, 10 units high.
        if (status instanceof TextView) {
            text(status, null, WHITE, 7.2f, false, size);
            move((ViewGroup) headerText, status, new LinearLayout.LayoutParams(-1, px(size, 10)));
        }
    }

    /**
     * Common label styling. A null value keeps the current text. Minimum sizes are zeroed so small
     * units can shrink the view below the widget's defaults.
     */
    private static void text(View view, String value, int color, float sp, boolean bold,
                             float size) {
        TextView label = (TextView) view;
        if (value != null) label.setText(value);
        label.setTextColor(color);
        textSize(label, size, sp);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTypeface(Typeface.DEFAULT, bold
                ? Typeface.BOLD : Typeface.NORMAL);
        label.setPadding(px(size, 2), 0, px(size, 2), 0);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setIncludeFontPadding(false);
        // Both the TextView setter and the View setter are zeroed, because each keeps its own
        // minimum.
        label.setMinHeight(0);
        label.setMinimumHeight(0);
        label.setMinWidth(0);
        label.setMinimumWidth(0);
    }

    /**
     * Primary buttons get the panel color as text on a yellow fill, and the others white text on
     * the surface color.
     */
    private static void button(View view, String value, boolean primary, float size) {
        text(view, value, primary ? PANEL : WHITE, 8, false, size);
        TextView button = (TextView) view;
        button.setGravity(Gravity.CENTER);
        if (button instanceof Button) {
            ((Button) button).setAllCaps(false);
        }
        // Clearing the tint list keeps a theme tint from recoloring the rounded background.
        button.setBackgroundTintList(null);
        button.setBackground(rounded(primary ? YELLOW : SURFACE, primary ? YELLOW : GRID, size));
    }

    /**
     * Styles the control, then moves it into the row with equal weight and a margin of at least 1
     * pixel.
     */
    private static void addButton(LinearLayout row, View view, String value, boolean primary,
                                  float size) {
        button(view, value, primary, size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        int margin = px(size, .6f);
        params.setMargins(margin, margin, margin, margin);
        move(row, view, params);
    }

    /**
     * An empty weighted view that keeps the arrow buttons in their grid cells.
     */
    private static void addArrowSpace(LinearLayout row, Context context) {
        row.addView(new View(context), new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * Rounded background whose corner radius scales with the unit; the stroke stays 1 pixel at
     * every size.
     */
    private static GradientDrawable rounded(int fill, int stroke, float size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(px(size, 2));
        drawable.setStroke(1, stroke);
        return drawable;
    }

    /**
     * Shrinks a native slider to a strip of the given thickness through its G6, H6, A6 and K6
     * fields and its radius and height setters, skipping any member the class lacks.
     */
    private static void compactSlider(View slider, int track, float size) {
        slider.setPadding(0, 0, 0, 0);
        slider.setMinimumHeight(0);
        setNativeInt(slider, "G6", track);
        int thumb = px(size, 3);
        // Example: with a unit of 2, thumb = 6 and padding = 6 + 2 = 8 pixels.
        int padding = thumb + px(size, 1);
        // A6 and K6 are only ever raised to the padding, never lowered.
        setNativeMinimumInt(slider, "A6", padding);
        invokeInt(slider, "setThumbRadius", thumb);
        invokeInt(slider, "setHaloRadius", px(size, 5));
        invokeInt(slider, "setTrackHeight", px(size, 1));
        setNativeInt(slider, "H6", track);
        setNativeMinimumInt(slider, "K6", padding);
        // w0 is only invoked once the slider has a measured width.
        if (slider.getWidth() > 0) invokeInt(slider, "w0", slider.getWidth());
        try {
            slider.getClass().getMethod("setThumbTintList", ColorStateList.class)
                    .invoke(slider, ColorStateList.valueOf(WHITE));
        } catch (Exception ignored) {}
        try {
            slider.getClass().getMethod("setTrackActiveTintList", ColorStateList.class)
                    .invoke(slider, ColorStateList.valueOf(YELLOW));
        } catch (Exception ignored) {}
        slider.requestLayout();
    }

    /**
     * Calls a public single-int method by name; a missing method or a failed call is ignored.
     */
    private static void invokeInt(View view, String name, int value) {
        try {
            view.getClass().getMethod(name, int.class).invoke(view, value);
        } catch (Exception ignored) {
            // Missing methods are ignored.
        }
    }

    /**
     * Writes a public int field by name; a missing field is ignored.
     */
    private static void setNativeInt(View view, String name, int value) {
        try {
            view.getClass().getField(name).setInt(view, value);
        } catch (Exception ignored) {
            // Missing fields are ignored.
        }
    }

    /**
     * Raises a public int field to at least minimum, leaving larger values unchanged.
     */
    private static void setNativeMinimumInt(View view, String name, int minimum) {
        try {
            Field field = view.getClass().getField(name);
            field.setInt(view, Math.max(minimum, field.getInt(view)));
        } catch (Exception ignored) {
            // Missing fields are ignored.
        }
    }

    /**
     * Uses the window service's default display when it is available, otherwise the resources'
     * metrics.
     */
    private static DisplayMetrics displayMetrics(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager window = (WindowManager) view.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        if (window != null) window.getDefaultDisplay().getMetrics(metrics);
        else metrics.setTo(view.getResources().getDisplayMetrics());
        return metrics;
    }

    /**
     * Computes the usable area the panel may occupy, in the same coordinates as the window's x and
     * y.
     */
    private static Viewport viewport(View view) {
        DisplayMetrics metrics = displayMetrics(view);
        // Starts with the whole display, at least 1 by 1, for a root that is detached, not yet
        // measured or not hosted by window params.
        Rect rect = new Rect(0, 0, Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels));
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        // For a laid-out window, the visible display frame is used instead.
        if (view.isAttachedToWindow()
                && view.getWidth() > 0 && view.getHeight() > 0
                && raw instanceof WindowManager.LayoutParams) {
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);
            DisplayMetrics full = new DisplayMetrics();
            full.setTo(metrics);
            WindowManager window = (WindowManager) view.getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            if (window != null) window.getDefaultDisplay().getRealMetrics(full);
            Rect display = new Rect(0, 0, full.widthPixels, full.heightPixels);
            // From API 28, the display rectangle shrinks to the cutout's safe insets when the root
            // has a cutout.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowInsets insets = view.getRootWindowInsets();
                DisplayCutout cutout =
                        insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) display.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        full.widthPixels - cutout.getSafeInsetRight(),
                        full.heightPixels - cutout.getSafeInsetBottom());
            }
            // Only a non-empty frame that overlaps the safe display area replaces the default.
            if (!frame.isEmpty() && frame.intersect(display)) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) raw;
                // Shifts the frame from screen coordinates into window-param coordinates. With
                // params.x = 100 and a screen x of 130, the frame moves 30 pixels left.
                frame.offset(params.x - location[0], params.y - location[1]);
                // Negative edges are clamped to 0.
                frame.left = Math.max(0, frame.left);
                frame.top = Math.max(0, frame.top);
                if (!frame.isEmpty()) rect.set(frame);
            }
        }
        // The density from the metrics is passed on to PanelGeometry for dp conversion.
        return new Viewport(rect.left, rect.top, rect.width(), rect.height(), metrics.density);
    }

    /**
     * Returns 0, 0, width, height for an explicitly sized root, otherwise the frame fitted from
     * the saved scale.
     */
    private static int[] panelBounds(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width > 0 && params.height > 0) {
            return new int[]{0, 0, params.width, params.height};
        }
        return viewport(view).fit(savedScale(view));
    }

    /**
     * getGlobalVisibleRect gives coordinates relative to the root view, so the root's screen
     * origin is added to make them comparable with raw event coordinates. Invisible or fully
     * hidden views report false.
     */
    private static boolean screenVisibleRect(View view, Rect output) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(output)) return false;
        int[] origin = new int[2];
        view.getRootView().getLocationOnScreen(origin);
        output.offset(origin[0], origin[1]);
        return !output.isEmpty();
    }

    /**
     * Usable area plus density, with helpers that forward to PanelGeometry.
     */
    private static final class Viewport {
        final int left;
        final int top;
        final int width;
        final int height;
        final float density;

        Viewport(int left, int top, int width, int height, float density) {
            this.left = left;
            this.top = top;
            // Width and height are at least 1, even when the given area is empty.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.density = density;
        }

        int[] fit(float scale) {
            return PanelGeometry.fitAt(left, top, width, height, density, scale);
        }

        int[] limits(int panelWidth, int panelHeight) {
            return PanelGeometry.dragBoundsAt(
                    left, top, width, height, density, panelWidth, panelHeight);
        }
    }

    /**
     * The size is in pixels, unit × sp: a unit of 2 and 8 sp give 16 pixels, and never less than
     * 1.
     */
    private static void textSize(TextView view, float unit, float preferredSp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, unit * preferredSp));
    }

    private static LinearLayout row(Context context) {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    private static LinearLayout column(Context context) {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Multiplies by the panel unit and rounds, never returning less than 1: px(2.5, 3) =
     * round(7.5) = 8, and px(0.1, 3) = 1.
     */
    private static int px(float unit, float dp) {
        return Math.max(1, Math.round(dp * unit));
    }

    /**
     * Unlike px, this uses the display density rather than the panel unit, so backdrop strokes and
     * text do not follow the panel scale.
     */
    private static int dp(View view, int value) {
        float density = view.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(value * density));
    }

    /**
     * Detaches the view from any ViewGroup parent first, since addView does not accept a view that
     * already has one.
     */
    private static void move(ViewGroup parent, View view, ViewGroup.LayoutParams params) {
        ViewParent old = view.getParent();
        if (old instanceof ViewGroup) ((ViewGroup) old).removeView(view);
        parent.addView(view, params);
    }

    /**
     * The view must already have layout params; the change is applied through setLayoutParams so a
     * layout is requested.
     */
    private static void resizeHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    private static void resizeWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }
}
