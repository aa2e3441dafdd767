package com.pelnotro.jyandroid.Extensions.pubg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.*;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.belnevio.factory.ProFactoryBridge;
import com.belnevio.scope.InventoryGate;
import com.belnevio.scope.ScopeRulesTest;
import com.pelnotro.jyandroid.AppBinderServerImpl;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.*;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;
import com.pelnotro.jyandroid.ForegroundService.UI.LayoutEditor;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.TouchDispatcher;
import app.event.KeyInputEvent;
import capture.ScreenCapture;
import core.ScreenCapturer;
import recognition.ImageMatcher;

/** The game's screen, drawn by the test, read by the recognition plug-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class RecognitionTest {
    private static final String GAME = PubgTypes.getDefaultPackageName();
    // Layout types: 0 scope, 1 aiming, 2 crouch, 3 prone, 4/5 slots, 8-13 accessories of slot 1 and 2
    private static final Rect SCOPE = new Rect(352, 12, 448, 108), AIMING = new Rect(670, 220, 730, 280),
            CROUCH = new Rect(715, 355, 765, 405), PRONE = new Rect(715, 295, 765, 345),
            SLOT1 = new Rect(240, 380, 360, 420), SLOT2 = new Rect(440, 380, 560, 420);
    private static final Rect[] PARTS = {new Rect(100, 150, 140, 190), new Rect(150, 150, 190, 190),
            new Rect(200, 150, 240, 190), new Rect(100, 220, 140, 260), new Rect(150, 220, 190, 260),
            new Rect(200, 220, 240, 260)};

    private MainService service;

    @Before
    public void setUp() {
        nu.pattern.OpenCV.loadLocally();
        TouchDispatcher.instance = null;
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        service = Robolectric.buildService(MainService.class).create().get();
    }

    /** The game becomes the service's target with a key map whose rects point into the frames. */
    private PubgPlugin startGame() throws Exception {
        KeymapRepository.getInstance().save(GAME, Map.of("layout", layout()));
        service.startConnection(GAME);
        PubgPlugin.follow(GAME, layout()); // no-op when the service has started it
        return PubgPlugin.getActive();
    }

    @After
    public void tearDown() {
        PubgPlugin.follow(null, null);
        try {
            ScreenCapturer.getInstance().setScreenDescriptor(null);
        } catch (RuntimeException closing) {
            // Robolectric on Java 17 can't close a descriptor without --add-opens java.base/java.io
        }
        ScreenCapture.getInstance().setFrame(null);
    }

    @Test
    public void gameFramesComeOutAsSlotWeaponScopeAimingPostureAndAccessories() throws Exception {
        Bitmap frame = frame(false), inventory = frame(true);
        template(frame, SLOT1, PubgExtension.buildWeaponDirectory() + "/M416.png");
        String parts = PubgExtension.buildAccessoryDirectory();
        template(inventory, PARTS[0], parts + "/muzzle/SUPPRESSOR.png");
        template(inventory, PARTS[1], parts + "/grip/VERTICAL.png");
        template(inventory, PARTS[2], parts + "/stock/STOCK.png");

        PubgPlugin plugin = startGame();
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        new AppBinderServerImpl().shareDescriptor(pipe[0]);
        DataOutputStream helper = new DataOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]));
        send(helper, frame);

        await(() -> plugin.engine.weapon == Optic.M416 && plugin.currentScope == Scope.X4
                && plugin.engine.posture == Posture.CROUCH && !plugin.weaponAbsent);
        assertEquals(SlotId.SLOT_1, plugin.getSlot());
        assertEquals(Scope.X4, plugin.engine.scope);
        assertFalse(plugin.scopeOpen);

        press(true);
        await(() -> plugin.scopeOpen);
        press(false);

        send(helper, inventory);
        await(() -> plugin.engine.muzzle == Muzzle.SUPPRESSOR);
        assertEquals(Grip.VERTICAL, plugin.engine.grip);
        assertEquals(AccessoryType.STOCK, plugin.engine.accessory);
        assertEquals(Optic.M416, plugin.engine.weapon);

        service.startConnection("com.example.other");
        PubgPlugin.follow("com.example.other", null);
        assertNull(PubgPlugin.getActive());
        assertFalse(plugin.extension.running);
    }

    @Test
    public void shippedLayoutStartsThePluginWithoutTheLayoutErrorAndWithTheFactoryStoreReady() throws Exception {
        Field store = ProFactoryBridge.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        service.startConnection(GAME);
        for (int i = 0; i < 5; i++) idle();
        assertNotNull(PubgPlugin.getActive());
        assertNotNull(store.get(null));
        assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    @Test
    public void emptyFrameChangesNothing() throws Exception {
        PubgPlugin plugin = startGame();
        ScreenCapture.getInstance().setFrame(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) idle();
        assertEquals(SlotId.NONE, plugin.getSlot());
        assertEquals(Optic.Empty, plugin.engine.weapon);
        assertNull(plugin.currentScope);
        assertEquals(Posture.STAND, plugin.engine.posture);
        assertTrue(plugin.weaponAbsent);
        assertFalse(plugin.scopeOpen);
    }

    @Test
    public void collectionModeSavedInTheEditorWritesWeaponAndScopePngs() throws Exception {
        Bitmap frame = frame(false);
        ScreenCapture.getInstance().setFrame(frame);
        startGame();
        // The user ticks collection in the layout editor and saves: the running game collects at once
        LayoutEditor editor = LayoutEditor.open(service);
        editor.collectImages.performClick();
        editor.save();
        editor.close();
        TouchDispatcher.getInstance().handleEvents(new LinkedList<>(List.of(
                new KeyInputEvent(KeyInputEvent.Source.KEYBOARD, -31, true),
                new KeyInputEvent(KeyInputEvent.Source.KEYBOARD, -32, true))));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Mat[] pngs = new Mat[2];
        await(() -> { // the weapon's PNG, then the scope's, each once complete
            File[] dirs = pictures.listFiles((d, n) -> n.startsWith("wps_"));
            if (dirs == null || dirs.length != 1) return false;
            pngs[1] = Imgcodecs.imread(new File(dirs[0], "s1.png").getPath());
            pngs[0] = Imgcodecs.imread(new File(dirs[0], "0.png").getPath());
            return !pngs[1].empty();
        });
        // Unticked and saved: it stops collecting
        editor = LayoutEditor.open(service);
        editor.collectImages.performClick();
        editor.save();
        editor.close();
        assertFalse(PubgPlugin.getActive().extension.isCollectImages());
        Mat weapon = pngs[0], scope = pngs[1];
        assertEquals(SLOT1.width() + "x" + SLOT1.height(), weapon.cols() + "x" + weapon.rows());
        assertEquals(SCOPE.width() + "x" + SCOPE.height(), scope.cols() + "x" + scope.rows());
        assertEquals(200, weapon.get(SLOT1.height() / 2, 1)[2], 0);
    }

    private static Map<String, Object> layout() {
        List<Map<String, Object>> components = new ArrayList<>();
        Rect[] rects = {SCOPE, AIMING, CROUCH, PRONE, SLOT1, SLOT2, null, null, PARTS[0], PARTS[1], PARTS[2], PARTS[3], PARTS[4], PARTS[5]};
        for (int type = 0; type < rects.length; type++) {
            if (rects[type] == null) continue;
            components.add(new HashMap<>(Map.of("type", type, "base:x", rects[type].centerX(), "base:y", rects[type].centerY(),
                    "base:width", rects[type].width(), "base:height", rects[type].height())));
        }
        return new HashMap<>(Map.of("components", components));
    }

    /** The game's screen: slot 1 active with its weapon, the "4x" scope, crouching, aiming; with the bag open, the X and accessories. */
    private static Bitmap frame(boolean inventory) throws Exception {
        Bitmap frame = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        fill(canvas, SLOT1, Color.rgb(200, 200, 200));
        for (int x = SLOT1.left + 10; x < SLOT1.right; x += 24) fill(canvas, new Rect(x, SLOT1.top + 8, x + 8, SLOT1.bottom - 8), Color.rgb(40, 40, 40));
        fill(canvas, SLOT2, Color.rgb(40, 40, 40));
        fill(canvas, SCOPE, Color.rgb(30, 30, 30));
        ScopeRulesTest.glyph(canvas, 4, SCOPE.centerX(), SCOPE.centerY());
        fill(canvas, AIMING, Color.WHITE);
        fill(canvas, CROUCH, Color.rgb(255, 200, 0));
        fill(canvas, PRONE, Color.rgb(90, 90, 90));
        if (inventory) {
            Rect x = InventoryGate.defaultRect(800, 450);
            Paint pen = new Paint();
            pen.setColor(Color.rgb(230, 230, 230));
            pen.setStrokeWidth(3);
            int a = x.width() / 4, b = x.width() - a;
            canvas.drawLine(x.left + a, x.top + a, x.left + b, x.top + b, pen);
            canvas.drawLine(x.left + b, x.top + a, x.left + a, x.top + b, pen);
            for (int i = 0; i < 3; i++) {
                fill(canvas, PARTS[i], Color.rgb(220, 220, 220));
                fill(canvas, new Rect(PARTS[i].left + 5 * (i + 1), PARTS[i].top + 4, PARTS[i].right - 4, PARTS[i].top + 24), Color.rgb(20, 60, 20));
            }
        }
        return frame;
    }

    static void fill(Canvas canvas, Rect rect, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(rect, paint);
    }

    /** Writes the crop as the collection mode writes its PNGs. */
    private static void template(Bitmap frame, Rect rect, String path) {
        new File(path).getParentFile().mkdirs();
        Mat mat = ImageMatcher.toMat(Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height()));
        assertTrue(Imgcodecs.imwrite(path, mat));
    }

    /** One frame as the elevated helper writes it: big-endian length, then JPEG. */
    private static void send(DataOutputStream helper, Bitmap frame) throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 100, jpg);
        helper.writeInt(jpg.size());
        helper.write(jpg.toByteArray());
        helper.flush();
    }

    private static void press(boolean pressed) {
        TouchDispatcher.getInstance().handleEvents(new LinkedList<>(List.of(new KeyInputEvent(KeyInputEvent.Source.MOUSE, 65534, pressed))));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) idle();
        assertTrue(condition.getAsBoolean());
    }
}
