/*
 * Checks a game row's launch button against MainService's readiness conditions. setUp starts the
 * update server, installs and selects one launchable game, drops any ADB connection, and creates
 * the service and MainActivity. The adapter stays detached and no permissions are granted, so each
 * test supplies the conditions itself, one by one or all at once through ready(), and then checks
 * the dialog or launch that follows. until, click and shows come from MainServiceTest, and
 * started() reads the launch intents Robolectric recorded.
 */
package com.pelnotro.jyandroid.MainApp;

import static com.pelnotro.jyandroid.ForegroundService.MainServiceTest.click;
import static com.pelnotro.jyandroid.ForegroundService.MainServiceTest.shows;
import static com.pelnotro.jyandroid.ForegroundService.MainServiceTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.inject.InputInjector;

import com.belnevio.connectivity.ConnectionClient;
import com.pelnotro.jyandroid.ADB.AdbManager;
import com.pelnotro.jyandroid.AppBinderServerImpl;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ForegroundService.ServiceHub;
import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;
import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils;

import java.net.BindException;
import java.time.Duration;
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
import org.robolectric.android.controller.ServiceController;

import stubs.adb.AdbdStandIn;
import stubs.update.UpdateServerStandIn;
import stubs.usb.VendorAdapterStandIn;

/** A game row's launch button: readiness dialogs, firmware notice, launching the game and following it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
  private static final String GAME = "com.example.shooter";
  private Application app;
  private ServiceController<MainService> service;
  private VendorAdapterStandIn adapter;
  private MainPageView page;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    UpdateServerStandIn.start();
    // This app is at the server's latest version; the game is installed with a launcher activity.
    MainScreenTest.installGame(GAME, "Shooter", "1.0", true);
    app.getSharedPreferences("kv", 0).edit().putStringSet("selected_games", Set.of(GAME)).commit();
    // Resets the connection mode to 0 and drops any ADB connection left by another class's tests,
    // so readiness starts from nothing.
    ConnectionClient.select(app, 0);
    AdbManager.getInstance().disconnect();
    service = Robolectric.buildService(MainService.class).create();
    // Built but not attached, so the first readiness check finds no device. Only
    // firmwareNoticeCanBeOverriddenToPlay changes the last argument: there, 2 brings the firmware
    // notice, while 3 launches directly.
    adapter = new VendorAdapterStandIn(app, 1, 1, 3);
    page = Robolectric.buildActivity(MainActivity.class).setup().get().mainPageView;
  }

  @After
  public void tearDown() {
    adapter.detach();
    service.destroy();
    AdbManager.getInstance().disconnect();
  }

  @Test
  public void eachReadinessFailureShowsItsDialog() throws Exception {
    Button launch = launchButton();
    launch.performClick();
    // Each dismiss is checked in the order the conditions are met: no device, then no permissions,
    // then no ADB activation, then a device that doesn't answer.
    dismiss("设备未连接，请先连接设备", "确定");
    assertTrue(launch.isEnabled());

    adapter.attach();
    // Waiting for the vendor state makes the next click fail on permissions rather than on the
    // device.
    until(() -> service.get().getVendorState() != null);
    launch.performClick();
    dismiss("缺少必要的权限，是否前往授予？", "取消");

    shadowOf(app).grantPermissions(AppUtils.PermissionHelper.permissions());
    launch.performClick();
    // ADB was disconnected in setUp, so with a device and permissions present the activation check
    // is the one that fails.
    dismiss("服务未激活，是否打开应用设置？", "取消");

    // An adapter that doesn't answer while it is opened: the service isn't ready yet.
    adapter.detach();
    // The detach has to finish before mute is set, so that the re-attach opens a new connection
    // that gets no answer.
    until(() -> service.get().getUsbConnectionInstance() == null);
    adapter.mute = true;
    adapter.attach();
    until(() -> service.get().getUsbConnectionInstance() != null);
    launch.performClick();
    dismiss("服务尚未就绪，请稍后再试", "确定");
    // None of the failed checks may have started the game.
    assertEquals(null, started());
  }

  @Test
  public void readyLaunchStartsGameThenServiceFollowsIt() throws Exception {
    ready();
    KeymapRepository.getInstance().save(GAME, Map.of("layout", Map.of("components", List.of())));
    launchButton().performClick();
    Intent[] game = new Intent[1];
    // started() consumes the recorded intents, so it is only called until it returns non-null, and
    // the one-element array keeps the intent out of the lambda.
    until(() -> game[0] != null || (game[0] = started()) != null);
    assertEquals(new ComponentName(GAME, GAME + ".Main"), game[0].getComponent());
    // The service follows the game only after a delay: right after the intent the target still
    // differs, and 500 ms of looper time later it equals GAME.
    assertNotEquals(GAME, service.get().getTargetPackage());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(GAME, service.get().getTargetPackage());
    assertEquals(GAME, ServiceHub.getInstance().getProfile().packageName);
    assertTrue(InputInjector.getInstance().isActive());

    // The game leaves the foreground (PackageTracker's broadcast).
    app.sendBroadcast(new Intent("com.pelnotro.jyandroid.foregroundActivitiesChanged").setPackage(app.getPackageName())
        .putExtra("packages", new String[] {GAME}).putExtra("foregroundActivities", false));
    // The broadcast is delivered on the main looper, so it has to run before the game's running
    // flag and the injector can turn off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertFalse(service.get().gameRunning);
    assertFalse(InputInjector.getInstance().isActive());
    // The helper reports a uid whose app was uninstalled: it maps to no package any more.
    new AppBinderServerImpl().sendTouch(4242, 99999);
    new AppBinderServerImpl().sendGesture(4242, 99999, false);
  }

  @Test
  public void firmwareNoticeCanBeOverriddenToPlay() throws Exception {
    adapter = new VendorAdapterStandIn(app, 1, 1, 2);
    ready();
    launchButton().performClick();
    // With firmware argument 2, a notice with force-play holds the launch back until it is
    // clicked.
    until(() -> shows(page.getRootView(), "强制游玩"));
    assertTrue(shows(page.getRootView(), "发现新固件"));
    assertEquals(null, started());
    click(page.getRootView(), "强制游玩");
    assertEquals(GAME, started().getComponent().getPackageName());
  }

  /**
   * Call this after replacing adapter, since it attaches whichever adapter the field holds. It
   * returns only once ADB is CONNECTED and the service has a vendor state.
   */
  private void ready() throws Exception {
    shadowOf(app).grantPermissions(AppUtils.PermissionHelper.permissions());
    try {
      AdbdStandIn.start();
    } catch (BindException alreadyRunning) {
      // Another test class's loader serves adbd.
    }
    AdbManager.getInstance().connect(app, false);
    adapter.attach();
    until(() -> AdbManager.getInstance().getState() == AdbManager.State.CONNECTED
        && service.get().getVendorState() != null);
  }

  private Button launchButton() throws Exception {
    until(() -> page.deviceTable.findViewById(ResourceIds.ViewIds.launch_app_button) != null);
    return page.deviceTable.findViewById(ResourceIds.ViewIds.launch_app_button);
  }

  private void dismiss(String message, String button) {
    View root = page.getRootView();
    assertTrue("no dialog: " + message, shows(root, message));
    click(root, button);
    // The message must be gone after the click, which shows the dialog closed.
    assertFalse(shows(root, message));
  }

  /** The game's launch intent, if one was started (the licence gate's own redirects are skipped). */
  private Intent started() {
    // Drains the queue and skips intents not addressed to GAME, so a second call returns null
    // unless another launch happened.
    for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (next.getComponent() != null && GAME.equals(next.getComponent().getPackageName())) return next;
    }
    return null;
  }
}
