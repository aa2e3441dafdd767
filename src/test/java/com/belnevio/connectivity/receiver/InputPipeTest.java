package com.belnevio.connectivity.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.core.TouchDispatcher;
import app.event.InputEvent;
import app.event.KeyInputEvent;
import app.event.MouseMoveEvent;
import app.event.WheelEvent;

import com.belnevio.connectivity.ConnectionClient;
import com.pelnotro.jyandroid.ADB.AdbManager;
import com.pelnotro.jyandroid.ForegroundService.MainService;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.adb.AdbdStandIn;
import touch.EventListListener;

/** Frames of the activated helper's input pipe (the adbd stand-in's helper stream) into TouchDispatcher. */
@RunWith(RobolectricTestRunner.class)
public class InputPipeTest {
  private static final int STATUS = 166;
  private final List<InputEvent> received = Collections.synchronizedList(new ArrayList<>());
  private final EventListListener recorder = events -> received.addAll(events);

  @After
  public void tearDown() throws Exception {
    TouchDispatcher.getInstance().removeListener(recorder);
    AdbManager.getInstance().disconnect();
    await(() -> !ConnectionClient.current().ipcReady);
  }

  @Test
  public void keyMouseAndWheelFramesReachDispatcherAndBarrierReleasesHeldKeys() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildService(MainService.class).create();
    TouchDispatcher.getInstance().addListenerFirst(recorder);
    AdbdStandIn.start();
    AdbManager.getInstance().connect(app, false);
    await(() -> ConnectionClient.current().ipcReady && AdbdStandIn.connected());

    // Before the helper accepts input, a key waits and the helper is asked for its status.
    AdbdStandIn.send(STATUS, ByteBuffer.allocate(5).putInt(5).put((byte) 0).array());
    int sent = AdbdStandIn.commands().length;
    AdbdStandIn.send(FrameRules.KEYS, key(0, 4, true));
    // The Android clock stands still here: queued input expires after 2.5 s of it.
    for (int i = 0; i < 500 && AdbdStandIn.commands().length < sent + 2; i++) Thread.sleep(10);
    assertEquals(3, AdbdStandIn.commands()[sent]);
    assertTrue(received.isEmpty());
    AdbdStandIn.send(STATUS, ByteBuffer.allocate(5).putInt(5).put((byte) 1).array());
    AdbdStandIn.send(FrameRules.MOUSE, ByteBuffer.allocate(8).putInt(5).putInt(-3).array());
    AdbdStandIn.send(FrameRules.WHEEL, ByteBuffer.allocate(4).putInt(-1).array());
    AdbdStandIn.send(FrameRules.KEYS, key(1, 0xFFFE, true));
    await(() -> received.size() >= 4);
    assertKey(received.get(0), KeyInputEvent.Source.KEYBOARD, 4, true);
    MouseMoveEvent move = (MouseMoveEvent) received.get(1);
    assertEquals(5, move.dx);
    assertEquals(-3, move.dy);
    assertEquals(-1, ((WheelEvent) received.get(2)).delta);
    assertKey(received.get(3), KeyInputEvent.Source.MOUSE, 0xFFFE, true);

    // A mode barrier releases both held keys, in press order.
    AdbdStandIn.send(FrameRules.BARRIER, ByteBuffer.allocate(8).putInt(1).putInt(6).array());
    await(() -> received.size() >= 6);
    assertKey(received.get(4), KeyInputEvent.Source.KEYBOARD, 4, false);
    assertKey(received.get(5), KeyInputEvent.Source.MOUSE, 0xFFFE, false);
    assertEquals(6, received.size());
  }

  private static byte[] key(int source, int usage, boolean pressed) {
    return ByteBuffer.allocate(6).put((byte) source).putInt(usage).put((byte) (pressed ? 1 : 0)).array();
  }

  private static void assertKey(InputEvent event, KeyInputEvent.Source source, int usage, boolean pressed) {
    KeyInputEvent key = (KeyInputEvent) event;
    assertEquals(source, key.source);
    assertEquals(usage, key.usage);
    assertEquals(pressed, key.pressed);
  }

  private static void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }
}
