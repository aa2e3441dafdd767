package com.belnevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnotro.jyandroid.Extensions.pubg.EngineState;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;
import com.pelnotro.jyandroid.Extensions.pubg.RecoilEngineTest;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.MainServiceTest;
import com.pelnotro.jyandroid.ForegroundService.UI.LayoutEditor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.TouchDispatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating curve editor over the recoil engine of the M416, 1x, aimed, standing, vertical grip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w900dp-h500dp-land-mdpi")
public class DynamicSettingsWindowTest {
    private static final String GAME = "com.tencent.ig";
    private static final String CONTEXT = "M416|1|ADS|stand|None|VERTICAL|None|cfg:default";
    private PubgPlugin plugin;
    private DynamicSettingsWindow window;

    @Before
    public void setUp() throws Exception {
        plugin = RecoilEngineTest.engineOf(GAME);
        plugin.onWeaponTypeChanged(PubgTypes.Optic.M416);
        plugin.onStateChanged(PubgTypes.Muzzle.None, PubgTypes.Grip.VERTICAL, PubgTypes.AccessoryType.None);
        plugin.onScopeChanged(PubgTypes.Scope.X1);
        plugin.onPostureChanged(PubgTypes.Posture.STAND);
        plugin.onAimingChanged(true);
        window = DynamicSettingsWindow.show(plugin);
        idle(200);
    }

    @After
    public void tearDown() {
        TouchDispatcher.getInstance().removeListener(plugin);
        plugin.engine.play(false);
        if (window.isAttachedToWindow()) click("closeButton");
    }

    @Test
    public void editedPointIsSavedAsOverrideThatTheNextFiringPlays() throws Exception {
        window.graph.pointViews.get(0).performClick();
        for (int i = 0; i < 10; i++) click("upButton");
        click("saveButton");
        idle(100);

        assertEquals(349, window.points.get(0).get(1), 1e-9);
        JSONObject saved = new JSONObject(prefs().getString("overrides", "{}")).getJSONObject(CONTEXT);
        assertEquals(349, Double.parseDouble(saved.getJSONArray("points").getJSONArray(0).getString(1)), 0);
        // 349 px/s at the start: 3 px in the first 10 ms tick (the factory 249 gives 2).
        assertEquals(3, firstCameraStep());
    }

    @Test
    public void generalValueEditShiftsTheCurveAndStopsAtTheNeutralLimit() throws Exception {
        // With no point selected the arrows change the general value: 249 + 100, the curve with it.
        for (int i = 0; i < 10; i++) click("upButton");
        EngineState engine = plugin.engine;
        assertEquals(349, engine.general(), 1e-9);
        assertEquals(349, engine.curve().value, 0);
        assertTrue(new JSONObject(prefs().getString("overrides", "{}")).has(CONTEXT));
        // A neutral general above 600 is refused with a message; the last saved value stays.
        for (int i = 0; i < 30; i++) click("upButton");
        idle(100);
        assertEquals(599, engine.general(), 1e-9);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("600"));
    }

    @Test
    public void curveWithTimesNotRisingIsRefused() throws Exception {
        window.graph.pointViews.get(1).performClick();
        for (int i = 0; i < 10; i++) click("leftButton");
        click("saveButton");
        idle(100);

        assertFalse(new JSONObject(prefs().getString("overrides", "{}")).has(CONTEXT));
        assertEquals(500, window.points.get(1).get(0), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kaydedilmedi"));
    }

    @Test
    public void resetToFactoryRestoresFactoryValues() throws Exception {
        for (int i = 0; i < 10; i++) click("upButton");
        assertEquals(349, window.points.get(0).get(1), 1e-9);
        EngineState before = plugin.engine;
        View reset = ((ViewGroup) window.findViewWithTag("gasp_pro_factory_toolbar")).getChildAt(0);
        reset.performClick();
        for (int i = 0; i < 100 && (plugin.engine == before || !reset.isEnabled()); i++) {
            Thread.sleep(20);
            idle(20);
        }

        assertEquals("{}", prefs().getString("overrides", null));
        assertEquals(249, plugin.engine.general(), 1e-9);
        assertEquals(249, plugin.engine.curve().value, 0);
        assertEquals(PubgTypes.Grip.VERTICAL, plugin.engine.grip);
        assertEquals(249, window.points.get(0).get(1), 1e-9);
        // The native configuration was rewritten from the tripled defaults too.
        assertEquals(300, plugin.config.node(0, 0).points.get(0).get(1), 0);
    }

    @Test
    public void sizeButtonsResizeTheWindowAndTheSizeIsKept() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(400, params.width);
        assertEquals(300, params.height);
        window.findViewWithTag("gasp2_pro_dynamic_larger").performClick();
        idle(100);
        assertEquals(440, params.width);
        assertEquals(330, params.height);

        click("closeButton");
        window = DynamicSettingsWindow.show(plugin);
        idle(100);
        params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(440, params.width);
        assertEquals(330, params.height);
        window.findViewWithTag("gasp2_pro_dynamic_smaller").performClick();
        window.findViewWithTag("gasp2_pro_dynamic_smaller").performClick();
        assertEquals(360, params.width);
        assertEquals(270, params.height);
    }

    @Test
    public void pointNumbersAreDrawnOnTheCurve() {
        Drawable backdrop = window.graph.getBackground();
        backdrop.setBounds(0, 0, 400, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        backdrop.draw(canvas);

        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        assertTrue(texts.toString(), texts.containsAll(List.of("1", "2", "3", "4", "5", "6", "7")));
    }

    @Test
    public void editorPanelOverTheRunningGameOpensTheWindowForTheActivePlugin() {
        click("closeButton");
        MainService service = Robolectric.buildService(MainService.class).create().get();
        service.startConnection(GAME);
        LayoutEditor editor = LayoutEditor.open(service);
        MainServiceTest.click(editor.panel, "Dinamik ayarlar");
        editor.close();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(window.getContext().getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof DynamicSettingsWindow) window = (DynamicSettingsWindow) view;
        }
        assertSame(PubgPlugin.getActive(), window.plugin);
        // No scope has been read yet
        Context context = window.getContext();
        TextView title = window.findViewById(context.getResources().getIdentifier("weaponTextView", "id", context.getPackageName()));
        assertFalse(title.getText().toString(), title.getText().toString().contains("null"));
        PubgPlugin.follow(null, null);
        service.onDestroy();
    }

    private static int firstCameraStep() throws Exception {
        List<float[]> touches = RecoilEngineTest.fire(2);
        return Math.round(touches.get(1)[3] - touches.get(0)[3]);
    }

    private void click(String id) {
        Context context = window.getContext();
        window.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gasp2_pro_factory_v244_v1", Context.MODE_PRIVATE);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
