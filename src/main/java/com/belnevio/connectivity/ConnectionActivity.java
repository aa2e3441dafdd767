/*
 * Builds the connection screen for two modes, 1 for a USB hub and 2 for Bluetooth, and keeps its
 * status panel in step with ConnectionClient. onCreate picks the mode, stores it in
 * ConnectionClient and lays out the views in code with the static helpers here, which the pairing
 * and activation screens can also reuse. The Bluetooth-from-home entry skips all of this. Instead
 * it runs a permission, adapter and settings chain that ends by finishing the activity. While the
 * activity is started it is registered as a listener, so every ConnectionState for the same mode
 * rewrites the three status lines.
 */
package com.belnevio.connectivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnevio.connectivity.pairing.PairingFlow;

/** Hub and Bluetooth connection instructions with live input device status. */
public final class ConnectionActivity extends Activity implements ConnectionClient.Listener {
    /**
     * Opaque ARGB colors shared by the layout helpers, the dialog and HardwareView.
     */
    static final int WHITE = 0xFFF7F7F7;
    static final int YELLOW = 0xFFD8AE45;
    static final int PANEL = 0xFF202024;
    static final int BLACK = 0xFF111114;
    /**
     * Drawable resource id passed to getDrawable and to the dialog icon.
     */
    static final int BRAND_LOGO = 2131230851;
    /**
     * Separate request codes let onRequestPermissionsResult and onActivityResult tell their own
     * callbacks apart from any others.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1649;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1650;

    private TextView status;
    private TextView keyboard;
    private TextView mouse;
    /**
     * Only 1 or 2 after onCreate. Incoming states whose mode differs are ignored.
     */
    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionClient.initialize(this);
        // This path never calls setContentView, so status stays null and onConnectionChanged
        // returns early even though onStart still registers the listener.
        boolean bluetoothFromHome = getIntent()
            .getBooleanExtra("bluetooth_from_home", false);
        if (bluetoothFromHome) {
            mode = 2;
            setVisible(false);
            beginBluetooth();
            return;
        }
        // With no "mode" extra, the mode last selected in ConnectionClient is used, and any value
        // other than 1 or 2 falls back to 1.
        mode = getIntent().getIntExtra("mode", ConnectionClient.selectedMode());
        if (mode != 1 && mode != 2) mode = 1;
        ConnectionClient.select(this, mode);
        getWindow().setStatusBarColor(BLACK);
        getWindow().setNavigationBarColor(BLACK);
        getWindow().getDecorView().setSystemUiVisibility(0);

        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setBackgroundColor(BLACK);
        LinearLayout root = column(this, 24);
        page.addView(root);

        Button back = button(this, "‹  Gasp2Pro", false);
        addBrandLogo(back);
        back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        back.setOnClickListener(v -> finish());
        root.addView(back, match(52));

        root.addView(text(this, "BAĞLANTI", 12, YELLOW, true), match(32));
        root.addView(text(this, mode == 2 ? "Bluetooth" : "USB Hub", 32, WHITE, true), match(54));
        root.addView(new HardwareView(this, mode), match(175));

        TextView intro = text(this, mode == 2
            ? "Bluetooth fare ve klavyeni telefonun Bluetooth ayarlarından eşleştir. Bu mod, kulaklık bağlantısından bağımsızdır."
            : "Fare ve klavyeni hub'a, hub'ı telefonuna bağla. Android'in tanıdığı USB fare ve klavyeler burada kontrol edilir.", 15, WHITE, false);
        intro.setLineSpacing(dp(this, 3), 1f);
        root.addView(intro, wrap(14));

        LinearLayout panel = column(this, 18);
        // The corner radius here is a raw pixel count, because background takes pixels and does
        // not convert dp.
        panel.setBackground(background(PANEL, 18, 0));
        status = text(this, "Bağlantı kontrol ediliyor", 17, YELLOW, true);
        keyboard = text(this, "Klavye • Kontrol bekleniyor", 15, WHITE, false);
        mouse = text(this, "Fare • Kontrol bekleniyor", 15, WHITE, false);
        panel.addView(status, wrap(10));
        panel.addView(keyboard, wrap(8));
        panel.addView(mouse, wrap(0));
        root.addView(panel, wrap(18));

        if (mode == 2) {
            Button settings = button(this, "Bluetooth ayarlarını aç", true);
            settings.setOnClickListener(v -> open(Settings.ACTION_BLUETOOTH_SETTINGS));
            root.addView(settings, match(54));
        }

