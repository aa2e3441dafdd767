/*
 * Opens MainActivity under Robolectric, with MainService created in setUp and no adapter or ADB
 * connection. It checks the game list built from the "selected_games" preference and from packages
 * installed through the shadow package manager, and that controls fit phone-sized windows. It also
 * covers the connection-mode shortcut, adding and removing games, the permissions screen, help,
 * the Bluetooth warning, the device mode and the service's foreground notification. The helpers
 * write and read the preference directly, walk view trees for text, and drain Robolectric's
 * started-activity queue through next(). installGame is public and static because LaunchFlowTest
 * and AppUpdateTest use it to put a game on the page.
 */
package com.pelnotro.jyandroid.MainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.mode.DeviceMode;
import com.belnevio.connectivity.ConnectionActivity;
import com.belnevio.connectivity.ConnectionClient;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.R;
import com.pelnotro.jyandroid.base.util.AppUtils.PermissionHelper;
import hook.AppSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs: its controls on a phone, the connection card's shortcut, its game list, adding and removing games, permissions, help, Bluetooth warning, mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  private Application app;
  private ServiceController<MainService> service;
  private ActivityController<MainActivity> screen;
  private MainPageView page;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    service = Robolectric.buildService(MainService.class).create();
    // Mode 0 is set on both sides of every test, so each one starts from the same connection mode.
    ConnectionClient.select(app, 0);
  }

  @After
  public void tearDown() {
    // screen is null in tests that never call open(), such as the notification test.
    if (screen != null) screen.pause().stop().destroy();
    service.destroy();
    ConnectionClient.select(app, 0);  // the mode a test chose stays out of the next class's tests
  }

  @Test
  public void listsSelectedGamesByLabelAndVersionSortedAsCoded() {
    installGame("com.game.alpha", "Alpha", "1.0", true);
    installGame("com.game.charlie", "Charlie", "3.2", true);
    installGame("com.game.bravo", "Bravo", "2.1", true);
    select("com.game.alpha", "com.game.charlie", "com.game.bravo", "com.game.uninstalled");
    open();
    // The expected order is descending for both the labels and the versions here, and the
    // uninstalled package gets no row.
    assertEquals(List.of("Charlie 3.2", "Bravo 2.1", "Alpha 1.0"), rows());
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp")
  public void everyControlLiesInsideAPhoneWindow() {
    installGame("com.game.alpha", "Alpha", "1.0", true);
    select("com.game.alpha");
    open();
    assertNotNull(((ImageView) page.findViewById(R.id.bttp)).getDrawable());
    View row = page.deviceTable.getChildAt(0);
    // Clicking a row selects it, which shows its launch and remove buttons; the remove button is
    // GONE before.
    row.performClick();
    idle(100);
    for (View view : controls(row)) assertInWindow(view);
  }

  @Test
  @Config(qualifiers = "w891dp-h411dp-land")
  public void landscapePageScrollsToEveryControl() {
    installGame("com.game.alpha", "Alpha", "1.0", true);
    installGame("com.game.bravo", "Bravo", "2.1", true);
    select("com.game.alpha", "com.game.bravo");
    open();
    View row = page.deviceTable.getChildAt(0);
    row.performClick();
    idle(100);
    List<View> controls = new ArrayList<>(controls(row));
    controls.add(page.versionView);
    // In landscape not every control fits at once, so each one is scrolled into view before its
    // bounds are checked.
    for (View view : controls) assertInWindow(scrolledTo(view));
    scrolledTo(row.findViewById(R.id.launch_app_button)).performClick();
    idle(100);
    // No adapter is attached, so launching shows the device-not-connected dialog.
    assertTrue(texts(page.getRootView()).contains("设备未连接，请先连接设备"));
    scrolledTo(row.findViewById(R.id.remove_device_button)).performClick();
    idle(200);
    // Row 0 is Bravo because the list is in descending order, so Alpha remains.
    assertEquals(List.of("Alpha 1.0"), rows());
    scrolledTo(page.addGameButton).performClick();
    next(AddGameActivity.class);
  }

  /** The page's controls, with the launch and remove buttons of the selected row. */
  private List<View> controls(View row) {
    // The recognition group sits three parents above design_settings, and its first two children
    // are checked; a change in that nesting breaks the cast or the indices.
    ViewGroup recognition = (ViewGroup) page.findViewById(R.id.design_settings).getParent().getParent().getParent();
    return List.of(page.statusText, page.searchButton, page.findViewById(R.id.statu), page.findViewById(R.id.bttp),
        page.findViewById(R.id.bttisx), page.activationPanel, page.bluetoothWarningView, recognition.getChildAt(0),
        recognition.getChildAt(1), page.addGameButton, row.findViewById(R.id.launch_app_button),
        row.findViewById(R.id.remove_device_button), page.helpView, page.permissionsView, page.upgradeView);
  }

  /** Scrolls the page the way a finger would until the view shows. */
  private static View scrolledTo(View view) {
    // With immediate=true the scrolling ancestors jump straight to the view, and the idle lets the
    // new layout settle before positions are read.
    view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
    idle(50);
    return view;
  }

  private static void assertInWindow(View view) {
    View root = view.getRootView();
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // Passes only when the view is shown, has a non-zero size and lies wholly within the root
    // view's bounds; the message gives its position and size.
    assertTrue(view + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight(),
        view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
        && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
  }

  @Test
  public void shortcutFollowsTheModeChosenOnTheCard() {
    open();
    TextView shortcut = page.findViewById(R.id.bttisx);
    assertEquals("Gasp2Pro", shortcut.getText().toString());
    page.findViewById(R.id.statu).performClick();
    // Item 2 picks the Bluetooth mode. The chooser then opens ConnectionActivity, which is set up
    // with that intent, and the screen is paused and resumed before the shortcut is read.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Robolectric.buildActivity(ConnectionActivity.class, next(ConnectionActivity.class)).setup();
    screen.pause().resume();
    assertEquals("Bluetooth", shortcut.getText().toString());
    shortcut.performClick();
    // In Bluetooth mode the shortcut opens ConnectionActivity with bluetooth_from_home set to
    // true.
    assertTrue(next(ConnectionActivity.class).getBooleanExtra("bluetooth_from_home", false));

    // The adapter mode is chosen in the chooser while the screen stays in front.
    page.findViewById(R.id.statu).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // Choosing item 0 updates the text at once, without pause and resume, and the shortcut then
    // opens the chooser dialog instead of an activity.
    assertEquals("Gasp2Pro", shortcut.getText().toString());
    shortcut.performClick();
    assertEquals("Bağlantı modu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void addGameListsLaunchableAppsAndStoresTheChosenOne() {
    installGame("com.game.racer", "Racer", "5.0", true);
    installGame("com.tool.nolauncher", "Tool", "1.0", false);
    open();
    page.addGameButton.performClick();
    Intent started = next(AddGameActivity.class);
    Activity add = Robolectric.buildActivity(AddGameActivity.class, started).setup().get();
    // The list is the content view's first child, and each item prints as label, a newline, then
    // the package; Tool has no launcher activity and is not offered.
    ListView list = (ListView) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) shown.add(String.valueOf(list.getItemAtPosition(i)));
    assertEquals(List.of("Racer\ncom.game.racer"), shown);
    list.performItemClick(list, 0, 0);
    // Choosing an item stores only that package, and the pause and resume that follow make the
    // page reload its rows.
    assertEquals(Set.of("com.game.racer"), selected());

    screen.pause().resume();
    idle(200);
    assertEquals(List.of("Racer 5.0"), rows());
  }

  @Test
  public void removeButtonOfSelectedRowDropsTheGame() {
    installGame("com.game.alpha", "Alpha", "1.0", true);
    installGame("com.game.bravo", "Bravo", "2.1", true);
    select("com.game.alpha", "com.game.bravo");
    open();
    // Row 1 is Alpha in the descending order, so Bravo is what remains.
    View row = page.deviceTable.getChildAt(1);
    View remove = row.findViewById(R.id.remove_device_button);
    assertEquals(View.GONE, remove.getVisibility());
    row.performClick();
    assertEquals(View.VISIBLE, remove.getVisibility());
    remove.performClick();
    idle(200);
    assertEquals(List.of("Bravo 2.1"), rows());
    assertEquals(Set.of("com.game.bravo"), selected());
  }

  @Test
  public void permissionsScreenShowsStatesAndAsksForMissingOnes() {
    open();
    page.permissionsView.performClick();
    ActivityController<ManagePermissionActivity> perms =
        Robolectric.buildActivity(ManagePermissionActivity.class, next(ManagePermissionActivity.class)).setup();
    // The checks below read needed[0] and needed[1], so the helper's list must hold at least two
    // permissions.
    String[] needed = PermissionHelper.permissions();
    assertTrue(List.of(needed).contains(Manifest.permission.POST_NOTIFICATIONS));
    shadowOf(app).grantPermissions(needed[0]);
    perms.pause().resume();
    List<String> texts = texts(perms.get().getWindow().getDecorView());
    assertTrue(texts.contains(name(needed[0]) + "：已授予"));
    assertTrue(texts.contains(name(needed[1]) + "：未授予"));
    ArrayList<View> found = new ArrayList<>();
    perms.get().getWindow().getDecorView().findViewsWithText(found, "申请权限", View.FIND_VIEWS_WITH_TEXT);
    View request = found.get(0);
    request.performClick();
    // The request asks for the whole list, including the permission already granted.
    assertEquals(List.of(needed), List.of(shadowOf(perms.get()).getLastRequestedPermission().requestedPermissions));

    shadowOf(app).grantPermissions(needed);
    // Robolectric doesn't deliver the result itself, so it is called directly with request code 1.
    // The new int array is all zeros, which is PERMISSION_GRANTED; after that the request button
    // must be disabled.
    perms.get().onRequestPermissionsResult(1, needed, new int[needed.length]);
    assertTrue(texts(perms.get().getWindow().getDecorView()).contains(name(needed[1]) + "：已授予"));
    assertFalse(request.isEnabled());
  }

  @Test
  public void helpOpensTheAppsSystemSettings() {
    open();
    page.helpView.performClick();
    // next(null) returns the first intent that names no component, here the implicit settings
    // intent.
    Intent started = next(null);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals(Uri.fromParts("package", app.getPackageName(), null), started.getData());
  }

  @Test
  public void bluetoothWarningShowsUntilPermissionsGrantedAndBluetoothOn() {
    // Bluetooth is on but no permissions are granted, so the warning still shows; it hides once
    // permissions are granted and returns after Bluetooth is turned off and the screen resumes.
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    open();
    assertEquals(View.VISIBLE, page.bluetoothWarningView.getVisibility());
    shadowOf(app).grantPermissions(PermissionHelper.permissions());
    screen.get().onRequestPermissionsResult(1, PermissionHelper.permissions(), new int[PermissionHelper.permissions().length]);
    assertEquals(View.GONE, page.bluetoothWarningView.getVisibility());
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
    screen.pause().resume();
    assertEquals(View.VISIBLE, page.bluetoothWarningView.getVisibility());
  }

  @Test
  public void modeToggleSwitchesDeviceModeAndShowsNotice() {
    open();
    assertEquals("王座模式", page.modeToggle.getText().toString());
    // Each click flips the mode: the first switches to ShoucuoMode and shows the restart notice,
    // and the second goes back to WangzuoMode.
    page.modeToggle.performClick();
    assertEquals(DeviceMode.ShoucuoMode, AppSettings.getInstance().getDeviceMode());
    assertTrue(texts(page.getRootView()).contains("模式已切换，App 将关闭，请重新打开"));
    page.modeToggle.performClick();
    assertEquals(DeviceMode.WangzuoMode, AppSettings.getInstance().getDeviceMode());
  }

  @Test
  public void pageOpenedBeforeTheServiceRunsKeepsGoing() {
    // Opening the page with no service must not fail. After the retry the panel still asks for
    // activation, and the service is recreated so that tearDown has one to destroy.
    service.destroy();
    open();
    idle(1100); // the page looks for the service again after a second
    assertEquals("Etkinleştirme gerekli", page.activationPanel.getContentDescription());
    service = Robolectric.buildService(MainService.class).create();
  }

  @Test
  public void serviceRunsInForegroundUnderTheAppsQuietNotification() {
    // The service's foreground notification must use the app's channel at low importance, be
    // ongoing, and be the one posted under id 1337.
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("com.pelnotro.jyandroid.app", shown.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getImportance());
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(shown, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1337));
  }

  private void open() {
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    page = screen.get().mainPageView;
    // 200 ms of looper time lets the page's posted work, such as building rows, run before the
    // test reads it.
    idle(200);
  }

  /** Installs an app; a launchable one has a launcher activity. */
  public static void installGame(String pkg, String label, String version, boolean launchable) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionName = version;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(app.getPackageManager()).installPackage(info);
    // A non-launchable package is installed with no activity, so the add-game list leaves it out.
    if (!launchable) return;
    // The launcher activity is always pkg + ".Main", and LaunchFlowTest compares the started
    // component against that name.
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    // The activity shares the package's ApplicationInfo, so it carries the same label.
    activity.applicationInfo = info.applicationInfo;
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
  }

  private void select(String... packages) {
    // commit() writes synchronously, so the page reads the set on open; Set.of throws
    // IllegalArgumentException on duplicate packages.
    app.getSharedPreferences("kv", Context.MODE_PRIVATE).edit().putStringSet("selected_games", Set.of(packages)).commit();
  }

  private Set<String> selected() {
    // Gives an empty set when nothing was ever stored.
    return app.getSharedPreferences("kv", Context.MODE_PRIVATE).getStringSet("selected_games", Set.of());
  }

  private List<String> rows() {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < page.deviceTable.getChildCount(); i++) {
      View row = page.deviceTable.getChildAt(i);
      // Each row reads "label version", in table order, as in "Alpha 1.0".
      rows.add(((TextView) row.findViewById(R.id.device_label)).getText() + " "
          + ((TextView) row.findViewById(R.id.core_version)).getText());
    }
    return rows;
  }

  /** The next activity the app started, past the licence gate's redirects. */
  private Intent next(Class<?> screenClass) {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      // Intents that don't match are consumed along the way; a null screenClass matches the first
      // intent without a component, and an AssertionError follows once the queue is empty.
      if (screenClass == null ? intent.getComponent() == null
          : intent.getComponent() != null && screenClass.getName().equals(intent.getComponent().getClassName())) return intent;
    }
    throw new AssertionError("not started: " + screenClass);
  }

  private static String name(String permission) {
    // Keeps the part after the last dot, so "android.permission.CAMERA" becomes "CAMERA"; with no
    // dot, lastIndexOf gives -1 and the whole string is kept.
    return permission.substring(permission.lastIndexOf('.') + 1);
  }

  private static void idle(long ms) {
    for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    // Buttons are TextViews too, so their titles are included; the walk is depth-first in layout
    // order.
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return texts;
  }
}
