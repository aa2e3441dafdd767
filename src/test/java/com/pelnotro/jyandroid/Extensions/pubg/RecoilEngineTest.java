package com.pelnotro.jyandroid.Extensions.pubg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnevio.factory.ProFactoryBridge;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.AccessoryType;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Grip;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Muzzle;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Optic;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Posture;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Scope;
import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.TouchDispatcher;
import app.event.InputEvent;
import app.event.KeyInputEvent;
import app.inject.InputInjector;
import app.inject.TouchInjector;

/** The recoil engine fed by the tracker's reports and the fire button, turning the main camera. */
@RunWith(RobolectricTestRunner.class)
public class RecoilEngineTest {
    private static final String GAME = "com.tencent.ig";
    private PubgPlugin plugin;

    @Before
    public void setUp() throws Exception {
        plugin = engineOf(GAME);
    }

    /** The plug-in of a game with its shipped key map, set up for the engine alone. */
    @SuppressWarnings("unchecked")
    public static PubgPlugin engineOf(String game) throws Exception {
        // The factory store is created once per process on the first application; each test has its own.
        Field store = ProFactoryBridge.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        Map<String, Object> keymap = KeymapRepository.getInstance().load(game);
        InputInjector.getInstance().load(keymap);
        PubgPlugin plugin = new PubgPlugin(game, (Map<String, Object>) keymap.get("layout"));
        // What PubgPlugin.start does for the engine, without the screen-recognition threads.
        PubgPlugin.loadConfiguration(plugin, PubgPlugin.CONFIGURATION);
        TouchDispatcher.getInstance().addListener(plugin);
        return plugin;
    }

    @After
    public void tearDown() {
        TouchDispatcher.getInstance().removeListener(plugin);
        plugin.engine.play(false);
    }

    @Test
    public void firingPlaysTripledFactoryCurveScaledByGearAsCameraTouches() throws Exception {
        select(Optic.M416, Scope.X1, Posture.STAND, true, Muzzle.None, Grip.VERTICAL);
        long start = System.nanoTime();
        List<float[]> touches = fire(21);
        long elapsed = (System.nanoTime() - start) / 1_000_000;

        // The camera is held at its centre in the key map, then dragged down once a tick.
        float[] down = touches.get(0);
        assertArrayEquals(new float[]{TouchInjector.DOWN, 1600, 450}, new float[]{down[0], down[2], down[3]}, 0);
        for (float[] touch : touches.subList(1, 21)) {
            assertEquals(TouchInjector.MOVE, touch[0], 0);
            assertEquals(1600, touch[2], 0);
        }
        // M416 1x ADS stand rises from 100 by 10 every 500 ms; tripled and with a vertical grip
        // (0.83) that is 249 px/s plus 2.49 px/s per 50 ms, 1/100 of it each 10 ms tick.
        assertEquals(2, touches.get(1)[3] - 450, 0);
        float moved = touches.get(20)[3] - 450;
        assertTrue(moved + " px", moved >= Math.floor(20 * 2.49));
        assertTrue(moved + " px in " + elapsed + " ms", moved <= Math.ceil(20 * (249 + 2.49 * (elapsed / 50 + 1)) / 100));
    }

