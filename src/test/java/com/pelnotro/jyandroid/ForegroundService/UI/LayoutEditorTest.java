/*
 * Runs the key layout editor over the game's shipped layout in a window of 800x360 dp at xxhdpi
 * (3x), which is 2400x1080 frame pixels. The tests check that components sit at their stored
 * positions, that drags and key bindings are saved and then played as touches, and that the
 * inventory X square is moved and sized and detects an open inventory. They also check that the
 * tool bar fits the window and that closing without saving keeps the stored layout. Before each
 * test the game's profile is loaded and the editor opened, waiting until its root is laid out.
 * After each test the editor is closed and the touch dispatcher deactivated. Injected touches are
 * read as 16-byte records from the injector's descriptor through one static stream.
 */
package com.pelnotro.jyandroid.ForegroundService.UI;

import static com.pelnotro.jyandroid.ForegroundService.MainServiceTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belnevio.scope.InventoryGate;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.ServiceHub;
import com.pelnotro.jyandroid.NotificationHelper;
import com.pelnotro.jyandroid.base.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.TouchDispatcher;
import app.event.InputEvent;
import app.event.KeyInputEvent;
import app.inject.TouchInjector;

/** The key layout editor over com.tencent.ig's shipped layout, on a 2400x1080 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public class LayoutEditorTest {
    private static final String GAME = "com.tencent.ig";
    private static final int FW = 2400, FH = 1080;
    /**
     * Opened lazily by touches() and kept static, so every test reads the same stream from its
     * current position. drain skips whatever is pending before a test reads.
     */
    private static FileInputStream touches;
    private LayoutEditor editor;

    @Before
    public void openOverTheGame() {
        ServiceHub.getInstance().loadProfile(GAME);
        editor = LayoutEditor.open(App.getAppContext());
        // The root has no width until a layout pass, and every position check scales by that
        // width.
        idle(() -> editor.root.getWidth() > 0);
    }

    @After
    public void closeEditor() {
        editor.close();
        // Deactivated so that no test starts with the dispatcher left active by an earlier one.
        TouchDispatcher.getInstance().setActive(false);
    }

    @Test
    public void openingOverTheGameShowsItsLayoutAtItsPositions() {
        List<Map<String, Object>> components = components(ServiceHub.getInstance().getProfile().bindings);
        List<LayoutEditor.ComponentView> views = views();
        assertTrue(editor.root.isAttachedToWindow());
        // Components and views are paired by index, so views() must list them in the layout's
        // order.
        assertEquals(components.size(), views.size());
        // Editor pixels per frame pixel. base:x and base:y are a component's centre in frame
        // pixels, so each view's centre should be that times scale, within 1 px.
        float scale = editor.root.getWidth() / (float) FW;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            assertEquals(((Number) components.get(i).get("base:x")).intValue() * scale, view.getX() + view.getWidth() / 2f, 1);
            assertEquals(((Number) components.get(i).get("base:y")).intValue() * scale, view.getY() + view.getHeight() / 2f, 1);
        }
        assertEquals("Space", view(44).label());
    }

    @Test
    public void movedAndBoundComponentsAreSavedAndPlayed() throws Exception {
        // Key 6's component moves 100 left and 50 up in frame pixels. It is saved below at (1950,
        // 940), so it started at (2050, 990).
        drag(view(6), -100, -50);
        // A key pressed on the device reaches the editor through the input pipeline
        LayoutEditor.ComponentView z = view(29);
        tap(z);
        TouchDispatcher.getInstance().handleEvents(keys(9));
        // The label changes through the main looper, so idle waits for it.
        idle(() -> "F".equals(z.label()));
        // The picker on the key label binds G to the Space button
        tap(view(44));
        editor.keyLabel.performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) picker.getContentView();
        int g = 0;
        while (!"G".equals(list.getItemAtPosition(g))) g++;
        list.performItemClick(null, g, g);
        assertEquals("G", editor.keyLabel.getText().toString());

        editor.save();
        Map<String, Object> stored = KeymapRepository.getInstance().load(GAME);
        // The moved component is index 7 among the stored components and is still bound to key 6.
        Map<String, Object> moved = components(stored).get(7);
        assertEquals(List.of(1950, 940, 6), List.of(moved.get("base:x"), moved.get("base:y"), moved.get("singleHotkeyProperty:first")));
        editor.close();
        // The dispatcher is switched back on after closing, so the played keys reach the injector
        // as touches.
        TouchDispatcher.getInstance().setActive(true);
        // Drops records already pending, so touchDowns sees only those from these keys.
        drain();
        TouchDispatcher.getInstance().handleEvents(keys(6, 9, 10, 44));
        // Four keys give three touch-downs, the first being the moved component at its new place.
        assertEquals(List.of("1950,940", "2250,990", "2200,880"), touchDowns(3));
    }

    @Test
    public void inventorySquareIsMovedSizedAndDetectsTheOpenInventory() {
        // Read before any change: the default square for this frame size.
        Rect before = InventoryGate.configuredRect(FW, FH);
        drag(marker(), -300, 200);
        editor.panel.sizeSlider.plusButton.performClick();
        editor.save();
        editor.close();
        // Default 80 px square at (2313, 2), moved by (-300, 200) and grown by one slider step (+24.8)
        assertEquals(new Rect(2313, 2, 2393, 82), before);
        // The square's centre moves from (2353, 42) to (2053, 242). Its side grows from 80 to
        // 104.8, rounded to 105, around that centre, giving 2053 ± 52.5 and 242 ± 52.5 as stored.
        assertEquals(new Rect(2001, 190, 2106, 295), InventoryGate.configuredRect(FW, FH));
        // The fractions carry to a frame of another size
        assertEquals(InventoryGate.OPEN, InventoryGate.stateInFrame(frameWithX(InventoryGate.configuredRect(1200, 540))));
        assertEquals(InventoryGate.CLOSED, InventoryGate.stateInFrame(frameWithX(InventoryGate.defaultRect(1200, 540))));
    }

    @Test
    public void resetWhileTheOtherModeRunsPutsTheXSquareAtThatModesDefault() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        service.get().startConnection("com.tencent.igfit");
        // Read after the connection switches mode, so this is that mode's default, and the reset
        // below must return to it rather than to the other mode's.
        Rect modeDefault = InventoryGate.configuredRect(FW, FH);
        drag(marker(), -300, 200);
        click(editor.panel, "Sıfırla");
        editor.save();
        assertEquals(modeDefault, InventoryGate.configuredRect(FW, FH));
        service.destroy();
    }

    @Test
    public void toolBarControlsAreWholeInTheWindowBesideTheXSquare() {
        Rect bar = new Rect();
        assertTrue(editor.panel.getGlobalVisibleRect(bar));
        // The tool bar must stay clear of the default X square.
        assertFalse(bar.toString(), Rect.intersects(bar, InventoryGate.defaultRect(FW, FH)));
        Rect window = new Rect(0, 0, editor.root.getWidth(), editor.root.getHeight());
        for (View control : leaves(editor.panel)) {
            Rect shown = new Rect();
            // Each leaf control must show whole: its visible width equals its laid-out width, is
            // non-zero, and lies inside the root's bounds.
            assertTrue(control + " at " + shown, control.getGlobalVisibleRect(shown) && shown.width() == control.getWidth()
                    && shown.width() > 0 && window.contains(shown));
        }
    }

    @Test
    public void closingWithoutSavingKeepsTheLayoutAndGivesKeysBackToTheGame() {
        editor.close();
        TouchDispatcher.getInstance().setActive(true);
        editor = LayoutEditor.open(App.getAppContext());
        idle(() -> editor.root.getWidth() > 0);
        // With nothing selected keys are not taken
        assertFalse(editor.handleEvents(keys(9)));
        drag(view(6), -100, -50);
        editor.close();
        // Nothing was saved, so the stored base:x is still 2050, the position before the drag.
        assertEquals(2050, components(KeymapRepository.getInstance().load(GAME)).get(7).get("base:x"));
        assertFalse(TouchDispatcher.getInstance().hasListener(editor));
        assertTrue(app.inject.InputInjector.getInstance().isActive());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-land-xxhdpi")
    public void notificationActionOpensTheEditorOverTheRunningGameAndItsCloseButtonKeepsTheSavedMove() throws Exception {
        editor.close();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        service.get().startConnection(GAME);
        Notification shown = shadowOf(App.getAppContext().getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFICATION_ID);
        // The notification's first action intent is delivered to the running service as a start
        // command, which opens the editor.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
        // The editor opened by the service is taken from LayoutEditor's static open field.
        editor = LayoutEditor.open;
        idle(() -> editor.root.getWidth() > 0);
        drag(view(6), -100, -50);
        click(editor.panel, "Kaydet");
        ArrayList<View> found = new ArrayList<>();
        editor.panel.findViewsWithText(found, "Kapat", View.FIND_VIEWS_WITH_TEXT);
        View close = found.get(0);
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        assertTrue(close.getWidth() > 0 && at[0] >= 0 && at[0] + close.getWidth() <= editor.root.getWidth());
        assertTrue(editor.panel.sizeSlider.bar.getWidth() > 0);
        close.performClick();
        idle(() -> !editor.root.isAttachedToWindow());
        drain();
        TouchDispatcher.getInstance().handleEvents(keys(6));
        // The move saved with the Kaydet button survives the close, so key 6 touches at (1950,
        // 940).
        assertEquals(List.of("1950,940"), touchDowns(1));
        PubgPlugin.follow(null, null);
        service.destroy();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> components(Map<String, Object> layout) {
        return (List<Map<String, Object>>) ((Map<String, Object>) layout.get("layout")).get("components");
    }

    private static List<View> leaves(View view) {
        // Depth-first, keeping only views that are not groups, in child order. A view that is not
        // a group returns itself.
        if (!(view instanceof ViewGroup group)) return List.of(view);
        List<View> leaves = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) leaves.addAll(leaves(group.getChildAt(i)));
        return leaves;
    }

    private View marker() {
        for (int i = 0; i < editor.root.getChildCount(); i++) {
            // The X square is found by its class's simple name.
            if (editor.root.getChildAt(i).getClass().getSimpleName().equals("XMarker")) return editor.root.getChildAt(i);
        }
        throw new AssertionError("no X square");
    }

    private List<LayoutEditor.ComponentView> views() {
        List<LayoutEditor.ComponentView> views = new ArrayList<>();
        for (int i = 0; i < editor.root.getChildCount(); i++) {
            if (editor.root.getChildAt(i) instanceof LayoutEditor.ComponentView view) views.add(view);
        }
        return views;
    }

    private LayoutEditor.ComponentView view(int key) {
        for (LayoutEditor.ComponentView view : views()) {
            // Matches the key stored in singleHotkeyProperty:first, so after a rebinding the same
            // view is found under its new key.
            if (Integer.valueOf(key).equals(view.map.get("singleHotkeyProperty:first"))) return view;
        }
        throw new AssertionError("no component on key " + key);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the view's own frame, so (1, 1) is just inside its top-left
        // corner.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    // By frame pixels, turned into the editor's pixels
    private void drag(View view, int dx, int dy) {
        // Deltas are given in display pixels and converted to the editor's: for example, a root as
        // wide as the display gives a scale of 1.
        float scale = editor.root.getWidth() / (float) AppUtils.DisplayInfo.getDisplaySize().getWidth();
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_MOVE, 1 + dx * scale, 1 + dy * scale);
        touch(view, MotionEvent.ACTION_UP, 1 + dx * scale, 1 + dy * scale);
    }

    private static LinkedList<InputEvent> keys(int... codes) {
        LinkedList<InputEvent> events = new LinkedList<>();
        for (int code : codes) events.add(new KeyInputEvent(KeyInputEvent.Source.KEYBOARD, code, true));
        return events;
    }

    private static void idle(BooleanSupplier done) {
        // Up to 200 rounds of 10 ms looper time and a 5 ms sleep, then a failure if the condition
        // still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static FileInputStream touches() {
        if (touches == null) touches = new FileInputStream(TouchInjector.getInstance().getDescriptor().getFileDescriptor());
        return touches;
    }

    private static void drain() throws Exception {
        // Skips only the bytes available now; records written later are left for the next read.
        touches().skip(touches().available());
    }

    // The positions of the next touch-down records (16 bytes: action, pointer, x, y) the injector writes
    private static List<String> touchDowns(int count) throws Exception {
        List<String> downs = new ArrayList<>();
        byte[] record = new byte[16];
        // At most 400 rounds. A round without a full record sleeps 5 ms, so the wait is bounded.
        // If time runs out, fewer than count positions are returned and the caller's equality
        // check fails.
        for (int i = 0; i < 400 && downs.size() < count; i++) {
            if (touches().available() < 16) {
                Thread.sleep(5);
                continue;
            }
            touches().read(record);
            ByteBuffer buffer = ByteBuffer.wrap(record);
            // Records other than touch-downs are consumed and dropped.
            if (buffer.getInt() != TouchInjector.DOWN) continue;
            buffer.getInt();
            // x and y are rounded to whole frame pixels.
            downs.add(Math.round(buffer.getFloat()) + "," + Math.round(buffer.getFloat()));
        }
        return downs;
    }

    private static Bitmap frameWithX(Rect square) {
        // The frame is 1200x540 on a dark background; only the square's pixels are drawn over.
        Bitmap frame = Bitmap.createBitmap(1200, 540, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff303030);
        int side = square.width();
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                float u = x / (float) side, v = y / (float) side;
                // Two diagonal strokes, each within 0.06 of the square's side, kept to the middle
                // 60% of the square in each direction.
                boolean stroke = Math.abs(u - v) < 0.06f || Math.abs(u + v - 1) < 0.06f;
                if (stroke && u > 0.2f && u < 0.8f && v > 0.2f && v < 0.8f) frame.setPixel(square.left + x, square.top + y, 0xffe0e0e0);
            }
        }
        return frame;
    }
}
