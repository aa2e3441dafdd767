/*
 * Drives MainActivity under Robolectric against UpdateServerStandIn, which reads its answers from
 * a properties file that each test rewrites through serve(). setUp brings MainService to a
 * readiness code of 0 and selects one installed game, so the update check is all that stands
 * between a click on the row's launch button and the game starting. Each test opens the screen,
 * changes what the server answers, clicks, and then reads the dialogs by walking the view tree
 * from the page's root view. until() and idle() advance the main looper in 50 ms steps so that
 * posted work and delays run.
 */
package com.pelnotro.jyandroid.MainApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnotro.jyandroid.ADB.AdbManager;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.R;
import com.pelnotro.jyandroid.base.util.AppUtils.PermissionHelper;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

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

import stubs.adb.AdbdStandIn;
import stubs.update.UpdateServerStandIn;
import stubs.usb.VendorAdapterStandIn;

/** The launch button's app-update check and the start's update and announcement, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private static final String GAME = "com.game.arena";
  private Application app;
  private ServiceController<MainService> service;
  private VendorAdapterStandIn adapter;
  private ActivityController<MainActivity> screen;
  private File data;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The file is written with the defaults before the server starts, so the first answer read is
    // versionCode=0 with no announcement.
    data = File.createTempFile("update", ".properties");
    serve("versionCode=0");
    // The server finds its answers file through this system property; tearDown clears the property
    // and deletes the file.
    System.setProperty(UpdateServerStandIn.DATA, data.getPath());
    UpdateServerStandIn.start();
    try {
      AdbdStandIn.start();
    } catch (BindException alreadyServed) {
      // Another class loader's stand-in serves the port.
    }
    // Ready to launch: adapter attached, permissions granted, helper connected over ADB.
    shadowOf(app).grantPermissions(PermissionHelper.permissions());
    service = Robolectric.buildService(MainService.class).create();
    adapter = new VendorAdapterStandIn(app, 0, 1, 3);
    adapter.attach();
    AdbManager.getInstance().connect(app, false);
    // Polls while pumping the main looper, so the adapter, permission and ADB work above has
    // finished before any screen opens.
    until(() -> service.get().checkReadiness() == 0);

    MainScreenTest.installGame(GAME, "Arena", "1.0", true);
    // A synchronous commit, so the page reads GAME from the kv preference when it opens, and
    // open() can wait for exactly one row.
    app.getSharedPreferences("kv", Context.MODE_PRIVATE).edit().putStringSet("selected_games", Set.of(GAME)).commit();
  }

  @After
  public void tearDown() {
    // screen stays null when a test fails before open(); otherwise the activity is driven down so
    // it does not outlive the test.
    if (screen != null) screen.pause().stop().destroy();
    if (adapter != null) adapter.detach();
    service.destroy();
    System.clearProperty(UpdateServerStandIn.DATA);
    data.delete();
  }

  @Test
  public void newerVersionAsksAndForcePlayLaunchesTheGame() throws Exception {
    Button launch = open();
    // This is served only after open(), so the start's own check saw versionCode=0 and only the
    // click meets the newer version.
    serve("versionCode=99", "forced=false", "message=请先更新 App");
    launch.performClick();
    until(() -> buttons().contains("强制游玩"));
    assertTrue(texts(root()).contains("请先更新 App"));
    // With forced=false the dialog offers both choices in this order, and the launch button stays
    // enabled while it shows.
    assertEquals(List.of("取消游玩", "强制游玩"), buttons());
    assertTrue(launch.isEnabled());
    click("强制游玩");
    // Force-play still has to set the service's target package and start the game's activity.
    until(() -> GAME.equals(service.get().getTargetPackage()));
    assertEquals(GAME, launched());
  }

  @Test
  public void forcedUpdateBlocksLaunchUntilTheAppIsUpToDate() throws Exception {
    Button launch = open();
    serve("versionCode=99", "forced=true", "message=请先更新 App");
    launch.performClick();
    until(() -> buttons().contains("取消游玩"));
    assertEquals(List.of("取消游玩"), buttons());
    click("取消游玩");
    // 700 ms of looper time lets any delayed launch run, so the two checks below show that cancel
    // stopped the game.
    idle(700);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("", service.get().getTargetPackage());

    // Code 0 is not newer, so even with forced=true the click launches at once and leaves no
    // dialog buttons.
    serve("versionCode=0", "forced=true");
    launch.performClick();
    until(() -> GAME.equals(service.get().getTargetPackage()));
    assertEquals(GAME, launched());
    assertEquals(List.of(), buttons());
  }

  @Test
  public void unreachableServerOffersRetryUntilItAnswers() throws Exception {
    Button launch = open();
    serve("reachable=false");
    launch.performClick();
    until(() -> buttons().contains("Yeniden dene"));
    assertEquals(List.of("Yeniden dene", "Mevcut sürümle devam et"), buttons());
    click("Yeniden dene");
    // A retry while the server is still unreachable brings the same dialog back instead of
    // launching.
    until(() -> buttons().contains("Yeniden dene"));

    serve("versionCode=0");
    click("Yeniden dene");
    until(() -> GAME.equals(service.get().getTargetPackage()));
    assertEquals(GAME, launched());
  }

  @Test
  public void startShowsServerAnnouncementAndForcedUpdate() throws Exception {
    // messageTitle and messageText override serve's empty default, so an announcement shows
    // together with the forced-update dialog, whose text includes content.
    serve("versionCode=99", "forced=true", "content=修复闪退", "messageTitle=公告", "messageText=今晚 22 点维护");
    open();
    until(() -> texts(root()).contains("今晚 22 点维护") && texts(root()).contains("修复闪退"));
    assertTrue(texts(root()).contains("公告"));
    assertTrue(texts(root()).contains("发现新版本"));
    assertTrue(buttons().containsAll(List.of("确定", "下载", "退出")));
    // A forced update leaves no plain cancel button, only confirm, download and exit.
    assertTrue(!buttons().contains("取消"));
    click("下载");
    Intent download = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    // Download opens a VIEW intent whose data URL ends in /app.apk.
    assertTrue(download.getDataString().endsWith("/app.apk"));
  }

  @Test
  @Config(qualifiers = "land")
  public void versionViewShowsInLandscapeAndTellsFirmwareVersion() throws Exception {
    open();
    MainPageView page = screen.get().mainPageView;
    until(() -> page.searchState.isConnected());
    assertEquals(View.VISIBLE, page.versionView.getVisibility());
    page.versionView.performClick();
    // The firmware text comes from the firmware=0103 default that serve() always writes.
    assertTrue(texts(root()).contains("固件版本：0103"));
  }

  /**
   * Each call replaces the whole file, so nothing from an earlier call remains; with no arguments
   * only the defaults are served.
   */
  private void serve(String... lines) throws Exception {
    // Later lines win: the defaults first.
    Files.writeString(data.toPath(), "firmware=0103\nmessageText=\n" + String.join("\n", lines) + "\n");
  }

  private Button open() throws Exception {
    // Built through resume; the wait for one row in deviceTable and the 500 ms idle let the
    // start's own update check finish.
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainPageView page = screen.get().mainPageView;
    until(() -> page.deviceTable.getChildCount() == 1);
    idle(500);
    while (shadowOf(app).getNextStartedActivity() != null) { } // the licence gate's redirect
    // The queue of started activities was just drained, so launched() and getNextStartedActivity()
    // see only what the test's clicks start.
    return page.deviceTable.getChildAt(0).findViewById(R.id.launch_app_button);
  }

  /** The package of the next activity started. */
  private String launched() {
    Intent intent = shadowOf(app).getNextStartedActivity();
    // Gives null both when nothing was started and when the intent names no component.
    return intent == null || intent.getComponent() == null ? null : intent.getComponent().getPackageName();
  }

  private View root() {
    return screen.get().mainPageView.getRootView();
  }

  private List<String> buttons() {
    List<String> titles = new ArrayList<>();
    collect(root(), titles, true);
    return titles;
  }

  private List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    collect(view, texts, false);
    return texts;
  }

  /** Texts shown, or only the dialog buttons' (buttons outside the main page). */
  private void collect(View view, List<String> into, boolean dialogButtons) {
    // When collecting dialog buttons, the main page subtree is skipped so the rows' own buttons
    // don't count. Pre-order traversal keeps the layout order that the List.of assertions compare
    // against.
    if (view == screen.get().mainPageView && dialogButtons) return;
    if (view instanceof TextView && (!dialogButtons || view instanceof Button)) into.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into, dialogButtons);
    }
  }

  private void click(String title) {
    ArrayList<View> views = new ArrayList<>();
    root().findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
    // findViewsWithText also matches text that only contains the title, so the exact-text check
    // picks the right button, and only the first match is clicked.
    for (View v : views) if (v instanceof Button && title.contentEquals(((Button) v).getText())) { v.performClick(); return; }
    throw new AssertionError("no button " + title + " in " + buttons());
  }

  /**
   * At most 300 rounds, each with 50 ms of looper time and 20 ms of real sleep so the server and
   * ADB threads can progress. That comes to about 15 s of looper time and 6 s of wall clock before
   * "timed out".
   */
  private static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  private static void idle(long ms) {
    // Rounds up to whole 50 ms steps: idle(700) runs 14 steps, and idle(30) runs one.
    for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }
}
