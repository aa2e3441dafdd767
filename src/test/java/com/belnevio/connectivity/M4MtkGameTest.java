/*
 * Checks that pressing the game's launch button in Bluetooth mode builds a game session only in
 * the case the tests cover: one bonded M4 whose input device is external. Also pins the byte-level
 * rules of M4MtkKeyMap, M4MtkProfile and M4MtkKeys. The launch tests share openInBluetoothMode;
 * tearDown undoes its state only when screen was set. Key-map data is assembled from 14-byte
 * little-endian rows with row and rows, and idleCatching turns looper failures into stack-trace
 * text instead of throwing.
 */
package com.belnevio.connectivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.View;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.MainApp.DeviceActionListener;
import com.pelnotro.jyandroid.MainApp.MainActivity;
import com.pelnotro.jyandroid.MainApp.MainScreenTest;
import com.pelnotro.jyandroid.R;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth mode launch into M4MtkGame, and the key rules its notifications run through. */
@RunWith(RobolectricTestRunner.class)
public class M4MtkGameTest {
  private static final String GAME = "com.tencent.ig";
  private Application app;
  private ServiceController<MainService> service;
  private ActivityController<MainActivity> screen;
  private View launch;

  @Before
  public void setUp() { app = RuntimeEnvironment.getApplication(); }

  @After
  public void tearDown() {
    // Pure key-map tests never open a screen, so screen stays null and there is nothing to undo.
    // Otherwise the activity goes through pause, stop and destroy, then the service is destroyed
    // and mode 0 is selected again for later tests.
    if (screen == null) return;
    screen.pause().stop().destroy();
    service.destroy();
    ConnectionClient.select(app, 0);
  }

  /** The main screen in Bluetooth mode (2) with the game in its list, the service running. */
  private void openInBluetoothMode() {
    // The permission is granted before the service and the screen exist.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    service = Robolectric.buildService(MainService.class).create();
    MainScreenTest.installGame(GAME, "PUBG", null, true);
    // commit writes synchronously, so the game is stored as selected before the activity is built.
    app.getSharedPreferences("kv", Context.MODE_PRIVATE).edit().putStringSet("selected_games", Set.of(GAME)).commit();
    ConnectionClient.select(app, 2);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    // Setup must not throw on the looper; if it does, assertNull shows the captured trace.
    assertNull(idleCatching(200));
    // Takes the launch button from the first row of deviceTable.
    launch = screen.get().mainPageView.deviceTable.getChildAt(0).findViewById(R.id.launch_app_button);
  }

  @Test
  public void launchInBluetoothModeWithBondedM4ReachesStartWhichFindsIt() {
    openInBluetoothMode();
    // One bonded M4 whose same-named input device, id 11, is external.
    bond(input("AA:BB:CC:DD:EE:01", "M4_7A21", 11, true));
    launch.performClick();
    Intent game = shadowOf(app).getNextStartedActivity();
    while (game != null && !GAME.equals(game.getPackage())) game = shadowOf(app).getNextStartedActivity();
    assertNotNull("game launched", game);
    // start() builds the game session only for the device findActiveDevice returned; building it
    // fails on the session's blank UUIDs, which stay blank.
    String crash = idleCatching(300);
    assertNotNull("a session was built for the found device", crash);
    assertTrue(crash, crash.contains("M4MtkGame.<init>") && crash.contains("M4MtkBleSession"));
    // The backup directory is checked as a second sign that the session path ran; the next test
    // requires it to be absent.
    assertTrue(new File(app.getExternalFilesDir(null), "m4-profile-backups").isDirectory());
  }

  @Test
  public void launchWithoutOneUnambiguousM4StartsNothing() {
    openInBluetoothMode();
    // The listener is cast to DeviceActionListener so launchApp can be called once per case.
    DeviceActionListener listener = (DeviceActionListener) shadowOf(launch).getOnClickListener();
    // Nothing bonded; a bonded M4 whose input device is internal; two different matching M4s.
    List<Runnable> cases = List.of(
        () -> {},
        () -> bond(input("AA:BB:CC:DD:EE:02", "M4_0002", 12, false)),
        () -> bond(input("AA:BB:CC:DD:EE:03", "M4_0003", 13, true), input("AA:BB:CC:DD:EE:04", "M4_0004", 14, true)));
    // Cases build on each other: bond replaces the bonded set each time, but input devices added
    // earlier stay registered with InputManager.
    for (Runnable setup : cases) {
      setup.run();
      listener.launchApp();
      // In every case no looper task may throw and the backup directory must not exist.
      assertNull(idleCatching(300));
      assertFalse(new File(app.getExternalFilesDir(null), "m4-profile-backups").exists());
    }
  }

