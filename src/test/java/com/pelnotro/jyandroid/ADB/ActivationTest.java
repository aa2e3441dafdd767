package com.pelnotro.jyandroid.ADB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.MainApp.MainActivity;

import hook.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.adb.AdbdStandIn;
import stubs.adb.ShizukuStandIn;
import stubs.keystore.AndroidKeyStoreStandIn;

/** Activation of the helper from the main screen's activation panel, against the adbd and Shizuku stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
  private Application app;
  private MainActivity main;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    AndroidKeyStoreStandIn.install(app);
    AdbdStandIn.start();
    ShizukuStandIn.start();
    AdbManager.getInstance().disconnect();
    Robolectric.buildService(MainService.class).create();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle(600);
    while (shadowOf(main).getNextStartedActivity() != null) {
      // The licence gate's redirect is not what these tests look at.
    }
    assertEquals("Etkinleştirme gerekli", main.mainPageView.activationPanel.getContentDescription());
  }

  @After
  public void tearDown() {
    AdbManager.getInstance().disconnect();
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp")
  public void wiredActivationOffersTheAppKeyOnceThenSignsWithIt() throws Exception {
    int accepted = AdbdStandIn.keys();
    Activity wired = openWired();
    activate(wired);
    awaitActivated(AdbdStandIn::connected);
    assertEquals("the first connection offers the app's key", accepted + 1, AdbdStandIn.keys());
    AdbManager.getInstance().disconnect();
    activate(wired);
    awaitActivated(AdbdStandIn::connected);
    assertEquals("the second is accepted on its signature", accepted + 1, AdbdStandIn.keys());
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp")
  public void connectionSignedWithAnotherKeyIsRefused() throws Exception {
    new File(app.getFilesDir(), "adbkey").delete(); // the app makes a key adbd has not accepted
    AdbdStandIn.allowKeys(false);
    try {
      Activity wired = openWired();
      activate(wired);
      await(() -> AdbManager.getInstance().getState() == AdbManager.State.FAILED);
      idle(100);
      assertTrue(find(wired.getWindow().getDecorView(), TextView.class, "ADB yetkilendirmesi reddedildi") != null);
      assertEquals("Etkinleştirme gerekli", main.mainPageView.activationPanel.getContentDescription());
    } finally {
      AdbdStandIn.allowKeys(true);
    }
  }

  @Test
  public void wirelessPairingWithRightCodeActivates() throws Exception {
    View panel = openPairing(AdbdStandIn.pairing("482913"));
    type(panel, "482913");
    await(AdbdStandIn::paired);
    Intent back = awaitStarted();
    assertEquals(ManageAdbActivityWireless.class.getName(), back.getComponent().getClassName());
    Robolectric.buildActivity(ManageAdbActivityWireless.class, back).setup();
    awaitActivated(AdbdStandIn::connected);
    assertFalse("the panel closes once paired", panel.isAttachedToWindow());
  }

  @Test
  public void portTypedWhenDiscoveryFindsNonePairs() throws Exception {
    int port = AdbdStandIn.pairing("482913");
    View panel = openPanel();
    EditText code = find(panel, EditText.class, null);
    ViewGroup body = (ViewGroup) code.getParent().getParent();
    EditText typed = find(body.getChildAt(body.indexOfChild((View) code.getParent()) + 1), EditText.class, null);
    typed.requestFocus();
    for (char digit : String.valueOf(port).toCharArray()) find(panel, Button.class, String.valueOf(digit)).performClick();
    code.requestFocus();
    type(panel, "482913");
    assertEquals(ManageAdbActivityWireless.class.getName(), awaitStarted().getComponent().getClassName());
  }

  @Test
  public void wrongCodeShowsFailureAndUnlocksFields() throws Exception {
    View panel = openPairing(AdbdStandIn.pairing("482913"));
    type(panel, "111111");
    EditText code = find(panel, EditText.class, null);
    await(() -> find(panel, TextView.class, "Eşleştirme kodu yanlış. Kodu kontrol edip tekrar dene.") != null);
    assertTrue(code.isEnabled());
    assertTrue(find(panel, Button.class, "Tamam").isEnabled());
    assertEquals(AdbManager.State.DISCONNECTED, AdbManager.getInstance().getState());
    find(panel, Button.class, "Kapat").performClick();
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp")
  public void recognitionSwitchPicksShizukuOrTheChooser() throws Exception {
    View home = main.getWindow().getDecorView();
    tap(find(home, Button.class, "Ekran tanıma"));
    tap(main.mainPageView.activationPanel);
    awaitActivated(ShizukuStandIn::connected);
    assertEquals(AppSettings.ConnectionType.Shizuku, AppSettings.getInstance().getConnectionType());
    tap(find(home, Button.class, "Doğrudan"));
    tap(main.mainPageView.activationPanel);
    assertEquals("Etkinleştirme", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void failedShizukuStartIsTold() throws Exception {
    AppSettings.getInstance().setConnectionType(AppSettings.ConnectionType.Shizuku);
    ShizukuStandIn.stop();
    main.mainPageView.activationPanel.performClick();
    await(() -> AdbManager.getInstance().getState() == AdbManager.State.FAILED);
    idle(100);
    assertEquals("Shizuku bağlantısı kurulamadı", ShadowToast.getTextOfLatestToast());
    assertEquals("Etkinleştirme gerekli", main.mainPageView.activationPanel.getContentDescription());
  }

  /** The wired screen, opened from the activation panel. */
  private Activity openWired() {
    Intent started = choose(0);
    assertEquals(ManageAdbActivityWired.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(ManageAdbActivityWired.class, started).setup().get();
  }

  /** Taps the wired screen's button. */
  private static void activate(Activity wired) {
    tap(find(wired.getWindow().getDecorView(), Button.class, "Etkinleştir"));
  }

  /** Clicks the activation panel and the chooser's item; returns the screen it started, if any. */
  private Intent choose(int item) {
    main.mainPageView.activationPanel.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    idle(100);
    return shadowOf(main).getNextStartedActivity();
  }

  /** Clicks a control that lies inside its window, whole in width and with a non-zero size. */
  private static void tap(View control) {
    View window = control.getRootView();
    Rect shown = new Rect();
    assertTrue(control.getGlobalVisibleRect(shown) && !shown.isEmpty() && shown.width() == control.getWidth());
    assertTrue(new Rect(0, 0, window.getWidth(), window.getHeight()).contains(shown));
    control.performClick();
  }

  /** Wireless choice with the overlay allowed: the pairing panel over the developer settings. */
  private View openPanel() {
    ShadowSettings.setCanDrawOverlays(true);
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, choose(1).getAction());
    View panel = null;
    WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
      if (view.isAttachedToWindow() && find(view, TextView.class, "Eşleştirme kodu") != null) panel = view;
    }
    return panel;
  }

  /** The pairing panel, with its service then found among the phone's network services. */
  private View openPairing(int port) {
    View panel = openPanel();
    NsdManager nsd = app.getSystemService(NsdManager.class);
    NsdServiceInfo service = new NsdServiceInfo();
    service.setServiceName("adb-standin");
    service.setServiceType("_adb-tls-pairing._tcp.");
    for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_adb-tls-pairing._tcp.")) {
      listener.onServiceFound(service);
    }
    service.setPort(port);
    for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(service)) {
      listener.onServiceResolved(service);
    }
    idle(100);
    assertEquals(String.valueOf(port), find(panel, EditText.class, String.valueOf(port)).getText().toString());
    return panel;
  }

  /** Types the code on the panel's keypad and confirms. */
  private void type(View panel, String code) {
    for (char digit : code.toCharArray()) find(panel, Button.class, String.valueOf(digit)).performClick();
    find(panel, Button.class, "Tamam").performClick();
  }

  private void awaitActivated(BooleanSupplier reached) throws Exception {
    await(() -> reached.getAsBoolean() && AdbManager.getInstance().getState() == AdbManager.State.CONNECTED);
    idle(600);
    assertEquals("Etkinleştirildi", main.mainPageView.activationPanel.getContentDescription());
  }

  private Intent awaitStarted() throws Exception {
    Intent[] next = new Intent[1];
    await(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
    return next[0];
  }

  private static void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      idle(50);
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The first view of the type with the text (any text when null) under root. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
