package com.belnevio.connectivity;

import app.event.WheelEvent;
import app.event.InputEvent;
import app.event.KeyInputEvent;

import app.inject.TouchInjector;

import touch.EventListListener;

import app.binding.FreeLookBinding;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import app.core.TouchDispatcher;

import app.event.EventSink;

import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.ServiceHub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import app.target.KeyMapRepository;

import app.target.LookTarget;

import app.target.MainCamera;

import app.target.JoystickTarget;

import app.inject.InputInjector;

import app.overlay.OverlayController;

import app.target.ActiveTarget;

import app.target.ControllerHub;

import app.binding.Binding;

/** Controls an external M4 device while one supported game owns focus. */
public final class M4MtkGame {
    private static final String TAG = "GaspM4Mtk";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Field GAME_RUNNING = runningField();

    private static final int CONTACT_TIMEOUT_MS = 500;
    private static final int START_TIMEOUT_MS = 12000;
    private static final int KEY_MAP_TIMEOUT_MS = 3000;
    private static final int KEY_MAP_WRITE_TIMEOUT_MS = 15000;

    private static final float JOYSTICK_CENTER_X = 0.20f;
    private static final float JOYSTICK_CENTER_Y = 0.76f;
    private static final float JOYSTICK_HALF_WIDTH = 0.045f;
    private static final float JOYSTICK_HALF_HEIGHT = 0.065f;
    private static final float JOYSTICK_LEFT_EDGE = 0.14f;

    private static M4MtkGame current;

    private final Context context;
    private final String target;
    private final M4MtkBleSession session;
    private final M4MtkCursor cursor;
    private final M4MtkStream stream = new M4MtkStream();
    private final M4MtkKeys keys = new M4MtkKeys();
    private final M4MtkKeys.Sink keyOutput = this::sendScorpionKey;
    private final M4MtkKeys editorKeys = new M4MtkKeys();
    private final M4MtkKeys.Sink editorOutput = this::sendEditorKey;
    private final int[] pointers = new int[6];
    private final boolean[] observedContacts = new boolean[6];
    private final boolean[] heldDuringLock = new boolean[6];
    private final float[] lastX = new float[6];
    private final float[] lastY = new float[6];
    private final long started = SystemClock.uptimeMillis();
    private final M4MtkCurveMarker curveMarker = new M4MtkCurveMarker();
    private final Runnable updateCurveMarker = this::refreshCurveMarker;
    private final int[] tracedContactStarts = new int[6];
    private final boolean[] loggedNotificationTypes = new boolean[256];
    private int screenWidth;
    private int screenHeight;
    private long lastReportedTime;
    private M4MtkKeyMap guideMap;
    private byte[] activeKeyMap;
    private Object activeLayout;
    private boolean keyMapWritesPaused;
    private boolean profileRequested;
    private boolean rowsRequested;
    private boolean gameplayInput;
    private boolean sawGame;
    private boolean contactSent;
    private boolean recoilMoved;
    private boolean traceNativeCamera;
    private Object recoilEngine;
    private Object originalRecoilOutput;
    private Object m4RecoilOutput;
    private int activeProfileSlot = -1;
    private long profileRequestDeadline;
    private boolean recoilActive;
    private boolean recoilNative;
    private JoystickTarget joystickTarget;
    private boolean joystickRejected;
    private float joystickAnchorX;
    private int joystickDirection = -1;
    private KeyMapUpdate writeTarget;
    private KeyMapRepository freeLookTarget;
    private LookTarget checkedLookTarget;
    private boolean checkedLookIsFree;
    private boolean observedFreeLookFrame;
    private final KeyMapRepository[] freeLookTargets = new KeyMapRepository[pointers.length];
    private final int[] freeLookRawX = new int[pointers.length];
    private final int[] freeLookRawY = new int[pointers.length];
    private int freeLookCommitSlot = -1;
    private MainCamera registeredCamera;
    private MainCamera nativeMainCamera;
    private Point lastReportedCameraStart;
    private int cameraPointer = -1;
    private boolean cameraMapped;
    private float cameraResumeX;
    private float cameraResumeY;

    private M4MtkGame(Context context, String target) {
        this.context = context;
        this.target = target;
        File backupDirectory = context.getExternalFilesDir("m4-profile-backups");
        // Profile writes stay off unless the opt-in marker file exists and the pause marker does
        // not; with no storage directory they are always off.
        keyMapWritesPaused = backupDirectory == null
                || new File(backupDirectory, "pause-profile-writes").exists()
                || !new File(backupDirectory, "enable-profile-writes").isFile();
        cursor = new M4MtkCursor(context);
        Arrays.fill(pointers, -1);
        session = new M4MtkBleSession(new M4MtkBleSession.Listener() {
            @Override
            public void onReady() {
                Log.i(TAG, "Game notification subscription ready");
            }

            @Override
            public void onNotification(byte[] value) {
                // Notifications arrive off the main thread; every handler and all session state
                // run on the main looper.
                MAIN.post(() -> receive(value));
            }

            @Override
            public void onClosed() {
                // A close from a session already replaced by a newer one must not tear down the
                // new session.
                MAIN.post(() -> { if (current == M4MtkGame.this) closeCurrent(); });
            }
        });
        if (backupDirectory != null && new File(backupDirectory, "read-only-session").exists()) {
            session.setReadOnly();
        }
    }

