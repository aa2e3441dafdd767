/*
 * Drives MainActivity and the connection screens under Robolectric. Device lists and event frames
 * go in through ShizukuStandIn or AdbdStandIn, and the test checks the text lines the screens
 * show, the commands sent back and the home badge. Every test starts from setUp and ends with
 * tearDown, which disconnects AdbManager and waits for the client's IPC flag to drop. Screens are
 * read by a prefix search over their view trees with line and find. Asynchronous changes are
 * waited for with await, which alternates virtual looper time with short real sleeps.
 */
package com.belnevio.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotro.jyandroid.ADB.AdbManager;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.MainApp.MainActivity;
import com.pelnotro.jyandroid.R;

import hook.AppSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import stubs.adb.AdbdStandIn;
import stubs.adb.ShizukuStandIn;
import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.usb.M4WiredStandIn;

/** The home connection card, the connection screens and the wired M4 probe, with the helper played by the Shizuku stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
  /**
   * Each device line has six tab-separated fields led by the event node path and a sysfs path; the
   * USB lines sit under a usb1 platform path, the Bluetooth lines under a virtual uhid path.
   */
  private static final String USB_KEYBOARD = "/dev/input/event3\tusb-kbd\t/sys/devices/platform/usb1/1-1/1-1:1.0/0003:046D:C31C.0001/input/input3\tKeyboard\t3\tk";
  private static final String USB_MOUSE = "/dev/input/event4\tusb-mouse\t/sys/devices/platform/usb1/1-1/1-1:1.1/0003:046D:C077.0002/input/input4\tMouse\t3\tm";
  private static final String BT_KEYBOARD = "/dev/input/event12\tbt-kbd\t/sys/devices/virtual/misc/uhid/0005:046D:B342.0003/input/input12\tBT Keyboard\t5\tkv";
  private static final String BT_MOUSE = "/dev/input/event9\tbt-mouse\t/sys/devices/virtual/misc/uhid/0005:046D:B015.0004/input/input9\tBT Mouse\t5\tm";

  private Application app;
  /**
   * home and main are set only by showHome, so chooseMode and the badge lookups must come after
   * it.
   */
  private ActivityController<MainActivity> home;
  private MainActivity main;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Runs before every test, so each one begins with the key store installed, ShizukuStandIn
    // started, ConnectionClient initialised on the application and MainService created; only the
    // service's create step runs, not start or bind.
    AndroidKeyStoreStandIn.install(app);
    ShizukuStandIn.start();
    ConnectionClient.initialize(app);
    Robolectric.buildService(MainService.class).create();
  }

  @After
  public void tearDown() throws Exception {
    // After disconnecting, await polls ConnectionClient.current().ipcReady until it is false, so
    // the next setUp does not begin on a live link; if it stays true past 300 rounds, tearDown
    // itself fails.
    AdbManager.getInstance().disconnect();
    await(() -> !ConnectionClient.current().ipcReady);
  }

  private void showHome(int mode) {
    // The mode is selected before the activity is built, so MainActivity sees it from its first
    // onCreate; 600 ms of idling then lets posted work run before views are read.
    ConnectionClient.select(app, mode);
    home = Robolectric.buildActivity(MainActivity.class).setup();
    main = home.get();
    idle(600);
    // Drains every queued started-activity intent, so a later getNextStartedActivity returns only
    // the intent the test itself caused.
    while (shadowOf(main).getNextStartedActivity() != null) {
      // The licence gate's redirect is not what these tests look at.
    }
  }

  @Test
  public void connectionScreensShowCountsAsPipeFramesArrive() throws Exception {
    // Mode 0 on the home card, then mode 1 from the chooser: before AdbManager connects the
    // keyboard line shows the enable-waiting text, and after connecting it changes to plain
    // waiting.
    showHome(0);
    Activity hub = chooseMode(1);
    assertEquals("Klavye • Etkinleştirme bekleniyor", line(hub, "Klavye •"));
    AdbManager.getInstance().connect(app, true);
    await(() -> line(hub, "Klavye •").equals("Klavye • Bekleniyor"));
    // One DEVICES frame with two newline-separated lines, giving one keyboard and one mouse, each
    // counted as (1).
    ShizukuStandIn.send(ConnectionClient.DEVICES, (USB_KEYBOARD + "\n" + USB_MOUSE).getBytes(StandardCharsets.UTF_8));
    await(() -> line(hub, "Fare •").equals("Fare • Algılandı (1)"));
    assertEquals("Klavye • Algılandı (1)", line(hub, "Klavye •"));
    assertEquals("Fareyi hareket ettir veya bir tuşa bas", line(hub, "Fareyi"));
    // Waits until the command bytes ShizukuStandIn received name event4, the node from USB_MOUSE,
    // before any event is sent.
    await(() -> new String(ShizukuStandIn.commands(), StandardCharsets.UTF_8).contains("/dev/input/event4"));
    // A key from the captured keyboard: device 0, EV_KEY KEY_A down.
    ShizukuStandIn.send(ConnectionClient.EVENTS, ByteBuffer.allocate(8).put((byte) 0).put((byte) 1).putShort((short) 30).putInt(1).array());
    // Only the appearance of a line starting with the prefix is checked, not its text.
    await(() -> line(hub, "Giriş") != null);

    // A second chooser pick opens mode 2 while ShizukuStandIn still feeds frames; a keyboard-only
    // list leaves the mouse line waiting.
    Activity bluetooth = chooseMode(2);
    ShizukuStandIn.send(ConnectionClient.DEVICES, BT_KEYBOARD.getBytes(StandardCharsets.UTF_8));
    await(() -> line(bluetooth, "Klavye •").equals("Klavye • Algılandı (1)"));
    assertEquals("Fare • Bekleniyor", line(bluetooth, "Fare •"));
  }

  @Test
  public void bluetoothScreenOpensBothDevicesThroughWiredAdb() throws Exception {
    // connect is called with false here, unlike the first test, and every frame in this test goes
    // through AdbdStandIn.
    AdbdStandIn.start();
    showHome(0);
    Activity bluetooth = chooseMode(2);
    AdbManager.getInstance().connect(app, false);
    await(() -> line(bluetooth, "Klavye •").equals("Klavye • Bekleniyor"));
    AdbdStandIn.send(ConnectionClient.DEVICES, (BT_KEYBOARD + "\n" + BT_MOUSE).getBytes(StandardCharsets.UTF_8));
    // Both Bluetooth nodes, event9 from BT_MOUSE and event12 from BT_KEYBOARD, must appear among
    // the commands AdbdStandIn received.
    await(() -> new String(AdbdStandIn.commands(), StandardCharsets.UTF_8).contains("/dev/input/event9"));
    assertTrue(new String(AdbdStandIn.commands(), StandardCharsets.UTF_8).contains("/dev/input/event12"));
    // After another 600 ms AdbdStandIn must still report a connection and the mouse line must show
    // one device.
    idle(600);
    assertTrue(AdbdStandIn.connected());
    assertEquals("Fare • Algılandı (1)", line(bluetooth, "Fare •"));
  }

  @Test
  public void homeBadgeTurnsConnectedWhenBluetoothDeviceConnects() {
    showHome(2);
    // In mode 2 the bt44as badge starts at the waiting text.
    TextView pill = main.findViewById(R.id.bt44as);
    assertEquals("Bağlantı bekleniyor", pill.getText().toString());
    // Permission, an enabled adapter and profile 4 set to connected are all in place before focus
    // changes; the false-then-true pair replays a window regaining focus, and only after that is
    // the badge read.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    adapter.setEnabled(true);
    adapter.setProfileConnectionState(4, BluetoothProfile.STATE_CONNECTED);
    // Back from the Bluetooth settings: the window regains focus.
    home.windowFocusChanged(false);
    home.windowFocusChanged(true);
    idle(100);
    assertEquals("Bağlandı", pill.getText().toString());
  }

  @Test
  public void bluetoothQuickActionRunsPermissionEnableAndSettings() {
    // With the permission denied and the adapter off, the quick action has to pass through every
    // step: permission request, enable request, then Bluetooth settings.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    showHome(2);
    main.findViewById(R.id.bttisx).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertTrue(started.getBooleanExtra("bluetooth_from_home", false));
    ConnectionActivity quick = Robolectric.buildActivity(ConnectionActivity.class, started).setup().get();
    // The same code 1649 is passed back into onRequestPermissionsResult, so the two must match.
    assertEquals(1649, shadowOf(quick).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    quick.onRequestPermissionsResult(1649, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent enable = shadowOf(quick).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    // The adapter is switched on before the result arrives; the test then idles 4100 ms before
    // expecting the settings intent and a finishing screen.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(quick).receiveResult(enable, Activity.RESULT_OK, null);
    idle(4100);
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(quick).getNextStartedActivity().getAction());
    assertTrue(quick.isFinishing());
  }

  @Test
  public void switchingRecognitionModePersistsIt() {
    // Starting from DIRECT with PhoneByPhone makes the click change both persisted settings
    // visibly.
    AppSettings.getInstance().setInputMode(AppSettings.InputMode.DIRECT);
    AppSettings.getInstance().setConnectionType(AppSettings.ConnectionType.PhoneByPhone);
    showHome(0);
    // The row of the pager that holds the design settings page.
    View page = (View) main.findViewById(R.id.design_settings).getParent();
    // Climbs three parents from design_settings: one to the page, two more to the row searched for
    // the recognition option.
    ViewGroup row = (ViewGroup) page.getParent().getParent();
    // onDisconnected is called directly before the click; the test then expects the chooser
    // dialog, SCREEN_CAPTURE with Shizuku saved, and the design page gone.
    main.mainPageView.onDisconnected();
    idle(100);
    find(row, "Ekran tanıma").performClick();
    assertEquals("Tanıma modu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertEquals(AppSettings.InputMode.SCREEN_CAPTURE, AppSettings.getInstance().getInputMode());
    assertEquals(AppSettings.ConnectionType.Shizuku, AppSettings.getInstance().getConnectionType());
    assertEquals(View.GONE, page.getVisibility());
  }

  @Test
  @Config(shadows = M4WiredStandIn.Connection.class)
  public void wiredProbeLogsStandInStatus() throws Exception {
    // canLaunch is asserted after M4WiredStandIn.plug and the selection of mode 1, before the
    // probe starts.
    M4WiredStandIn.plug(app);
    ConnectionClient.select(app, 1);
    assertTrue(M4DirectTouch.canLaunch());
    M4WiredProbe.start(app);
    idle(1600);
    await(() -> log().contains("Owned M4 transfers="));
    // The bytes M4WiredStandIn recorded as requests must equal these five exactly.
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x84, 1, 0, 0}, M4WiredStandIn.requests());
    assertTrue(log().contains("M4 first status response"));
    // Passing log() as the message prints the whole GaspM4Wired log when the status line is
    // missing.
    assertTrue(log(), log().contains("status=1 key=1 mouse=1 move=1 mouseState=0 controller=1 usbController=1"));
  }

  /** Picks the mode on the home card's chooser and opens the connection screen it starts. */
  private Activity chooseMode(int mode) {
    // clickOnItem uses the mode as the list position, and the started intent must carry the same
    // number under "mode", so item order and mode numbers are tied.
    main.findViewById(R.id.statu).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(mode, started.getIntExtra("mode", -1));
    return Robolectric.buildActivity(ConnectionActivity.class, started).setup().get();
  }

  /**
   * Joins the GaspM4Wired messages in log order, one per line; it returns an empty string when
   * nothing was logged under that tag.
   */
  private static String log() {
    StringBuilder text = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GaspM4Wired")) text.append(item.msg).append('\n');
    return text.toString();
  }

  /** The text of the screen's line that starts with prefix, or null. */
  private static String line(Activity screen, String prefix) {
    TextView view = find(screen.getWindow().getDecorView(), prefix);
    return view == null ? null : view.getText().toString();
  }

  /**
   * Depth-first in child order, checking the root before its children; the first match ends the
   * search, so when two views share a prefix the one earlier in the tree wins. Views that are
   * neither text nor groups give null.
   */
  private static TextView find(View root, String prefix) {
    if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = find(((ViewGroup) root).getChildAt(i), prefix);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Up to 300 rounds, each idling the main looper 50 ms of virtual time and sleeping 20 ms of real
   * time for background threads; that bounds a wait at about 15 s of looper time and 6 s of wall
   * time, and the final assertTrue fails the test if the condition is still false.
   */
  static void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      idle(50);
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  static void idle(long millis) {
    // Advances the paused main looper by virtual time, running every task due within millis,
    // without sleeping.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