  @Test
  public void keyAtContactTakesOnlyPlainUnambiguousRowsAndPointerModeFiltersThem() {
    byte[] odd = row(300, 1800, 0x09, 0);
    odd[2] = 5; // a second position makes the row non-plain
    byte[] wheel = row(900, 900, 0xFA, 0);
    wheel[10] = 1; // wheel group
    // Ten rows: 0x04 alone at (1000,300), 0x05 and 0x06 five apart at (500,500) and (505,505),
    // 0x07 and 0x08 both at (200,200), 0x09 at (300,1500) plus the odd row, 0xE2 with flag 3,
    // 0xF0, and the wheel key 0xFA.
    M4MtkKeyMap map = M4MtkKeyMap.decode(rows(
        row(1000, 300, 0x04, 0), row(500, 500, 0x05, 0), row(505, 505, 0x06, 0),
        row(200, 200, 0x07, 0), row(200, 200, 0x08, 0), row(300, 1500, 0x09, 0), odd,
        row(700, 1900, 0xE2, 3), row(600, 1100, 0xF0, 0), wheel));
    // As M4MtkGame asks: sourceKeyAt(slot, A, B, pointer mode).
    assertEquals(0x04, map.sourceKeyAt(3, 1006, 294, false));
    // Reach around 0x04: (1006,294), six off on each axis, still matches, while (1007,300), seven
    // off in A, does not.
    assertEquals(0, map.sourceKeyAt(3, 1007, 300, false));
    assertEquals(0x05, map.sourceKeyAt(3, 497, 497, false));
    // (502,502) is in reach of both (500,500) and (505,505), so neither key is returned; (497,497)
    // reaches only 0x05.
    assertEquals("two keys in reach", 0, map.sourceKeyAt(3, 502, 502, false));
    assertEquals("shared position blocks", 0, map.sourceKeyAt(3, 200, 200, false));
    // 0x09 has a plain row at (300,1500), but its odd row makes even that position give 0.
    assertEquals("one odd row voids its key", 0, map.sourceKeyAt(3, 300, 1500, false));
    assertEquals(0xE2, map.sourceKeyAt(3, 700, 1900, false));
    // 0xE2 is the only row here with a nonzero flag (3), and it is the one reported as carrying
    // mouse motion.
    assertTrue(map.carriesMouseMotion(0xE2));
    assertFalse(map.carriesMouseMotion(0x04));
    // decode gives null for 13 bytes, one short of a row, and for a buffer whose only row is not
    // plain.
    assertNull(M4MtkKeyMap.decode(new byte[13]));
    assertNull(M4MtkKeyMap.decode(odd));
    // Pointer mode: slots 0 and 1 keep only wheel keys; mouse buttons are dropped on every slot.
    assertEquals(0xFA, map.sourceKeyAt(0, 900, 900, true));
    // (1000,300) gives 0x04 on slot 2 but 0 on slot 1 in pointer mode; 0xF0 at (600,1100) is
    // dropped on slot 3 only with pointer mode on.
    assertEquals(0, map.sourceKeyAt(1, 1000, 300, true));
    assertEquals(0x04, map.sourceKeyAt(2, 1000, 300, true));
    assertEquals(0, map.sourceKeyAt(3, 600, 1100, true));
    assertEquals(0xF0, map.sourceKeyAt(3, 600, 1100, false));
  }

  @Test
  public void readbackMayOnlyClearTheFlagsThatWereWritten() {
    byte[] wheel = row(900, 900, 0xFA, 0);
    wheel[10] = 1;
    byte[] written = rows(wheel, row(700, 1900, 0xE2, 3));
    byte[] cleared = written.clone();
    // Zeroes the wheel row's group byte 10 and the second row's flag at 14 + 13, since each row is
    // 14 bytes.
    cleared[10] = 0;
    cleared[14 + 13] = 0;
    assertTrue("device cleared both flags", M4MtkKeyMap.matchesReadback(cleared, written));
    // The arguments are swapped here, so the readback carries flags the written rows lack.
    assertFalse("device added flags", M4MtkKeyMap.matchesReadback(written, cleared));
    byte[] otherKey = written.clone();
    // A changed key byte in the first row, 0xFA to 0xFB, is refused, as is a readback cut to the
    // first row.
    otherKey[12] = (byte) 0xFB;
    assertFalse(M4MtkKeyMap.matchesReadback(otherKey, written));
    assertFalse(M4MtkKeyMap.matchesReadback(Arrays.copyOf(written, 14), written));
  }