    public static void start(Context context, String target) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // At most one session exists: any previous one is closed before a new connect is
            // tried.
            closeCurrent();
            // Without the running-state field, the game state can never be read, so no session
            // starts.
            if (GAME_RUNNING == null || target == null || target.isEmpty()) return;
            try {
                M4MtkProbe.stop();
                BluetoothDevice device = M4MtkProbe.findActiveDevice(app);
                if (device == null) return;
                M4MtkGame game = new M4MtkGame(app, target);
                M4MtkBleSession session = game.session;
                String deviceName = device.getName();
                // Devices with these name prefixes get a read-only session with key-map writes
                // paused.
                if (deviceName != null && deviceName.startsWith("M3_")) {
                    session.setReadOnly();
                    game.keyMapWritesPaused = true;
                    Log.i(TAG, "Starting read-only M3 Bluetooth session");
                } else if (deviceName != null && deviceName.startsWith("M1Pro_")) {
                    session.setReadOnly();
                    game.keyMapWritesPaused = true;
                    Log.i(TAG, "Starting read-only M1 Pro Bluetooth session");
                }
                if (!session.connect(app, device)) return;
                // The session becomes current only after connect succeeds, so a failed connect
                // leaves nothing to close.
                current = game;
                MAIN.post(game::checkSession);
            } catch (SecurityException error) {
                Log.w(TAG, "Cannot start MTK game session", error);
            }
        });
    }

    public static void stop() {
        MAIN.post(M4MtkGame::closeCurrent);
    }

    private static void closeCurrent() {
        M4MtkGame game = current;
        current = null;
        if (game == null) return;
        game.cursor.hide();
        game.releaseContacts();
        game.session.close();
    }

    private static Field runningField() {
        try {
            Field field = MainService.class.getDeclaredField("gameRunning");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | SecurityException error) {
            Log.w(TAG, "Gasp2 game state unavailable", error);
            return null;
        }
    }

    private boolean gameRunning() {
        MainService service = MainService.getInstance();
        if (service == null || !target.equals(service.getTargetPackage())) return false;
        PowerManager power = context.getSystemService(PowerManager.class);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A screen that is off or locked counts as the game not running.
        if (power == null || !power.isInteractive() || keyguard == null || keyguard.isKeyguardLocked()) {
            return false;
        }
        try {
            return GAME_RUNNING.getBoolean(service);
        } catch (IllegalAccessException error) {
            return false;
        }
    }

    private void checkSession() {
        if (current != this) return;
        long now = SystemClock.uptimeMillis();
        if (gameRunning()) {
            sawGame = true;
            refreshGameplayInput();
            cursor.suppressLegacyPointer();
            // Profile reads and key-map writes happen only for this one target package.
            if ("com.tencent.ig".equals(target)) {
                if (writeTarget == null) {
                    requestProfile(now);
                    if (gameplayInput) applyGuideBindings(now);
                } else verifyKeyMapUpdate(now);
            }
        }
        else if (sawGame || now - started >= START_TIMEOUT_MS) {
            closeCurrent();
            return;
        }
        // With no packet for 500 ms, held contacts are released, but not during a key-map write,
        // shared recoil or a held left key.
        if (writeTarget == null && !recoilActive && !keys.isLeftHeld()
                && now - lastReportedTime >= CONTACT_TIMEOUT_MS) {
            releaseContacts();
            stream.reset();
        }
        // Polls every 125 ms; the chain stops once this instance is no longer current.
        MAIN.postDelayed(this::checkSession, 125);
    }

    private void receive(byte[] packet) {
        if (current != this || !gameRunning()) return;
        lastReportedTime = SystemClock.uptimeMillis();
        // Each 0xff-prefixed packet type is logged once; the array has 256 entries because the
        // type is an unsigned byte.
        if (packet.length >= 2 && (packet[0] & 0xff) == 0xff) {
            int type = packet[1] & 0xff;
            if (!loggedNotificationTypes[type]) {
                loggedNotificationTypes[type] = true;
                Log.i(TAG, "MTK packet type=" + type + ", bytes=" + packet.length);
            }
        }
        WindowManager windows = context.getSystemService(WindowManager.class);
        if (windows == null) return;
        Point screen = new Point();
        windows.getDefaultDisplay().getRealSize(screen);
        // Portrait or square screens drop all contacts, since the coordinate scaling assumes
        // landscape.
        if (screen.x <= screen.y) {
            cursor.hide();
            releaseContacts();
            stream.reset();
            return;
        }
        screenWidth = screen.x;
        screenHeight = screen.y;
        boolean gameplayMode = refreshGameplayInput();
        stream.accept(packet, (slot, touching, deviceY, deviceX) -> {
            // Contacts held across a lock or profile update stay ignored until lifted.
            if (writeTarget != null || heldDuringLock[slot]) {
                heldDuringLock[slot] = touching;
                return;
            }
            int sourceKey = sourceKey(slot, deviceY, deviceX);
            if (!gameplayMode) {
                observedContacts[slot] = touching;
                editorKeys.handle(slot, touching, sourceKey, editorOutput);
                return;
            }
            // Device X runs 0..2200 to the left..right edge. With a 2400 px wide screen, 1100 maps
            // to 1100 * 2399 / 2200 = 1199.5; values above 2200 clamp to 2399.
            float scaledX = Math.min(deviceX, 2200) * (screen.x - 1)
                    / 2200.0F;
            // Device Y is inverted: 1200 maps to the top row and 0 to the bottom. With a 1080 px
            // tall screen, 300 maps to 900 * 1079 / 1200 = 809.25.
            float scaledY = (1200 - Math.min(deviceY, 1200))
                    * (screen.y - 1) / 1200.0F;
            // Slot 1 falls in this region when it is within 1.5% of width around 2.4% and 2.5% of
            // height around 39%. On a 2400 px wide screen that is x from 21.6 to 93.6.
            boolean throwingKnifeCamera = slot == 1
                    && Math.abs(scaledX / screen.x - 0.024f) < 0.015f
                    && Math.abs(scaledY / screen.y - 0.39f) < 0.025f;
            traceContactStart(slot, touching, deviceY, deviceX, sourceKey);
            // Slot 2 goes to the joystick when it has no key mapping and has no source key, or it
            // already owns or was already rejected by the joystick.
            if (slot == 2 && !keys.isMapped(slot)
                    && (sourceKey == 0 || joystickTarget != null || joystickRejected)
                    && handleJoystick(touching, scaledX, scaledY, screen)) return;
            if (keys.handle(slot, touching, sourceKey, keyOutput)) {
                if (slot == 0 || guideMap == null
                        || !guideMap.carriesMouseMotion(keys.heldKey(slot))) {
                    clearFreeLookContact(slot);
                } else {
                    sendFreeLookMotion(slot, touching, deviceY, deviceX);
                }
                return;
            }
            // Slots 3 to 5 are only used through key mappings; unmapped touches on them are
            // dropped.
            if (slot >= 3) {
                clearFreeLookContact(slot);
                releaseContact(slot);
                return;
            }
            // Slot 0 tries free-look motion first and falls back to a raw touch contact.
            if (slot != 0 || !sendFreeLookMotion(slot, touching, deviceY, deviceX)) {
                if (slot == 0 && touching) releaseNativeMainCamera();
                sendContact(slot, touching, scaledX, scaledY);
            }
            // Shared recoil follows slot 1 only, and native recoil is driven by key events
            // instead.
            if (slot != 1 || recoilNative) return;
            if (!touching) {
                stopSharedRecoil(false);
            } else if (!recoilActive && pointers[slot] >= 0
                    && !cursor.isPointerMode() && throwingKnifeCamera) {
                startSharedRecoil(false);
            }
        }, (dataLength, frame) -> updateCursor(dataLength, frame, screen), this::acceptControl,
                () -> {
                    observedFreeLookFrame = false;
                    if (gameplayMode) keys.finishFrame(keyOutput); else editorKeys.finishFrame(editorOutput);
                });
    }

    private void updateCursor(int dataLength, byte[] packet, Point screen) {
        boolean cursorWasVisible = cursor.isPointerMode();
        cursor.accept(dataLength, packet, screen.x, screen.y);
        // Any switch between pointer and camera mode ends the slot 0 contact and free-look state,
        // so no contact spans both modes.
        if (cursorWasVisible != cursor.isPointerMode()) {
            releaseContact(0);
            releaseNativeMainCamera();
            clearFreeLookContacts();
        }
        if (!cursorWasVisible && cursor.isPointerMode()) {
            unregisterMainCamera();
            // Entering pointer mode lets go of the left key until it is really lifted and stops
            // any recoil contact.
            keys.releaseLeftUntilUp(keyOutput);
            if (recoilActive) {
                releaseContact(1);
                stopSharedRecoil(true);
            }
        }
    }

    private int sourceKey(int slot, int deviceY, int deviceX) {
        return guideMap == null ? 0
                : guideMap.sourceKeyAt(slot, deviceY, deviceX, cursor.isPointerMode());
    }

    /** Re-reads whether Scorpion gameplay input is active; on a change, releases and locks current contacts. */
    private boolean refreshGameplayInput() {
        boolean scorpionActive = InputInjector.instance().isActive();
        // On a mode change, contacts now down are marked so they are ignored until lifted.
        if (scorpionActive != gameplayInput) {
            for (int index = 0; index < pointers.length; index++) {
                heldDuringLock[index] |= observedContacts[index];
            }
            releaseContacts();
            checkedLookTarget = null;
            checkedLookIsFree = false;
            // On activation with no write running, the cached key map is discarded so the profile
            // is read again.
            if (scorpionActive && writeTarget == null && activeKeyMap != null) {
                activeLayout = null;
                activeKeyMap = null;
                profileRequested = false;
                rowsRequested = false;
                activeProfileSlot = -1;
            }
        }
        gameplayInput = scorpionActive;
        return scorpionActive;
    }

    private boolean sendEditorKey(int code, boolean down) {
        // Editor keys are only delivered while gameplay injection is off.
        if (InputInjector.instance().isActive()) return false;
        InputEvent event = scorpionInputEvent(code, down);
        // A null event is a key-up for a wheel code, which needs no event and counts as handled.
        if (event == null) return true;
        LinkedList<EventListListener> listeners = TouchDispatcher.getInstance().listeners;
        Object[] snapshot;
        synchronized (listeners) {
            // The listener list is copied under its lock; delivery happens outside it.
            snapshot = listeners.toArray();
        }
        // Only the first matching sink receives the event.
        for (Object listener : snapshot) {
            if (listener instanceof EventSink sink) {
                LinkedList<InputEvent> events = new LinkedList<>();
                events.add(event);
                sink.handleEvents(events);
                Log.i(TAG, "Scorpion editor key " + code + (down ? " down" : " up"));
                return true;
            }
        }
        return false;
    }

    private static InputEvent scorpionInputEvent(int identifier, boolean down) {
        int wheelDelta = M4MtkKeyMap.wheelDelta(identifier);
        if (wheelDelta != 0) {
            // Wheel codes send a single event on press and nothing on release.
            return down ? new WheelEvent(wheelDelta) : null;
        }
        int mouseButton = M4MtkKeyMap.scorpionMouseButton(identifier);
        if (mouseButton != 0) {
            return new KeyInputEvent(KeyInputEvent.Device.MOUSE, mouseButton, down);
        }
        // Keyboard codes are cut to their low 8 bits.
        return new KeyInputEvent(KeyInputEvent.Device.KEYBOARD, (byte) identifier, down);
    }

    private void traceContactStart(int slot, boolean touching, int deviceY, int deviceX, int sourceKey) {
        if (guideMap != null && touching && !observedContacts[slot]
                && tracedContactStarts[slot] < 80) {
            tracedContactStarts[slot]++;
            Log.d(TAG, "MTK contact start slot=" + slot + " x=" + deviceY
                    + " y=" + deviceX + " key=" + sourceKey);
        }
        observedContacts[slot] = touching;
    }

    private void requestProfile(long now) {
        // The slot comes from a status reply first; rows are requested only once a slot is known
        // and before the 3000 ms deadline.
        if (!profileRequested && session.requestStatus()) {
            profileRequested = true;
            profileRequestDeadline = now + KEY_MAP_TIMEOUT_MS;
        } else if (profileRequested && activeProfileSlot >= 0 && !rowsRequested
                && now < profileRequestDeadline && session.requestPubgKeyMap(activeProfileSlot)) {
            rowsRequested = true;
            profileRequestDeadline = now + KEY_MAP_TIMEOUT_MS;
        }
    }

    private void acceptControl(int messageType, byte[] packet) {
        if (writeTarget != null) {
            acceptKeyMapVerification(messageType, packet);
            return;
        }
        // Replies are used only while a request is open and within its 3000 ms window.
        if (!profileRequested || SystemClock.uptimeMillis() >= profileRequestDeadline) return;
        if (messageType == 4) {
            // Byte 11 of a status reply holds the active slot; only slots 0 to 7 are accepted.
            int slot = packet[11] & 0xff;
            if (slot < 8) activeProfileSlot = slot;
        }
        else if (messageType == 3 && rowsRequested && activeKeyMap == null) {
            saveKeyMapSnapshot(activeProfileSlot, "read", packet);
            M4MtkKeyMap map = M4MtkKeyMap.decode(packet);
            if (map != null) {
                activeKeyMap = packet;
                guideMap = map;
                Log.i(TAG, "Active MTK key map available");
            }
        }
    }

    private void applyGuideBindings(long now) {
        // No write starts while a key, recoil or any contact is held, so the device profile never
        // changes under a live touch.
        if (keyMapWritesPaused || activeKeyMap == null || keys.isLeftHeld() || recoilActive) return;
        ServiceHub.Profile profile = ServiceHub.getInstance().getProfile();
        Map bindings = profile == null
                ? null : profile.bindings;
        // Bindings are compared by identity; the same map object is never prepared twice.
        if (bindings == null || bindings == activeLayout) return;
        for (boolean held : observedContacts) if (held) return;
        // Recorded before preparing, so a map that fails to prepare is not retried every tick.
        activeLayout = bindings;
        try {
            M4MtkProfile.Plan plan = M4MtkProfile.prepare(activeKeyMap, bindings);
            if (!plan.changed()) {
                Log.i(TAG, "All active Scorpion inputs are already mapped on M4");
                return;
            }
            // A write reads status, then rows and compares them with the original. It then backs
            // up, writes, and reads back after one second. A bad readback is retried twice before
            // the original is written back.
            writeTarget = new KeyMapUpdate(activeProfileSlot, activeKeyMap, plan.records);
            writeTarget.stage = UpdateStep.REQUEST_STATUS;
            writeTarget.deadline = now + KEY_MAP_TIMEOUT_MS;
            Log.i(TAG, "Checking M4 profile for " + M4MtkProfile.sourceKeys(bindings).size()
                    + " Scorpion inputs, with aliases for " + plan.replacedKeys);
        } catch (IllegalArgumentException error) {
            Log.w(TAG, "Could not prepare M4 profile update", error);
        }
    }

    private void backUpKeyMap(int slot, byte[] message) throws IOException {
        File directory = context.getExternalFilesDir("m4-profile-backups");
        if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("M4 profile backup storage unavailable");
        }
        // A temp-file name keeps every backup distinct, so no earlier backup is overwritten.
        File backup = File.createTempFile("slot-" + slot + "-", ".bin", directory);
        try (FileOutputStream output = new FileOutputStream(backup)) {
            output.write(message);
            // Synced and read back before use; any difference aborts the write.
            output.getFD().sync();
        }
        if (!Arrays.equals(message, Files.readAllBytes(backup.toPath()))) {
            throw new IOException("M4 profile backup comparison failed");
        }
        Log.i(TAG, "Verified M4 profile backup " + backup.getName());
    }

    private void saveKeyMapSnapshot(int slot, String stage, byte[] message) {
        File directory = context.getExternalFilesDir("m4-profile-backups");
        if (directory == null || slot < 0 || slot >= 8) return;
        // Snapshots use a fixed name per slot and stage, so each one replaces the last.
        File snapshot = new File(directory, "slot-" + slot + "-" + stage + ".bin");
        try (FileOutputStream output = new FileOutputStream(snapshot)) {
            output.write(message);
        } catch (IOException error) {
            Log.w(TAG, "Could not save M4 profile readback", error);
        }
    }

    private void beginKeyMapWrite(KeyMapUpdate update, long now) {
        // While restoring, the original bytes are written instead of the replacement.
        byte[] message = update.restoring ? update.original : update.replacement;
        if (session.savePubgKeyMap(update.slot, message,
                saved -> MAIN.post(() -> {
                    // Late callbacks from a replaced or already advanced update are ignored.
                    if (current != this || writeTarget != update
                            || update.stage != UpdateStep.WRITING) return;
                    if (saved) {
                        update.checkingOriginal = false;
                        scheduleProfileReadback(update);
                    } else {
                        stopUnverifiedProfile("M4 profile transfer interrupted");
                    }
                }))) {
            // The stage moves only when the transfer was accepted. Otherwise it stays at
            // REQUEST_WRITE and is retried on the next tick until the deadline.
            update.stage = UpdateStep.WRITING;
            update.deadline = now + KEY_MAP_WRITE_TIMEOUT_MS;
        }
    }

    private void verifyKeyMapUpdate(long now) {
        KeyMapUpdate update = writeTarget;
        // Readbacks wait until readAfter, so the device has time to apply the write.
        if (now < update.readAfter) return;
        if (now >= update.deadline) {
            // A timeout before any write just drops the update; once a write has started, it
            // pauses writes and closes the session.
            if (update.checkingOriginal && update.stage != UpdateStep.WRITING) {
                writeTarget = null;
                Log.w(TAG, "M4 profile verification could not start a write");
            } else {
                stopUnverifiedProfile("M4 profile verification timed out");
            }
        } else if (update.stage == UpdateStep.REQUEST_STATUS
                && session.requestStatus()) {
            update.stage = UpdateStep.READ_STATUS;
            update.deadline = now + KEY_MAP_TIMEOUT_MS;
        } else if (update.stage == UpdateStep.REQUEST_ROWS
                && session.requestPubgKeyMap(update.slot)) {
            update.stage = UpdateStep.READ_ROWS;
            update.deadline = now + KEY_MAP_TIMEOUT_MS;
        } else if (update.stage == UpdateStep.REQUEST_WRITE) {
            beginKeyMapWrite(update, now);
        }
    }

    private void acceptKeyMapVerification(int messageType, byte[] packet) {
        KeyMapUpdate update = writeTarget;
        if (messageType == 4 && update.stage == UpdateStep.READ_STATUS) {
            // A different active slot means the rows would belong to another profile.
            if ((packet[11] & 0xff) != update.slot) {
                if (update.checkingOriginal) {
                    writeTarget = null;
                    activeKeyMap = null;
                    activeLayout = null;
                    profileRequested = false;
                    rowsRequested = false;
                    activeProfileSlot = -1;
                    Log.w(TAG, "M4's active slot changed before profile write");
                } else {
                    stopUnverifiedProfile("M4's active slot changed during profile update");
                }
                return;
            }
            update.stage = UpdateStep.REQUEST_ROWS;
            update.deadline = SystemClock.uptimeMillis() + KEY_MAP_TIMEOUT_MS;
        } else if (messageType == 3 && update.stage == UpdateStep.READ_ROWS) {
            saveKeyMapSnapshot(update.slot, update.checkingOriginal ? "before-write"
                    : update.restoring ? "restore-read" : "after-write", packet);
            if (update.checkingOriginal) {
                verifyOriginalKeyMap(update, packet);
                return;
            }
            byte[] expected = update.restoring ? update.original : update.replacement;
            boolean verified = update.restoring
                    ? Arrays.equals(packet, expected)
                    : M4MtkKeyMap.matchesReadback(packet, expected);
            // Retries 0 and 1 read back again; the third mismatch switches to restoring. A
            // readback that already equals the original is accepted as is.
            if (!verified && (!Arrays.equals(packet, update.original)
                    || update.verificationRetries < 2)) {
                if (!update.restoring) {
                    if (update.verificationRetries++ < 2) {
                        scheduleProfileReadback(update);
                    } else {
                        update.restoring = true;
                        update.verificationRetries = 0;
                        update.stage = UpdateStep.REQUEST_WRITE;
                        update.deadline = SystemClock.uptimeMillis() + KEY_MAP_TIMEOUT_MS;
                    }
                } else if (update.verificationRetries++ < 2) {
                    scheduleProfileReadback(update);
                } else {
                    stopUnverifiedProfile("M4 profile restoration did not match the backup");
                }
                return;
            }
            guideMap = M4MtkKeyMap.decode(packet);
            activeKeyMap = packet;
            writeTarget = null;
            Log.i(TAG, verified && !update.restoring
                    ? "M4 profile verified: active Scorpion inputs ready"
                    : "Verified original M4 profile");
        }
    }

    private void scheduleProfileReadback(KeyMapUpdate update) {
        update.stage = UpdateStep.REQUEST_STATUS;
        // Example: a readback scheduled at t = 5000 waits until 6000, with its deadline at 9000.
        update.readAfter = SystemClock.uptimeMillis() + 1_000;
        update.deadline = update.readAfter + KEY_MAP_TIMEOUT_MS;
    }

    private void verifyOriginalKeyMap(KeyMapUpdate update, byte[] readback) {
        // If the profile changed on the device, it is adopted and the bindings are prepared again
        // on the next tick.
        if (!Arrays.equals(readback, update.original)) {
            M4MtkKeyMap replacement = M4MtkKeyMap.decode(readback);
            if (replacement != null) {
                guideMap = replacement;
                activeKeyMap = readback;
                activeLayout = null;
            }
            writeTarget = null;
            Log.w(TAG, "M4 profile changed before write");
            return;
        }
        try {
            // The write proceeds only after the backup has been verified on disk.
            backUpKeyMap(update.slot, readback);
            update.stage = UpdateStep.REQUEST_WRITE;
            update.deadline = SystemClock.uptimeMillis() + KEY_MAP_TIMEOUT_MS;
        } catch (IOException error) {
            writeTarget = null;
            Log.w(TAG, "Could not verify M4 profile backup", error);
        }
    }

    private void stopUnverifiedProfile(String reason) {
        // The pause is written to the marker file read by the constructor, so it also holds for
        // later sessions.
        keyMapWritesPaused = true;
        File directory = context.getExternalFilesDir("m4-profile-backups");
        if (directory != null) {
            try (FileOutputStream output = new FileOutputStream(new File(directory, "pause-profile-writes"))) {
                output.write(1);
            } catch (IOException error) {
                Log.w(TAG, "Could not persist M4 profile write pause", error);
            }
        }
        Log.w(TAG, reason + "; saved M4 backup remains available");
        closeCurrent();
    }

    private boolean sendScorpionKey(int code, boolean down) {
        InputInjector injector = InputInjector.instance();
        boolean active = injector.isActive();
        // Presses need active injection and a profile; releases always go through, so no key stays
        // down.
        if (down && (!active || ServiceHub.getInstance().getProfile() == null)) return false;
        LinkedList<InputEvent> events = new LinkedList<>();
        InputEvent event = scorpionInputEvent(code, down);
        if (event == null) return true;
        events.add(event);
        int wheelDelta = M4MtkKeyMap.wheelDelta(code);
        if (wheelDelta != 0) {
            boolean delivered = TouchDispatcher.getInstance().handleEvents(events);
            if (delivered) Log.i(TAG, "Scorpion scroll delta=" + wheelDelta);
            return delivered;
        }
        int mouseButton = M4MtkKeyMap.scorpionMouseButton(code);
        // The left mouse button is the one that starts shared recoil.
        boolean recoil = code == M4MtkKeyMap.MOUSE_LEFT;
        if (mouseButton != 0 && down && !cursor.isPointerMode()) {
            cursor.selectCameraMode();
            if (recoil) {
                // A running non-native recoil is replaced by a native one.
                if (recoilActive && !recoilNative) {
                    releaseContact(1);
                    stopSharedRecoil(true);
                }
                startSharedRecoil(true);
            }
        }
        if (!active) {
            injector.send(events);
            if (recoil && recoilNative) stopSharedRecoil(true);
            return true;
        }
        boolean sent = TouchDispatcher.getInstance().handleEvents(events);
        // Native recoil ends on release or on a failed dispatch.
        if (recoil && recoilNative && (!down || !sent)) {
            stopSharedRecoil(!sent);
        }
        if (sent) Log.i(TAG, "Scorpion key " + code + (down ? " down" : " up"));
        return sent;
    }

    private boolean handleJoystick(boolean touching, float x, float y, Point screen) {
        if (!touching) {
            // Returns whether this handler owned the touch, so a lift that follows a rejection
            // falls through to other handling.
            boolean owned = joystickTarget != null;
            releaseJoystick();
            return owned;
        }
        if (joystickRejected) return false;
        float normalizedX = x / screen.x;
        // Y is measured upward from 76% of height; a touch is accepted between 69.5% and 82.5% of
        // height.
        float normalizedY = JOYSTICK_CENTER_Y - y / screen.y;
        if (joystickTarget == null) {
            ActiveTarget target = ControllerHub.shared().activeTarget();
            // Accepted X runs from 14% to 24.5% of width, and only while the active target is a
            // joystick.
            if (!(target instanceof JoystickTarget joystick)
                    || normalizedX < JOYSTICK_LEFT_EDGE
                    || normalizedX > JOYSTICK_CENTER_X + JOYSTICK_HALF_WIDTH
                    || Math.abs(normalizedY) > JOYSTICK_HALF_HEIGHT) {
                joystickRejected = true;
                return false;
            }
            // Touches left of 15.5% anchor at 15.5%, all others at the 20% centre.
            joystickAnchorX = normalizedX < 0.155f ? 0.155f : JOYSTICK_CENTER_X;
            joystickTarget = joystick;
        }
        double offsetX = normalizedX - joystickAnchorX;
        double offsetY = normalizedY;
        // Offsets under 0.042 are a dead zone that keeps the last direction.
        if (Math.hypot(offsetX, offsetY) >= 0.042) {
            // Eight 45 degree sectors: an offset of (0.05, 0.05) gives atan2 = pi/4, sector 1. A
            // result of -2 wraps to 6.
            int sector = (int)Math.round(Math.atan2(offsetY, offsetX) / (Math.PI / 4));
            sector = Math.floorMod(sector, 8);
            if (sector != joystickDirection) {
                joystickDirection = sector;
                double angle = sector * (Math.PI / 4);
                joystickTarget.setDirection(
                        (float)Math.cos(angle),
                        (float)Math.sin(angle));
                Log.i("GaspM4Joystick", "Shared profile direction=" + sector);
            }
        }
        return true;
    }

    private void releaseJoystick() {
        if (joystickTarget != null) {
            joystickTarget.setDirection(0f, 0f);
            joystickTarget = null;
        }
        joystickDirection = -1;
        joystickRejected = false;
    }

    private void sendContact(int slot, boolean touching, float x, float y) {
        int id = pointers[slot];
        if (!touching) {
            if (slot == 0 && id >= 0 && recoilActive && cameraMapped) {
                // Keep the camera contact down for the recoil motor.
                cameraPointer = id;
                pointers[0] = -1;
                cameraMapped = false;
            } else {
                releaseContact(slot);
            }
        } else if (id < 0) {
            if (slot == 0 && !cursor.isPointerMode()) {
                // A camera pointer held for recoil is reused, not started again.
                if (cameraPointer >= 0) {
                    pointers[slot] = cameraPointer;
                    cameraPointer = -1;
                } else {
                    Point cameraOrigin = cameraStart();
                    // The camera starts at the game camera origin when it is on screen, else at
                    // the touch point.
                    cameraResumeX = cameraOrigin != null ? cameraOrigin.x : x;
                    cameraResumeY = cameraOrigin != null ? cameraOrigin.y : y;
                    pointers[slot] = TouchInjector.getInstance().startContact(
                            cameraResumeX, cameraResumeY);
                }
                cameraMapped = pointers[slot] >= 0;
            } else {
                pointers[slot] = TouchInjector.getInstance().startContact(x, y);
            }
            lastX[slot] = x;
            lastY[slot] = y;
            if (!contactSent && pointers[slot] >= 0) {
                contactSent = true;
                Log.i(TAG, "First MTK contact sent to the game touch writer");
            }
        } else if (x != lastX[slot] || y != lastY[slot]) {
            if (slot == 0 && cameraMapped) {
                // Camera moves are relative to the resume point and clamped to the screen.
                cameraResumeX = Math.max(0.0F, Math.min(
                        screenWidth - 1, cameraResumeX + x - lastX[slot]));
                cameraResumeY = Math.max(0.0F, Math.min(
                        screenHeight - 1, cameraResumeY + y - lastY[slot]));
                TouchInjector.getInstance().moveContact(id, cameraResumeX, cameraResumeY);
            } else {
                TouchInjector.getInstance().moveContact(id, x, y);
            }
            lastX[slot] = x;
            lastY[slot] = y;
        }
    }

    private boolean sendFreeLookMotion(int slot, boolean touching, int deviceY, int deviceX) {
        if (!touching || cursor.isPointerMode()) {
            clearFreeLookContact(slot);
            return false;
        }
        OverlayController overlay = OverlayController.getInstance();
        KeyMapRepository target = activeFreeLook(overlay, slot == 0);
        if (target == null) {
            clearFreeLookContact(slot);
            return false;
        }
        synchronized (overlay.lock) {
            if (overlay.getActiveTarget() != target || !target.isReady()) {
                clearFreeLookContact(slot);
                return false;
            }
            releaseCameraContacts();
            int deltaX = deviceX - freeLookRawX[slot];
            // Raw Y grows the other way, so the vertical delta is old minus new.
            int deltaY = freeLookRawY[slot] - deviceY;
            // The first frame of a contact only records a baseline, and at most one move is
            // applied per frame.
            if (freeLookTargets[slot] == target && !observedFreeLookFrame
                    && (deltaX != 0 || deltaY != 0)) {
                boolean nativeCamera = selectNativeCamera(target);
                target.moveLook(deltaX, deltaY);
                observedFreeLookFrame = true;
                if (nativeCamera) {
                    if (!traceNativeCamera) {
                        traceNativeCamera = true;
                        Log.i(TAG, "Scorpion native camera received MTK mouse motion");
                    }
                } else if (freeLookTarget != target || freeLookCommitSlot != slot) {
                    freeLookTarget = target;
                    freeLookCommitSlot = slot;
                    Log.i(TAG, "Scorpion free look received MTK mouse motion slot="
                            + slot);
                }
            }
            freeLookTargets[slot] = target;
            freeLookRawX[slot] = deviceX;
            freeLookRawY[slot] = deviceY;
            return true;
        }
    }

    private void clearFreeLookContacts() {
        Arrays.fill(freeLookTargets, null);
        observedFreeLookFrame = false;
        freeLookTarget = null;
        freeLookCommitSlot = -1;
    }

    private void clearFreeLookContact(int slot) {
        freeLookTargets[slot] = null;
        if (freeLookCommitSlot == slot) {
            freeLookTarget = null;
            freeLookCommitSlot = -1;
        }
    }

    private KeyMapRepository activeFreeLook(OverlayController overlay, boolean registerCamera) {
        MainCamera camera = ControllerHub.shared().mainCamera();
        if (registerCamera) registerMainCamera(overlay, camera);
        LookTarget activeTarget;
        synchronized (overlay.lock) {
            activeTarget = overlay.getActiveTarget();
        }
        if (!(activeTarget instanceof KeyMapRepository target)) return null;
        // The main camera is only a free-look target for slot 0.
        if (target == camera) return registerCamera ? target : null;
        // The free-look check is cached per target and cleared on every mode change.
        if (target != checkedLookTarget) {
            checkedLookIsFree = isConfiguredFreeLook(target);
            checkedLookTarget = target;
        }
        return checkedLookIsFree ? target : null;
    }

    private void registerMainCamera(OverlayController overlay, MainCamera camera) {
        if (registeredCamera != null && registeredCamera != camera) {
            releaseNativeMainCamera();
            unregisterMainCamera();
        }
        if (camera == null) return;
        LinkedList cameras = overlay.getCameras();
        synchronized (cameras) {
            // Inserted at the front only when absent; only a camera added here is removed later.
            if (!cameras.contains(camera)) {
                overlay.addCamera(0, camera);
                registeredCamera = camera;
                Log.i(TAG, "Scorpion main camera registered for MTK camera mode");
            }
        }
    }

    private void unregisterMainCamera() {
        MainCamera camera = registeredCamera;
        registeredCamera = null;
        if (camera == null) return;
        OverlayController overlay = OverlayController.getInstance();
        LinkedList cameras = overlay.getCameras();
        synchronized (cameras) {
            if (cameras.contains(camera)) overlay.removeCamera(camera);
        }
    }

    private boolean isConfiguredFreeLook(LookTarget lookTarget) {
        InputInjector injector = InputInjector.instance();
        // The injector's lock is taken before its monitor.
        synchronized (injector.lock) {
            synchronized (injector) {
                for (Map<Integer, LinkedList<Binding>> deviceBindings : injector.bindings.values()) {
                    for (LinkedList<Binding> keyBindings : deviceBindings.values()) {
                        for (Binding binding : keyBindings) {
                            if (binding instanceof FreeLookBinding freeLook
                                    && freeLook.look == lookTarget) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void releaseCameraContacts() {
        releaseContact(0);
        if (cameraPointer >= 0) {
            int id = cameraPointer;
            cameraPointer = -1;
            TouchInjector.getInstance().endContact(id, cameraResumeX, cameraResumeY);
        }
    }

    private boolean selectNativeCamera(KeyMapRepository target) {
        MainCamera mainCamera = ControllerHub.shared().mainCamera();
        if (nativeMainCamera != target) releaseNativeMainCamera();
        if (target == mainCamera) {
            nativeMainCamera = mainCamera;
            return true;
        }
        return false;
    }

    private void releaseNativeMainCamera() {
        MainCamera camera = nativeMainCamera;
        nativeMainCamera = null;
        if (camera == null) return;
        synchronized (camera.lock) {
            if (camera.held) camera.release();
        }
    }

    private Point cameraStart() {
        MainCamera mainCamera = ControllerHub.shared().mainCamera();
        Point origin = mainCamera == null ? null : mainCamera.getOrigin();
        if (origin == null || origin.x < 0 || origin.x >= screenWidth
                || origin.y < 0 || origin.y >= screenHeight) return null;
        if (!origin.equals(lastReportedCameraStart)) {
            lastReportedCameraStart = new Point(origin.x, origin.y);
            Log.i(TAG, "Active Scorpion camera origin " + origin.x + "," + origin.y);
        }
        return origin;
    }

    /** Hooks the shared PUBG recoil motor and redirects its camera output to M4 contacts. */
    private void startSharedRecoil(boolean nativeRecoil) {
        // Recoil needs the recoil profile to be on the device.
        if (recoilActive || !session.recoilProfileWritten()) return;
        try {
            bindRecoilOutput();
            if (recoilEngine == null) return;
            recoilActive = true;
            recoilNative = nativeRecoil;
            recoilMoved = false;
            if (!cameraMapped) {
                cameraResumeX = lastX[0];
                cameraResumeY = lastY[0];
            }
            if (!nativeRecoil) {
                // The field is forced true only around the call and restored in finally, even if
                // the call throws.
                Object motor = recoilEngine.getClass().getField("motor").get(recoilEngine);
                Field triggerField = motor.getClass().getField("trigger");
                synchronized (motor) {
                    boolean previous = triggerField.getBoolean(motor);
                    try {
                        triggerField.setBoolean(motor, true);
                        recoilEngine.getClass().getMethod("play", boolean.class)
                                .invoke(recoilEngine, true);
                    } finally {
                        triggerField.setBoolean(motor, previous);
                    }
                }
            }
            MAIN.post(updateCurveMarker);
            Log.i("GaspM4FireTrace", "Shared PUBG motor attached native=" + nativeRecoil);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("GaspM4FireTrace", "Cannot connect shared PUBG motor", error);
            stopSharedRecoil(true);
        }
    }

    /** Detaches the shared recoil motor and restores its original output. */
    private void stopSharedRecoil(boolean stopMotor) {
        if (recoilEngine == null) return;
        MAIN.removeCallbacks(updateCurveMarker);
        curveMarker.clear();
        // Non-native recoil always stops the motor; native recoil stops it only when asked.
        boolean stop = stopMotor || !recoilNative;
        recoilActive = false;
        recoilNative = false;
        try {
            unbindRecoilOutput(stop);
            Log.i("GaspM4FireTrace", "Shared PUBG motor detached");
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("GaspM4FireTrace", "Cannot detach shared PUBG motor", error);
        }
    }

    private void bindRecoilOutput() throws ReflectiveOperationException {
        Class<?> pluginClass = Class.forName("com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin");
        Object activePlugin = pluginClass.getMethod("getActive").invoke(null);
        Set<?> plugins = (Set<?>)pluginClass.getField("running").get(activePlugin);
        for (Object holder : plugins.toArray()) {
            Object plugin = holder.getClass().getMethod("getValue").invoke(holder);
            // Only the first matching plugin is bound; a null engine or output leaves recoilEngine
            // null, so recoil does not start.
            if (plugin == null || !plugin.getClass().getName().endsWith(".PubgPlugin")) continue;
            Object extension = plugin.getClass().getField("extension").get(plugin);
            Object engine = extension.getClass().getField("engine").get(extension);
            if (engine == null) return;
            Field outputField = engine.getClass().getField("output");
            Object original = outputField.get(engine);
            if (original == null) return;
            Object proxy = Proxy.newProxyInstance(
                    outputField.getType().getClassLoader(),
                    new Class<?>[]{outputField.getType()},
                    (instance, method, args) -> {
                        // Every call except two-argument move goes to the original output.
                        if (!method.getName().equals("move") || method.getParameterCount() != 2) {
                            return method.invoke(original, args);
                        }
                        int x = (Integer)args[0];
                        int y = (Integer)args[1];
                        // Moves are applied on the main thread and dropped once this proxy has
                        // been replaced.
                        MAIN.post(() -> {
                            if (m4RecoilOutput == instance) {
                                sendRecoilMovement(x, y);
                            }
                        });
                        return null;
                    });
            outputField.set(engine, proxy);
            recoilEngine = engine;
            originalRecoilOutput = original;
            m4RecoilOutput = proxy;
            return;
        }
    }

    private void unbindRecoilOutput(boolean stopMotor) throws ReflectiveOperationException {
        try {
            if (cameraPointer >= 0) {
                int id = cameraPointer;
                cameraPointer = -1;
                TouchInjector.getInstance().endContact(id, cameraResumeX, cameraResumeY);
            }
        } finally {
            Field outputField = recoilEngine.getClass().getField("output");
            if (stopMotor) {
                try {
                    recoilEngine.getClass().getMethod("play", boolean.class)
                            .invoke(recoilEngine, false);
                } finally {
                    try {
                        // The original output is put back only if our proxy is still installed.
                        if (outputField.get(recoilEngine) == m4RecoilOutput) {
                            outputField.set(recoilEngine, originalRecoilOutput);
                        }
                    } finally {
                        recoilEngine = null;
                        originalRecoilOutput = null;
                        m4RecoilOutput = null;
                    }
                }
            } else {
                try {
                    if (outputField.get(recoilEngine) == m4RecoilOutput) {
                        outputField.set(recoilEngine, originalRecoilOutput);
                    }
                } finally {
                    recoilEngine = null;
                    originalRecoilOutput = null;
                    m4RecoilOutput = null;
                }
            }
        }
    }

    /** Applies a recoil step through Scorpion's native camera when possible, else through a raw touch contact. */
    private void sendRecoilMovement(int dx, int dy) {
        if (!recoilActive || current != this || !gameRunning() || cursor.isPointerMode()) return;
        if (sendNativeRecoilMovement(dx, dy)) {
            traceRecoilMovement(true);
            return;
        }
        releaseNativeMainCamera();
        // A live slot 0 contact carries the recoil, and any parked camera pointer is ended first.
        if (pointers[0] >= 0) {
            if (cameraPointer >= 0) {
                TouchInjector.getInstance().endContact(
                        cameraPointer, cameraResumeX, cameraResumeY);
                cameraPointer = -1;
            }
            cameraResumeX = Math.max(0, Math.min(
                    screenWidth - 1, cameraResumeX + dx));
            cameraResumeY = Math.max(0, Math.min(
                    screenHeight - 1, cameraResumeY + dy));
            cameraMapped = true;
            TouchInjector.getInstance().moveContact(
                    pointers[0], cameraResumeX, cameraResumeY);
            traceRecoilMovement(false);
            return;
        }
        if (cameraPointer < 0) {
            Point origin = cameraStart();
            // Without an on-screen camera origin the step is dropped.
            if (origin == null) return;
            cameraResumeX = origin.x;
            cameraResumeY = origin.y;
            cameraPointer = TouchInjector.getInstance().startContact(
                    cameraResumeX, cameraResumeY);
        }
        if (cameraPointer >= 0) {
            cameraResumeX = Math.max(0, Math.min(
                    screenWidth - 1, cameraResumeX + dx));
            cameraResumeY = Math.max(0, Math.min(
                    screenHeight - 1, cameraResumeY + dy));
            TouchInjector.getInstance().moveContact(
                    cameraPointer, cameraResumeX, cameraResumeY);
            traceRecoilMovement(false);
        }
    }

    private boolean sendNativeRecoilMovement(int dx, int dy) {
        OverlayController overlay = OverlayController.getInstance();
        KeyMapRepository target = activeFreeLook(overlay, true);
        if (target == null) return false;
        synchronized (overlay.lock) {
            if (overlay.getActiveTarget() != target || !target.isReady()) return false;
            releaseCameraContacts();
            selectNativeCamera(target);
            target.moveNative(dx, dy);
            return true;
        }
    }

    private void traceRecoilMovement(boolean nativeCamera) {
        if (recoilMoved) return;
        recoilMoved = true;
        Log.i("GaspM4FireTrace", nativeCamera
                ? "Shared PUBG motor used Scorpion camera output"
                : "Shared PUBG motor used raw camera fallback");
        traceRecoilCurve();
    }

    /** Keeps the curve marker in step with the recoil engine while shared recoil runs. */
    private void refreshCurveMarker() {
        if (current != this || !recoilActive) return;
        curveMarker.update(recoilEngine);
        // Refreshes every 50 ms while recoil runs.
        MAIN.postDelayed(updateCurveMarker, 50);
    }

    private void traceRecoilCurve() {
        Object engine = recoilEngine;
        if (engine == null) return;
        try {
            Object node = engine.getClass().getMethod("curve").invoke(engine);
            if (node == null) return;
            Field valueField = node.getClass().getField("value");
            Field next = node.getClass().getField("next");
            int points = 0;
            double minimum = valueField.getDouble(node);
            double maximum = minimum;
            // Capped at 2048 nodes, so the loop ends even on a very long or circular chain.
            while (node != null && points < 2_048) {
                double value = valueField.getDouble(node);
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
                node = next.get(node);
                points++;
            }
            Object settings = engine.getClass().getField("config").get(engine);
            Object state = settings.getClass().getField("plugin").get(settings);
            boolean adsActive = state.getClass().getField("scopeOpen").getBoolean(state);
            Log.i("GaspM4FireTrace", "Scorpion playback samples=" + points
                    + " range=" + minimum + ".." + maximum + " ADS=" + adsActive);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("GaspM4FireTrace", "Scorpion playback samples unavailable", error);
        }
    }

    private void releaseContacts() {
        clearFreeLookContacts();
        releaseNativeMainCamera();
        unregisterMainCamera();
        stopSharedRecoil(true);
        keys.clear(keyOutput);
        editorKeys.clear(editorOutput);
        Arrays.fill(observedContacts, false);
        releaseJoystick();
        for (int slot = 0; slot < pointers.length; slot++) releaseContact(slot);
    }

    private void releaseContact(int slot) {
        int id = pointers[slot];
        if (id < 0) return;
        pointers[slot] = -1;
        // A mapped camera contact ends at its resume point, not at the last raw touch.
        boolean paused = slot == 0 && cameraMapped;
        if (paused) cameraMapped = false;
        TouchInjector.getInstance().endContact(
                id, paused ? cameraResumeX : lastX[slot],
                paused ? cameraResumeY : lastY[slot]);
    }

    private enum UpdateStep {
        REQUEST_STATUS,
        READ_STATUS,
        REQUEST_ROWS,
        READ_ROWS,
        REQUEST_WRITE,
        WRITING
    }

    private static final class KeyMapUpdate {
        final int slot;
        final byte[] original;
        final byte[] replacement;
        UpdateStep stage;
        long deadline;
        long readAfter;
        /**
         * True until the first write completes; it selects the before-write comparison and backup.
         */
        boolean checkingOriginal = true;
        boolean restoring;
        int verificationRetries;

        KeyMapUpdate(int slot, byte[] original, byte[] replacement) {
            this.slot = slot;
            this.original = original;
            this.replacement = replacement;
        }
    }
}
