package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.ServiceHub;
import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;
import com.pelnotro.jyandroid.ForegroundService.UI.VirtualMouseView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.event.InputEvent;
import codec.MouseCodec;
import codec.WheelCodec;
import stubs.input.InputSystemStandIn;
import touch.EventListListener;

/**
 * Keys and mouse, as the input pipe decodes them, through TouchDispatcher into touches at the
 * input-system stand-in, with PUBG Mobile's shipped layout loaded and the overlay active.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class InputPipelineTest {
  private static final String GAME = "com.tencent.ig";
  /**
   * Source byte of a key record.
   */
  private static final int KEYBOARD = 0, MOUSE = 1;
  private InputSystemStandIn input;
  private TouchDispatcher dispatcher;
  private ServiceController<MainService> service;

  @Before
  public void setUp() throws Exception {
    PackageInfo game = new PackageInfo();
    game.packageName = GAME;
    // Installed so that startConnection finds the game.
    Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
    // The launched game: its shipped layout is loaded and the overlay goes active
    service = Robolectric.buildService(MainService.class).create();
    service.get().startConnection(GAME);
    assertEquals(GAME, ServiceHub.getInstance().getProfile().packageName);
    input = InputSystemStandIn.start();
    dispatcher = TouchDispatcher.getInstance();
    // Drops any touches recorded before the test starts.
    input.clear();
  }

  @After
  public void tearDown() throws Exception {
    PubgPlugin.follow(null, null);  // its recognition threads end with it
    service.destroy();
    dispatcher.setActive(false);
    // A test that switched to pointer mode does not carry that mode into the next test.
    KeymapRepository.getInstance().enterCameraMode();
  }

  @Test
  public void keysAndMouseBecomeTouchesAtLayoutPositions() throws Exception {
    send(keys(KEYBOARD, 44, 1));  // space: jump button
    send(MouseCodec.decode(ints(30, -40)));  // the camera turns
    send(keys(KEYBOARD, 26, 1, KEYBOARD, 44, 0));  // W: joystick up
    send(WheelCodec.decode(ints(1)));  // wheel up: a tap
    send(keys(KEYBOARD, 26, 0, MOUSE, 65534, 1, MOUSE, 65534, 0));  // fire
    // Pointer ids are reused once released: the jump's id 0 serves the wheel tap and then the fire
    // touch, while the camera touch keeps id 1 throughout.
    assertEquals(List.of("DOWN 0 2200,880", "DOWN 1 1600,450", "MOVE 1 1630,410",
        "DOWN 2 330,760", "MOVE 2 330,580", "UP 0 2200,880", "DOWN 0 1050,950", "UP 0 1050,950",
        "UP 2 330,760", "DOWN 0 2050,700", "UP 0 2050,700"), input.await(11));
  }

  @Test
  public void mouseTurnsFreeLookWhileItsKeyIsHeld() throws Exception {
    send(keys(KEYBOARD, 226, 1));  // left Alt
    send(MouseCodec.decode(ints(10, 20)));
    send(keys(KEYBOARD, 226, 0));
    // Once Alt is released, the free-look touch lifts, and the next motion starts a camera touch
    // at 1600,450 that moves by 5,5.
    send(MouseCodec.decode(ints(5, 5)));
    assertEquals(List.of("DOWN 0 1800,300", "MOVE 0 1810,320", "UP 0 1810,320",
        "DOWN 0 1600,450", "MOVE 0 1605,455"), input.await(5));
  }

  @Test
  public void pointerModeMovesVirtualMouseAndClicksThere() throws Exception {
    send(keys(KEYBOARD, 53, 1, KEYBOARD, 53, 0));  // `: the virtual mouse at 1200,540
    // From 1200,540 the motion of 100,-40 brings the pointer to 1300,500, where the click goes
    // down; motion while the button is held moves that touch.
    send(MouseCodec.decode(ints(100, -40)));
    send(keys(MOUSE, 65534, 1));
    send(MouseCodec.decode(ints(10, 10)));
    send(keys(MOUSE, 65534, 0));
    assertEquals(List.of("DOWN 0 1300,500", "MOVE 0 1310,510", "UP 0 1310,510"), input.await(3));
    VirtualMouseView mouse = KeymapRepository.getInstance().mouseView;
    // Runs pending main-looper work so the view shows its new position.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(mouse.isAttachedToWindow());
    assertEquals(View.VISIBLE, mouse.getVisibility());
    assertEquals(new Point(1310, 510), mouse.getPosition());
    WindowManager.LayoutParams window = (WindowManager.LayoutParams) mouse.getLayoutParams();
    assertEquals(new Point(1310, 510), new Point(window.x, window.y));
    assertNotNull(((ImageView) mouse.pointerView).getDrawable());
  }

  @Test
  public void unboundKeyInjectsNothing() throws Exception {
    // Usages 16 and 65531 are unbound here, so they add no touches.
    send(keys(KEYBOARD, 16, 1, KEYBOARD, 16, 0, MOUSE, 65531, 1, MOUSE, 65531, 0));
    send(keys(KEYBOARD, 6, 1, KEYBOARD, 6, 0));  // C: crouch, the one bound key here
    assertEquals(List.of("DOWN 0 2050,990", "UP 0 2050,990"), input.await(2));
  }

  @Test
  public void inactiveOverlayReleasesHeldTouchesAndTakesNoPresses() throws Exception {
    send(keys(KEYBOARD, 21, 1));  // R held
    assertEquals(List.of("DOWN 0 1830,990"), input.await(1));
    // Deactivating releases the held R touch, and the presses sent while the dispatcher is
    // inactive add nothing.
    dispatcher.setActive(false);
    send(keys(KEYBOARD, 6, 1, KEYBOARD, 21, 0));
    // The inactive-period events must be handled before reactivation, or they could run while the
    // dispatcher is active.
    handled();
    dispatcher.setActive(true);
    send(keys(KEYBOARD, 29, 1));  // Z: prone
    assertEquals(List.of("DOWN 0 1830,990", "UP 0 1830,990", "DOWN 0 2250,990"), input.await(3));
  }

  @Test
  public void listenerAddedFirstTakesEventsBeforeOthersAndTheInjector() throws Exception {
    List<String> seen = new ArrayList<>();
    // first gets the higher hash, so hash order alone would put later ahead of it.
    Listener later = new Listener(1, "later", seen), first = new Listener(2, "first", seen);
    dispatcher.addListener(later);
    dispatcher.addListenerFirst(first);
    try {
      // first consumes this C batch, so neither later nor the injector sees it. After first is
      // removed, later returns false for Z, and Z reaches the injector.
      send(keys(KEYBOARD, 6, 1, KEYBOARD, 6, 0));
      handled();
      dispatcher.removeListener(first);
      send(keys(KEYBOARD, 29, 1));
      assertEquals(List.of("DOWN 0 2250,990"), input.await(1));
      synchronized (seen) {
        assertEquals(List.of("first", "later"), seen);
      }
    } finally {
      dispatcher.removeListener(later);
    }
  }

  // Consumes only while it is the first listener; its hash code fixes its place in hashed sets
  private static final class Listener implements EventListListener {
    private final int hash;
    private final String name;
    private final List<String> seen;

    Listener(int hash, String name, List<String> seen) {
      this.hash = hash;
      this.name = name;
      this.seen = seen;
    }

    @Override
    public boolean handleEvents(LinkedList<InputEvent> events) {
      synchronized (seen) {
        seen.add(name);
        // True only for the very first call across both listeners.
        return seen.size() == 1;
      }
    }

    @Override
    public int hashCode() {
      return hash;
    }
  }

  private void send(LinkedList<InputEvent> events) {
    // Each batch must be accepted by the dispatcher.
    assertTrue(dispatcher.handleEvents(events));
  }

  // Waits until the dispatcher's thread has handled what was sent
  private void handled() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The posted runnable queues behind the work already posted to the dispatcher's handler.
    dispatcher.handler.post(done::countDown);
    assertTrue(done.await(20, TimeUnit.SECONDS));
  }

  // Key records of the input pipe: source, usage, pressed (codec.KeymapRepository's format)
  private static LinkedList<InputEvent> keys(int... records) {
    // Each record is 6 bytes: a source byte, a big-endian 4-byte usage and a pressed byte, so
    // three records make 18 bytes.
    ByteBuffer frame = ByteBuffer.allocate(records.length / 3 * 6);
    for (int i = 0; i < records.length; i += 3) {
      frame.put((byte) records[i]).putInt(records[i + 1]).put((byte) records[i + 2]);
    }
    return codec.KeymapRepository.decode(frame.array());
  }

  private static byte[] ints(int... values) {
    // Each value is written as 4 big-endian bytes: ints(30, -40) gives 8 bytes.
    ByteBuffer frame = ByteBuffer.allocate(values.length * 4);
    for (int value : values) frame.putInt(value);
    return frame.array();
  }
}