  @Test
  public void profilePlanAddsMarkerRowsForLayoutKeysTheDeviceLacks() {
    byte[] device = rows(row(1000, 300, 0x04, 0));
    Map<String, Object> bindings = Map.of("layout", Map.of("components", List.of(
        Map.of("base:componentIdentifier", "com.pelnotro.app:button", "singleHotkeyProperty:first", 4),
        Map.of("base:componentIdentifier", "com.pelnotro.app:joystick", "joystick:northKeyCode", 26),
        Map.of("hotkeyProperty:hotkeys", List.of(21, 65534)))));
    // The plan keeps the device row and appends marker rows at (850,500) for 21 and at (850,526),
    // 26 further in B, for 0xF0. Key 4 is already present, and the joystick's 26 gets no row.
    M4MtkProfile.Plan plan = M4MtkProfile.prepare(device, bindings);
    assertTrue(plan.changed());
    assertEquals(Set.of(21, 0xF0), plan.replacedKeys);
    assertArrayEquals(rows(row(1000, 300, 0x04, 0), row(850, 500, 21, 0), row(850, 526, 0xF0, 0)), plan.records);
    M4MtkKeyMap written = M4MtkKeyMap.decode(plan.records);
    // Six off in each direction from (850,500) still lands on 21, the same reach the sourceKeyAt
    // checks show.
    assertEquals(21, written.keyAt(856, 494));
    assertEquals(0xF0, written.keyAt(850, 526));
    // Top-level components with a float keycode 4.0 already on the device leave the plan
    // unchanged; a layout with no components, or 13 device bytes, throws IllegalArgumentException.
    assertFalse(M4MtkProfile.prepare(device, Map.of("components", List.of(Map.of("keycode", 4.0)))).changed());
    assertThrows(IllegalArgumentException.class, () -> M4MtkProfile.prepare(device, Map.of("layout", Map.of())));
    assertThrows(IllegalArgumentException.class, () -> M4MtkProfile.prepare(new byte[13], bindings));
  }

  @Test
  public void keysHoldPerIdentifierAndDeferLeftReleaseToFrameEnd() {
    M4MtkKeys keys = new M4MtkKeys();
    List<String> sent = new ArrayList<>();
    // Records every call and refuses only code 7.
    M4MtkKeys.Sink sink = (code, down) -> sent.add(code + (down ? "+" : "-")) && code != 7;
    assertTrue(keys.handle(0, true, 4, sink));
    assertTrue(keys.handle(1, true, 4, sink));
    // Key 4 is held under ids 0 and 1; it goes down once and goes up only when the second id
    // releases.
    keys.handle(0, false, 0, sink);
    keys.handle(1, false, 0, sink);
    assertFalse("raw contact", keys.handle(2, true, 0, sink));
    assertFalse("keeps its first outcome", keys.handle(2, true, 5, sink));
    // The sink refused 7+, so releasing id 3 sends no 7-.
    assertTrue("refused press still consumed", keys.handle(3, true, 7, sink));
    keys.handle(3, false, 0, sink);
    // Id 4 presses and releases 0xF0 (240) within the frame, and id 5 presses it again before
    // finishFrame; no 240- goes out, and the left key stays held.
    keys.handle(4, true, 0xF0, sink);
    keys.handle(4, false, 0, sink);
    keys.handle(5, true, 0xF0, sink);
    keys.finishFrame(sink);
    assertTrue(keys.isLeftHeld());
    // Once id 5 releases, the next finishFrame sends the single 240-.
    keys.handle(5, false, 0, sink);
    keys.finishFrame(sink);
    assertEquals(List.of("4+", "4-", "7+", "240+", "240-"), sent);
  }

  private void bond(BluetoothDevice... devices) {
    // Replaces the adapter's whole bonded set; calling with no devices clears it.
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
  }

  /** A bonded device, with the input device of the same name (vendor 0x05D6, product 0x0402). */
  private BluetoothDevice input(String address, String name, int id, boolean external) {
    // Ids must differ per call, since every input device added stays registered for the rest of
    // the test.
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
        .setId(id).setName(name).setVendorId(0x05D6).setProductId(0x0402).setExternal(external).build());
    return device;
  }

  /** Idles the main looper in bounded steps; returns the stack trace of what a task threw, or null. */
  private static String idleCatching(long ms) {
    try {
      // Idles in 50 ms steps, so a throw stops at the step where it happened. ms is rounded up to
      // a multiple of 50; for example 300 gives six steps.
      for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      return null;
    } catch (Throwable thrown) {
      StringWriter trace = new StringWriter();
      thrown.printStackTrace(new PrintWriter(trace));
      return trace.toString();
    }
  }

  /** A 14-byte key-map row: first position (x, y), key and flag; the other positions zero. */
  private static byte[] row(int x, int y, int key, int flag) {
    // Positions are little-endian shorts, with x at bytes 0-1 and y at 6-7, key at 12 and flag at
    // 13; callers set bytes such as 2 and 10 directly. For example, row(1000, 300, 0x04, 0) begins
    // E8 03 and holds 2C 01 at offset 6.
    return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) x).putShort(6, (short) y)
        .put(12, (byte) key).put(13, (byte) flag).array();
  }

  private static byte[] rows(byte[]... rows) {
    // Concatenates rows in argument order. A row longer than 14 bytes overflows the buffer, and
    // shorter ones leave zero padding at the end.
    ByteBuffer all = ByteBuffer.allocate(rows.length * 14);
    for (byte[] row : rows) all.put(row);
    return all.array();
  }
}
