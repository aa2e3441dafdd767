package com.rallatix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.license.LicenseServerStandIn;

/** Drives the licence screen against the always-refusing licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class) // the app with its live gate
public class LicenseActivityTest {
  /**
   * Rebuilt for each test; setup() takes the activity through create, start and resume.
   */
  private LicenseActivity activity;

  @Before
  public void setUp() throws Exception {
    AndroidKeyStoreStandIn.install(RuntimeEnvironment.getApplication());
    LicenseServerStandIn.start();
    activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
  }

  /** The next test's App attaches a gate of its own. */
  @After
  public void tearDown() {
    // App is this class's application, so without this its gate would stay registered and held
    // statically into the next test.
    TestApp.detach(RuntimeEnvironment.getApplication());
  }

  @Test
  public void activationReachesServerAndShowsRefusal() throws Exception {
    int before = LicenseServerStandIn.paths().size();
    field("key", EditText.class).setText("gasp-test 0000");
    field("submit", Button.class).performClick();

    String expected = LicenseSession.message("KEY_INVALID");
    // waitForStatus gives up silently after its time limit, so the assertEquals that follows is
    // what reports a status that never came.
    waitForStatus(expected);
    assertEquals(expected, status());
    assertEquals(List.of("/v1/challenge", "/v1/activate"), newPaths(before));
    JSONObject body = LicenseServerStandIn.lastBody("/v1/activate");
    // The key was typed as "gasp-test 0000", so this checks that it reaches the server upper-cased
    // with the dash and space removed.
    assertEquals("GASPTEST0000", body.getString("key"));
    assertEquals(2, body.getInt("protocol"));
    // The button must be usable again after a refusal, so the user can retry.
    assertEquals(true, field("submit", Button.class).isEnabled());
  }

  @Test
  @Config(qualifiers = "w411dp-h891dp")
  public void logoShowsAboveTheBrand() {
    // Relies on the layout order: the content's first child is the scrolling container, and the
    // logo is the first child of that container's first child.
    ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ImageView logo = (ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    assertNotNull(logo.getDrawable());
    assertTrue(logo.isShown() && logo.getWidth() > 0 && logo.getHeight() > 0);
  }

  @Test
  public void emptyKeyAsksForKeyWithoutRequest() throws Exception {
    int before = LicenseServerStandIn.paths().size();
    field("submit", Button.class).performClick();
    // Half a second of looper time lets any request that would have been sent show up in the path
    // log, so the empty list is meaningful.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals("Lisans anahtarını yaz.", status());
    assertEquals(List.of(), newPaths(before));
  }

  @Test
  public void supportButtonOpensWhatsAppLink() {
    button(activity.getWindow().getDecorView(), "WhatsApp Destek Hattı").performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertNotNull(started);
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://wa.me/905550000000", started.getDataString());
  }

  @Test
  public void transferNoticeThenRecoveryRequestIsDenied() throws Exception {
    // Called directly, so the transfer notice appears without a server round trip.
    activity.notifyTransferAvailable();
    Button recover = button(activity.getWindow().getDecorView(), "Satıcıya Bildirim Gönder");
    assertEquals(View.VISIBLE, recover.getVisibility());
    assertEquals(true, status().startsWith("Satıcınız aktarım izni verdi."));

    int before = LicenseServerStandIn.paths().size();
    field("key", EditText.class).setText("GASP-TEST-0000");
    recover.performClick();
    String expected = LicenseSession.message("RECOVERY_DENIED");
    waitForStatus(expected);
    assertEquals(expected, status());
    assertEquals(List.of("/v1/challenge", "/v1/recovery-request"), newPaths(before));
    // A denied recovery must open no other screen.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** Advances the main looper by time (never "run all": the session ticks forever). */
  private void waitForStatus(String expected) throws Exception {
    long end = System.currentTimeMillis() + 15_000;
    while (!expected.equals(status()) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }

  private String status() throws Exception {
    return field("status", TextView.class).getText().toString();
  }

  private List<String> newPaths(int before) throws Exception {
    List<String> paths = LicenseServerStandIn.paths();
    return paths.subList(before, paths.size());
  }

  /**
   * Throws NoSuchFieldException for an unknown name, and ClassCastException when the field is not
   * of the given type.
   */
  private <T> T field(String name, Class<T> type) throws Exception {
    java.lang.reflect.Field field = LicenseActivity.class.getDeclaredField(name);
    field.setAccessible(true);
    return type.cast(field.get(activity));
  }

  /**
   * Depth-first search that returns the first button, in child order, whose text equals the given
   * text exactly, or null when none matches.
   */
  private static Button button(View view, String text) {
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = button(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