        setContentView(page);
    }

    private void showActivationFromButton(View view) {
        showActivation(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ConnectionClient.addListener(this);
        onConnectionChanged(ConnectionClient.current());
    }

    @Override
    protected void onStop() {
        ConnectionClient.removeListener(this);
        super.onStop();
    }

    @Override
    public void onConnectionChanged(ConnectionState state) {
        if (status == null || state.mode != mode) return;
        status.setText(ConnectionClient.readyForGate(false) ? "Giriş verisi doğrulandı"
            : !state.error.isEmpty() ? state.error
            : state.ipcReady && state.keyboards + state.mice > 0 ? "Fareyi hareket ettir veya bir tuşa bas"
            : "Fare veya klavye bağlantısı bekleniyor");
        keyboard.setText("Klavye • " + (state.keyboards > 0 ? "Algılandı (" + state.keyboards + ')'
            : state.ipcReady ? "Bekleniyor" : "Etkinleştirme bekleniyor"));
        mouse.setText("Fare • " + (state.mice > 0 ? "Algılandı (" + state.mice + ')'
            : state.ipcReady ? "Bekleniyor" : "Etkinleştirme bekleniyor"));
    }

    /**
     * If no activity handles the action, the exception is swallowed and the status line tells the
     * user to open settings by hand.
     */
    private void open(String action) {
        try {
            startActivity(new Intent(action));
        } catch (RuntimeException ignored) {
            status.setText("Ayarları telefonun ayarlar menüsünden açabilirsin");
        }
    }

    /**
     * Builds a two-item chooser whose choice is passed as an index to openActivation.
     */
    static void showActivation(android.app.Activity owner) {
        AlertDialog dialog = new AlertDialog.Builder(owner)
            .setTitle("Etkinleştirme")
            .setIcon(BRAND_LOGO)
            .setItems(new String[]{"Kablolu etkinleştirme", "Kablosuz etkinleştirme"}, (dialogInterface, which) ->
                openActivation(owner, dialogInterface, which))
            .setNegativeButton("Geri", null)
            .create();
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so the color change
        // has to come after show().
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTextColor(BLACK);
    }

    /**
     * Index 0 always opens the wired activity. Index 1 opens the wireless activity while the
     * overlay permission is missing, and once it is granted it goes to PairingFlow instead.
     */
    static void openActivation(android.app.Activity owner, android.content.DialogInterface dialogInterface, int which) {
        String component = which == 0 ? "ManageAdbActivityWired"
            : !Settings.canDrawOverlays(owner)
                ? "ManageAdbActivityWireless" : null;
        if (component == null) PairingFlow.start(owner);
        else owner.startActivity(new Intent().setClassName(owner.getPackageName(), "com.pelnotro.jyandroid.ADB." + component));
    }

    /**
     * The padding argument is in dp and is applied equally on all four sides.
     */
    static LinearLayout column(Context context, int padding) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padded = dp(context, padding);
        layout.setPadding(padded, padded, padded, padded);
        return layout;
    }

    /**
     * The size is in sp, because setTextSize with one argument uses scaled pixels.
     */
    static TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(android.graphics.Typeface.create("sans-serif", bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
        return view;
    }

    /**
     * Scales the logo to fit a 32 dp square and keeps its aspect ratio. For example, a 200×100
     * source with a 64 px target gives a scale of min(0.32, 0.64) = 0.32, so the bounds are 64×32.
     * Each size is clamped to at least 1, which avoids dividing by zero and leaving empty bounds.
     */
    static void addBrandLogo(TextView view) {
        android.graphics.drawable.Drawable logo = view.getContext().getDrawable(BRAND_LOGO);
        if (logo == null) return;
        int target = dp(view.getContext(), 32);
        int sourceWidth = Math.max(1, logo.getIntrinsicWidth());
        int sourceHeight = Math.max(1, logo.getIntrinsicHeight());
        float scale = Math.min((float) target / sourceWidth, (float) target / sourceHeight);
        logo.setBounds(0, 0, Math.max(1, Math.round(sourceWidth * scale)), Math.max(1, Math.round(sourceHeight * scale)));
        view.setCompoundDrawables(null, null, logo, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 10));
    }

    /**
     * A primary button has dark text on a filled yellow background. A secondary button has yellow
     * text on the panel color with a yellow outline.
     */
    static Button button(Context context, String value, boolean primary) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        button.setTextColor(primary ? BLACK : YELLOW);
        button.setMinHeight(dp(context, 50));
        button.setBackground(background(primary ? YELLOW : PANEL, dp(context, 14), primary ? 0 : YELLOW));
        return button;
    }

    /**
     * The stroke argument is a color, not a width, and 0 means no outline, so a fully transparent
     * stroke color cannot be asked for. The outline is always 1 px wide.
     */
    static GradientDrawable background(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(1, stroke);
        return drawable;
    }

    /**
     * The height is given in dp, and the width always fills the parent.
     */
    LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(this, height));
    }

    /**
     * The height wraps the content, and only the top margin is set, converted from dp.
     */
    LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(this, topMargin);
        return params;
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 24 dp becomes 66 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each step either returns and resumes from a callback or ends in finish. A denied permission
     * or a refused enable request finishes the activity. A granted permission re-enters this
     * method. Any runtime failure while reading the adapter still falls through to the settings
     * check.
     */
    private void beginBluetooth() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
            && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
            return;
        }
        try {
            android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                finish();
                return;
            }
            if (!adapter.isEnabled()) {
                startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BLUETOOTH);
                return;
            }
            openBluetoothSettingsIfNeeded();
        } catch (RuntimeException ignored) {
            openBluetoothSettingsIfNeeded();
        }
    }

    private void waitForBluetoothDevice() {
        // Runs BluetoothReconnectCheck on the main thread after a 4 second delay, once the user
        // has turned Bluetooth on.
        new Handler(android.os.Looper.getMainLooper()).postDelayed(new BluetoothReconnectCheck(this), 4000L);
    }

    // Opens the Bluetooth settings only when no Bluetooth input device is connected, then closes.
    void openBluetoothSettingsIfNeeded() {
        // Returns early if the activity is already closing, so no settings screen is started on
        // its behalf.
        if (isFinishing()) return;
        if (!BluetoothBadge.connected()) {
            try {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } catch (RuntimeException ignored) {
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Only the enable request is handled here, and any result other than RESULT_OK closes
            // the screen.
            if (resultCode == RESULT_OK) waitForBluetoothDevice();
            else finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // An empty grant array is treated as a denial.
            if (grantResults.length != 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                beginBluetooth();
            else finish();
        }
    }

    /** Simple drawn illustration of the hub or Bluetooth setup. */
    static final class HardwareView extends View {
        /**
         * One Paint is reused for every shape, so each branch sets its color, width and style
         * before drawing.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int mode;

        HardwareView(Context context, int mode) {
            super(context);
            this.mode = mode;
            setContentDescription(mode == 1
                ? "USB hub, fare ve klavye" : "Bluetooth fare ve klavye");
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Drawing uses a 300×160 design space centered on the view and scaled uniformly to
            // fit. For example, a 600×480 view gives min(2, 3) = 2.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = Math.min(getWidth() / 300f, getHeight() / 160f);
            canvas.scale(scale, scale);
            paint.setColor(YELLOW);
            paint.setStrokeWidth(4f);
            paint.setStyle(Paint.Style.STROKE);
            if (mode != 1) {
                android.graphics.Path sigil = new android.graphics.Path();
                sigil.moveTo(-12, -58); sigil.lineTo(38, -23); sigil.lineTo(-38, 32);
                sigil.moveTo(-12, -58); sigil.lineTo(-12, 58); sigil.lineTo(38, 23);
                sigil.lineTo(-38, -32);
                canvas.drawPath(sigil, paint);
            } else {
                canvas.drawRoundRect(new RectF(-110, -45, 110, 25), 12, 12, paint);
                for (int i = 0; i < 3; i++) {
                    // The three port outlines start at x = -75, -20 and 35, and each is 34 units
                    // wide.
                    float x = i * 55 - 75;
                    canvas.drawRect(x, 1, x + 34, 14, paint);
                }
                paint.setTextSize(18);
                paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText("Gasp2Pro", -36, -12, paint);
                // The style goes back to STROKE after the filled text, so the lines after it and
                // the shared device outlines are drawn unfilled.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(-110, -10, -134, -10, paint);
                canvas.drawLine(-134, -10, -134, -48, paint);
            }
            paint.setStrokeWidth(2f);
            paint.setColor(WHITE);
            canvas.drawRoundRect(new RectF(-75, 58, 35, 84), 5, 5, paint);
            // The eight key lines run from x = -64 to 20, 12 units apart.
            for (int i = 0; i < 8; i++) {
                float x = i * 12 - 64;
                canvas.drawLine(x, 65, x, 76, paint);
            }
            canvas.drawRoundRect(new RectF(55, 45, 80, 84), 12, 12, paint);
            canvas.drawLine(67.5f, 48, 67.5f, 60, paint);
            // Restores the canvas that was saved before translate and scale, so the transform does
            // not carry over to later drawing.
            canvas.restore();
        }
    }
}
