/*
 * Drives MainService under Robolectric with a simulated USB adapter. The tests check three things:
 * the main page's search finds the adapter, shows its model and firmware version, and loses the
 * connection on detach; an offered firmware raises the update badge and the OTA screen flashes the
 * adapter; and an image for another model ends in failure. Each test gets a fresh service and
 * adapter from setUp, and tearDown releases them and puts the shared device mode back. Background
 * work is awaited with until, which advances the main looper in small time steps while the test
 * thread sleeps.
 */
package com.pelnotro.jyandroid.ForegroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.mode.DeviceMode;
import app.usb.ConnectionStateHelper;
import app.usb.FirmwareUpdater;

import com.pelnotro.jyandroid.MainApp.MainActivity;
import com.pelnotro.jyandroid.MainApp.MainPageView;
import com.pelnotro.jyandroid.MainApp.OTAActivity;
import com.pelnotro.jyandroid.base.util.AppUtils;

import hook.AppSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.update.UpdateServerStandIn;
import stubs.usb.VendorAdapterStandIn;

/** MainService with the vendor adapter stand-in: device search, connection state, firmware badge and OTA. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
  private Application app;
  private ServiceController<MainService> service;
  private VendorAdapterStandIn adapter;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    UpdateServerStandIn.start();
    // Set before create(), so the service starts with every permission the helper lists already
    // granted and with Bluetooth on.
    shadowOf(app).grantPermissions(AppUtils.PermissionHelper.permissions());
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    service = Robolectric.buildService(MainService.class).create();
    // The adapter is only built here. Each test attaches it when the scenario needs it, and
    // tearDown detaches whichever adapter the field holds.
    adapter = new VendorAdapterStandIn(app, 1, 1, 2);
  }

  @After
  public void tearDown() {
    adapter.detach();
    service.destroy();
    // Device mode sits in AppSettings' single instance and outlives the test, so it goes back to
    // WangzuoMode rather than carrying the search test's ShoucuoMode into the next test.
    AppSettings.getInstance().setDeviceMode(DeviceMode.WangzuoMode);
  }

  @Test
  public void searchFindsAdapterThenShowsFirmwareVersionAndLosesItWhenDetached() throws Exception {
    // Set before the main page is built, so the page starts in this mode.
    AppSettings.getInstance().setDeviceMode(DeviceMode.ShoucuoMode);
    MainPageView page = mainPage();
    assertEquals("状态：未连接", page.statusText.getText().toString());

    page.searchButton.performClick();
    assertEquals("正在搜索...", page.statusText.getText().toString());
    // Attaching only after the click makes the search see the adapter arrive, rather than find it
    // already present.
    adapter.attach();
    until(() -> page.searchState.isConnected());
    String name = ConnectionStateHelper.getName(ConnectionStateHelper.DeviceModel.LIE_YING2_PRO);
    assertEquals("状态：" + name, page.statusText.getText().toString());
    assertEquals("已连接", page.searchButton.getText().toString());

    // The version text may appear anywhere under the root, so shows walks the whole view tree.
    page.statusText.performClick();
    assertTrue(shows(page.getRootView(), "固件版本：0102"));

    adapter.detach();
    until(() -> !page.searchState.isConnected());
    assertEquals("状态：未连接", page.statusText.getText().toString());
    // After detach the service holds no USB connection at all, not just a disconnected state on
    // the page.
    assertEquals(null, service.get().getUsbConnectionInstance());
  }

  @Test
  public void offeredFirmwareShowsBadgeAndOtaFlashesAdapter() throws Exception {
    adapter.attach();
    MainPageView page = mainPage();
    // Here the adapter is attached before the page is built. The badge turns visible only once the
    // background firmware check has finished.
    until(() -> page.updateBadge.getVisibility() == View.VISIBLE);

    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    page.upgradeView.performClick();
    // Confirms the dialog opened by the upgrade click; find returns the button latest in child
    // order when several share the label.
    click(page.getRootView(), "确定");
    Intent started; // skipping the licence gate's redirects
    // Started intents are drained in order until the OTA activity's. If none matches, started ends
    // as null and the next line throws a NullPointerException.
    do started = shadowOf(app).getNextStartedActivity();
    while (started != null && !OTAActivity.class.getName().equals(started.getComponent().getClassName()));
    FirmwareUpdater.FirmwareInfo info = (FirmwareUpdater.FirmwareInfo) started.getSerializableExtra("updateInfo");
    // The offered firmware is minor 3, one above the 0102 the adapter reported.
    assertEquals(3, info.minorVersion);

    OTAActivity ota = Robolectric.buildActivity(OTAActivity.class, started).setup().get();
    // The done button is enabled at the end of the update whether it succeeded or failed, as the
    // broken-image test also relies on.
    until(() -> ota.doneButton.isEnabled());
    assertEquals("升级成功，固件版本：0103", ota.statusText.getText().toString());
    assertEquals(100, ota.progressBar.getProgress());
    // The adapter's own minor proves the image actually reached it, not just that the screen
    // reported success.
    assertEquals(3, adapter.minor);
  }

  @Test
  public void brokenImageEndsInFailure() throws Exception {
    // Replaces setUp's adapter, which is never attached; tearDown then detaches this one.
    adapter = new VendorAdapterStandIn(app, 2, 1, 2);
    adapter.attach();
    // The OTA screen is opened only once the service reports a vendor state for the attached
    // adapter.
    until(() -> service.get().getVendorState() != null);
    FirmwareUpdater.FirmwareInfo info = new FirmwareUpdater.FirmwareInfo();
    info.message = "";
    // Read from the source tree relative to the working directory, so the test must run from the
    // module root.
    String server = new JSONObject(Files.readString(Path.of("src/main/assets/server.json"))).getString("updateUrl");
    info.downloadUrl = server + "/firmware.bin?type=1"; // an image for another model
    OTAActivity ota = Robolectric.buildActivity(OTAActivity.class,
        new Intent(app, OTAActivity.class).putExtra("updateInfo", info)).setup().get();
    until(() -> ota.doneButton.isEnabled());
    assertEquals("升级失败，请重新连接设备后再试", ota.statusText.getText().toString());
    // A failed flash leaves the adapter's minor at 2.
    assertEquals(2, adapter.minor);
  }

  private MainPageView mainPage() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Gives the main page 100 ms of looper time to settle after setup.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return activity.mainPageView;
  }

  /** Advances the main looper by time while background threads work (never "run all"). */
  public static void until(BooleanSupplier condition) throws InterruptedException {
    // Allows up to 30 s of wall-clock time. Each round moves the looper 50 ms of virtual time and
    // sleeps 10 ms so background threads can post to it.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
    // Checked once more after the loop so that a timeout fails with this message.
    assertTrue("condition not reached in time", condition.getAsBoolean());
  }

  public static boolean shows(View view, String text) {
    // Buttons are TextViews too, so their labels count; the search is depth-first and returns on
    // the first hit.
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  public static void click(View view, String text) {
    Button button = find(view, text);
    assertTrue("no button " + text, button != null);
    button.performClick();
  }

  private static Button find(View view, String text) {
    // Needs an exact text match. Children are walked last to first, so when several buttons share
    // a label, the one latest in child order wins.
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
    if (view instanceof ViewGroup) {
      for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
        Button found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
