/*
 * Builds the license activation screen in code and drives it from LicenseSession results. Button
 * taps start authorization or a recovery request. changed() turns each result code into status
 * text and button states, and a verified license hands off to the main activity. The screen
 * listens only between onStart and onStop. An OTHER_PHONE result hands the key field to
 * TransferAvailability, which every later result and every pause stops again.
 * notifyTransferAvailable then opens the recovery path.
 */
package com.rallatix.license;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public class LicenseActivity extends Activity implements LicenseSession.Listener {
  private EditText key;
  private Button submit;
  private Button recover;
  private Button copyRequest;
  private TextView status;
  /**
   * Holds the request number from the last RECOVERY_PENDING result and is empty otherwise. The
   * copy button places this value on the clipboard.
   */
  private String requestId = "";
  /**
   * Set once the hand-off to the main activity has begun, so repeated allowed results do not start
   * it twice. It is cleared again if the start fails.
   */
  private boolean leaving;

  /**
   * Converts dp to pixels, rounding to the nearest pixel. For example, 28 dp at density 2.625
   * gives 73.5 + 0.5, which truncates to 74.
   */
  private int dp(float value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  private GradientDrawable shape(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private TextView text(String value, int sizeSp, int color, boolean heavy) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    if (heavy) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  /**
   * A negative height is a layout constant such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) and is
   * passed through unscaled. Zero or positive heights are treated as dp and converted.
   */
  private void add(LinearLayout parent, View child, int topDp, int heightDp) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightDp >= 0 ? dp(heightDp) : heightDp);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(0xfff8f9f5);
    getWindow().setNavigationBarColor(0xfff8f9f5);
    getWindow().getDecorView().setSystemUiVisibility(0x00002010);
    // Runs before any view exists, so the session is initialized before a tap or onStart can reach
    // it.
    LicenseSession.initialize(this);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xfff8f9f5);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    root.setPadding(dp(28), dp(32), dp(28), dp(28));
    scroll.addView(root);
    setContentView(scroll);

    ImageView logo = new ImageView(this);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    try (InputStream stream = getAssets().open("gasp-license-logo.png")) {
      logo.setImageDrawable(Drawable.createFromStream(stream, "logo"));
    } catch (Exception ignored) {
      // A missing optional mark must not prevent license activation.
    }
    add(root, logo, 0, 118);

    TextView brand = text("GASP2+Pro", 32, 0xff182820, true);
    brand.setGravity(Gravity.CENTER);
    add(root, brand, 12, ViewGroup.LayoutParams.WRAP_CONTENT);
    TextView kicker = text("SANA ÖZEL ERİŞİM", 11, 0xff7b743b, true);
    kicker.setLetterSpacing(0.18f);
    kicker.setGravity(Gravity.CENTER);
    add(root, kicker, 6, ViewGroup.LayoutParams.WRAP_CONTENT);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(24), dp(26), dp(24), dp(24));
    card.setBackground(shape(0xffffffff, 20));
    add(root, card, 32, ViewGroup.LayoutParams.WRAP_CONTENT);

    // The height -2 is WRAP_CONTENT written as a raw number.
    add(card, text("Uygulamayı etkinleştir", 23, 0xff182820, true), 0, -2);
    add(card, text("Sana gönderilen anahtarı gir.\nAnahtar yalnızca bu telefonda çalışır.", 14, 0xff68766d, false), 12, -2);
    add(card, text("Lisans anahtarı", 12, 0xff354a3f, true), 26, -2);

    key = new EditText(this);
    key.setSingleLine(true);
    key.setTextSize(15);
    key.setTextColor(0xff182820);
    key.setHintTextColor(0xff8c978f);
    key.setHint("GASP-…");
    key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    key.setPadding(dp(12), 0, dp(12), 0);
    key.setBackground(shape(0xfff3f5ef, 9));
    add(card, key, 8, 52);

    submit = new Button(this);
    submit.setText("Etkinleştir");
    submit.setAllCaps(false);
    submit.setTextSize(16);
    submit.setTextColor(0xff182820);
    submit.setBackground(shape(0xffffcf00, 10));
    add(card, submit, 16, 52);
    submit.setOnClickListener(view -> {
      String entered = key.getText().toString();
      // An empty field is accepted only when the session already holds a license id. authorize
      // then receives an empty key, which LicenseClient treats as renewal of that id rather than
      // activation.
      if (entered.trim().isEmpty() && LicenseSession.id().isEmpty()) {
        status.setText("Lisans anahtarını yaz.");
        return;
      }
      // The button stays disabled until changed() reports a result and re-enables it.
      submit.setEnabled(false);
      status.setText("Anahtar doğrulanıyor…");
      LicenseSession.authorize(entered);
    });

    status = text("İlk etkinleştirmede kullanım süren başlar.", 12, 0xff637268, false);
    add(card, status, 14, -2);
    recover = new Button(this);
    recover.setText("Satıcıya Bildirim Gönder");
    recover.setAllCaps(false);
    recover.setVisibility(View.GONE);
    add(card, recover, 12, 52);
    recover.setOnClickListener(view -> {
      String entered = key.getText().toString();
      // Recovery always needs the typed key. Unlike submit, an existing session id is not enough
      // here.
      if (entered.trim().isEmpty()) { status.setText("Lisans anahtarını yaz."); return; }
      recover.setEnabled(false);
      submit.setEnabled(false);
      status.setText("Onay talebi gönderiliyor…");
      LicenseSession.requestRecovery(entered);
    });
    copyRequest = new Button(this);
    copyRequest.setText("Talep numarasını kopyala");
    copyRequest.setAllCaps(false);
    copyRequest.setVisibility(View.GONE);
    add(card, copyRequest, 8, 52);
    // Copies whatever requestId changed() stored last. The button is shown only while the last
    // result was RECOVERY_PENDING.
    copyRequest.setOnClickListener(view -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("GASP2+Pro onay talebi", requestId)));

    Button support = new Button(this);
    support.setAllCaps(false);
    support.setText("WhatsApp Destek Hattı");
    support.setTextColor(0xff11775f);
    support.setBackground(shape(0xffe3f1e9, 10));
    add(root, support, 22, 48);
    support.setOnClickListener(view -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/905550000000")));
      } catch (ActivityNotFoundException missingApp) {
        status.setText("Bağlantıyı açabilecek bir uygulama bulunamadı.");
      }
    });

    TextView foot = text("Güvenli doğrulama · Tek telefon", 11, 0xff7b877c, false);
    foot.setGravity(Gravity.CENTER);
    add(root, foot, 24, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration happens before the checks so that a result from the authorize call below is
    // delivered here. An allowed session opens the app at once and a stored id is renewed
    // silently. With neither, the screen waits for input.
    LicenseSession.add(this);
    if (LicenseSession.allowed()) changed(true, "");
    else if (!LicenseSession.id().isEmpty()) {
      submit.setEnabled(false);
      status.setText("Lisans doğrulanıyor…");
      LicenseSession.authorize("");
    }
  }

  @Override
  protected void onStop() {
    LicenseSession.remove(this);
    super.onStop();
  }

  @Override
  public void changed(boolean allowed, String error) {
    // Every result ends any transfer watch. Only OTHER_PHONE starts a new one, through
    // waitForTransfer.
    TransferAvailability.stop(this);
    if (!allowed && error.equals("OTHER_PHONE")) { waitForTransfer(); return; }
    submit.setEnabled(true);
    if (allowed) {
      status.setText("Anahtar doğrulandı.");
      openApplication();
    } else {
      status.setText(LicenseSession.message(error));
      recover.setEnabled(true);
      // Only these four codes show the seller-notification button, and every other failure hides
      // it.
      recover.setVisibility(error.equals("RECOVERY_REVIEW_REQUIRED")
          || error.equals("MIGRATION_REQUIRED")
          || error.equals("RECOVERY_EXPIRED")
          || error.equals("RECOVERY_STALE") ? View.VISIBLE : View.GONE);
      // A pending code carries its request id after the prefix, so RECOVERY_PENDING:abc yields a
      // requestId of abc.
      boolean pending = error.startsWith("RECOVERY_PENDING:");
      requestId = pending ? error.substring("RECOVERY_PENDING:".length()) : "";
      copyRequest.setVisibility(pending ? View.VISIBLE : View.GONE);
    }
  }

  private void showDifferentDevice() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(28), dp(28), dp(28), dp(28));
    root.setBackgroundColor(0xfff8f9f5);
    TextView mark = text("!", 88, 0xffc62828, true);
    mark.setGravity(Gravity.CENTER);
    root.addView(mark, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView message = text("Bu kod daha önce başka bir telefonda kullanılmıştır.", 20, 0xff182820, false);
    message.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(16);
    root.addView(message, params);
    setContentView(root);
  }

  protected void openApplication() {
    // When LicenseGate refuses the launch, nothing happens and the screen stays as it is.
    if (!LicenseGate.prepareLaunch()) return;
    if (leaving) return;
    leaving = true;
    // The target class is named only as a string, so its absence shows up at runtime as
    // ActivityNotFoundException.
    Intent intent = new Intent().setClassName(getPackageName(),
        "com.pelnotro.jyandroid.MainApp.MainActivity");
    try {
      startActivity(intent);
      finish();
    } catch (ActivityNotFoundException missingMainActivity) {
      // Without the main activity the activation stays on this screen.
      leaving = false;
      status.setText("Anahtar doğrulandı. Uygulama bağlantısı bu test ekranında kapalı.");
    }
  }

  @Override
  public void onBackPressed() {
    // Back removes the whole task instead of returning to whatever lies below this screen.
    finishAndRemoveTask();
  }

  private void waitForTransfer() {
    // Submit stays usable and both recovery buttons are hidden while TransferAvailability watches
    // the key field.
    submit.setEnabled(true);
    recover.setVisibility(View.GONE);
    copyRequest.setVisibility(View.GONE);
    status.setText("Bu lisans başka bir telefona bağlı. Satıcınız aktarımı açtığında burada bildirim göreceksiniz.");
    TransferAvailability.start(this, key);
  }

  public void notifyTransferAvailable() {
    // Reuses the RECOVERY_REVIEW_REQUIRED path to show and enable the recover button, then
    // replaces its status message with the transfer notice.
    changed(false, "RECOVERY_REVIEW_REQUIRED");
    status.setText("Satıcınız aktarım izni verdi. Satıcıya Bildirim Gönder düğmesiyle bu telefon için onay isteyebilirsiniz.");
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stopping the watch on pause means it never outlives the foreground. Nothing restarts it on
    // resume until another OTHER_PHONE result arrives.
    TransferAvailability.stop(this);
  }
}