    @Test
    public void releasingFireStopsTheCurveOnAFreshInstall() throws Exception {
        select(Optic.M416, Scope.X4, Posture.CROUCH, true, Muzzle.None, Grip.None);
        FileInputStream pipe = new FileInputStream(TouchInjector.getInstance().getDescriptor().getFileDescriptor());
        // A short tap releases while the motor still builds the factory store (its commit swallows interrupts).
        press(true);
        Thread.sleep(5);
        press(false);
        Thread.sleep(100);
        while (pipe.available() > 0) pipe.read(new byte[pipe.available()]);
        Thread.sleep(500);
        assertEquals("bytes written after the release", 0, pipe.available());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertTrue("motor still running", !thread.getName().equals("RecoilMotor") || !thread.isAlive());
        }
    }

    @Test
    public void selectionsWithoutTheirOwnFactoryProfileFallBack() {
        // No 4x hip UZI profile: the closed 1x one is borrowed, with the flash hider's 0.9.
        select(Optic.UZI, Scope.X4, Posture.CROUCH, false, Muzzle.FLASH_HIDER, Grip.None);
        assertFlat(270, plugin.engine.curve());
        // Mk14 has no factory profiles: its legacy general (100) times the prone factor (0.596),
        // rounded, tripled, times the compensator's 0.89.
        select(Optic.MK14, Scope.X4, Posture.PRONE, true, Muzzle.COMPENSATOR, Grip.None);
        assertFlat(160.2, plugin.engine.curve());
        // 6x-3x is not a factory scope: the configuration's own curve, tripled by the migration.
        select(Optic.M416, Scope.X63, Posture.STAND, true, Muzzle.COMPENSATOR, Grip.None);
        assertFlat(300, plugin.engine.curve());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storedConfigurationIsTripledOnceKeepingItsCoefficients() throws Exception {
        Map<String, Object> stored = SensitivityConfig.defaults();
        List<Object> records = (List<Object>) stored.get("recoil_data");
        ((Map<String, Object>) records.get(Optic.M416.ordinal())).put("coefficients", new ArrayList<>(Arrays.asList(0.5, 1, 0.7, 1, 1, 1, 1)));
        stored.put("recoil_value_coefficient", 150);
        plugin.writeConfiguration("mine", stored);
        PubgPlugin.loadConfiguration(plugin, "mine");
        PubgPlugin.loadConfiguration(plugin, "mine");

        SensitivityConfig config = plugin.config;
        assertEquals(100, ((Number) config.data.get("recoil_value_coefficient")).intValue());
        assertEquals(Arrays.asList(Arrays.asList(0.0, 300.0)), config.node(Optic.M416.ordinal(), Scope.X2.ordinal()).points);
        assertEquals(0.7, config.coefficients(Optic.M416.ordinal()).get("verticalGrip").doubleValue(), 0);
        // The M416 coefficient of the configuration replaces the grip's default 0.83.
        select(Optic.M416, Scope.X2, Posture.STAND, true, Muzzle.None, Grip.VERTICAL);
        assertEquals(210, plugin.engine.curve().value, 0);
    }

    private void select(Optic weapon, Scope scope, Posture posture, boolean aiming, Muzzle muzzle, Grip grip) {
        plugin.onWeaponTypeChanged(weapon);
        plugin.onStateChanged(muzzle, grip, AccessoryType.None);
        plugin.onScopeChanged(scope);
        plugin.onPostureChanged(posture);
        plugin.onAimingChanged(aiming);
    }

    private static void assertFlat(double value, SensitivityConfig.CurveNode curve) {
        assertEquals(value, curve.value, 1e-9);
        assertNull(curve.next);
    }

    /**
     * Holds the fire button (through the dispatcher, as input devices do) until count touches
     * are written for the elevated helper; returns them as {action, pointer, x, y}.
     */
    public static List<float[]> fire(int count) throws Exception {
        FileInputStream pipe = new FileInputStream(TouchInjector.getInstance().getDescriptor().getFileDescriptor());
        while (pipe.available() > 0) pipe.read(new byte[pipe.available()]);
        press(true);
        List<float[]> touches = new ArrayList<>();
        byte[] record = new byte[16];
        for (int i = 0; i < count; i++) {
            int n = 0;
            for (int wait = 0; n < 16 && wait < 500; wait++) {
                int read = pipe.read(record, n, 16 - n);
                if (read > 0) n += read;
                else Thread.sleep(10);
            }
            assertEquals("touch " + i, 16, n);
            ByteBuffer touch = ByteBuffer.wrap(record);
            touches.add(new float[]{touch.getInt(), touch.getInt(), touch.getFloat(), touch.getFloat()});
        }
        press(false);
        return touches;
    }

    private static void press(boolean pressed) {
        LinkedList<InputEvent> events = new LinkedList<>();
        events.add(new KeyInputEvent(KeyInputEvent.Source.MOUSE, InputInjector.MOUSE_LEFT, pressed));
        TouchDispatcher.getInstance().handleEvents(events);
    }
}
