/*
 * Runs a floating pairing window over the system developer settings while the user enters a
 * wireless-debugging pairing code and port. start() first checks overlay permission; without it,
 * start() opens the grant screen and sets a flag, and onResume() then finishes the job by showing
 * the panel and opening developer settings. At most one Panel is live, held in the static current
 * from creation until its dismiss. The Panel mirrors its two fields into a PairingSession through
 * text watchers and lets LocalAdbDiscovery fill the port. On confirm it sends a PairingInput to
 * PairingEngineBridge, whose result either returns to the app's activation screen or reopens
 * editing.
 */
package com.belnevio.connectivity.pairing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Shows a small pairing window above Android Settings. */
public final class PairingFlow {
    /**
     * Class name that returnToActivation resolves inside this app's own package name to bring the
     * activation screen forward after a successful pairing.
     */
    public static final String ACTIVATION_CLASS =
            "com.pelnotro.jyandroid.ADB.ManageAdbActivityWireless";

    /**
     * The one open panel, or null. start uses it to refuse a second panel, and onPairingResult
     * uses it to drop results meant for a panel that has since been dismissed.
     */
    private static Panel current;
    /**
     * Set when start sends the user to the overlay permission screen, so that the next onResume
     * knows to re-check the permission and continue. It is cleared on that resume, so later
     * resumes do nothing.
     */
    private static boolean waitingForOverlayPermission;

    private PairingFlow() {}

    /**
     * When a panel is already open, the call only refreshes that panel's status text. When
     * permission is missing, the panel is deferred to onResume. Otherwise the panel is shown right
     * away.
     */
    public static void start(final Activity activity) {
        if (current != null) {
            current.status("Eşleştirme penceresi zaten açık.");
            return;
        }
        if (!Settings.canDrawOverlays(activity)) {
            waitingForOverlayPermission = true;
            toast(activity,
                    "Küçük kod penceresi için Gasp2Pro'nin diğer uygulamaların üzerinde görünmesine izin ver.");
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException ignored) {
                // The permission screen never opened, so the flag is reset and onResume will not
                // act on a request the user never saw.
                waitingForOverlayPermission = false;
                toast(activity,
                        "Ekran üstü pencere ayarı açılamadı. Ayarlar'dan izin verip tekrar dene.");
            }
            return;
        }
        showAndOpenSettings(activity);
    }

    /**
     * Meant for the host activity's onResume. Coming back after a success closes the overlay;
     * otherwise a pending permission request is resolved here.
     */
    public static void onResume(final Activity activity) {
        if (current != null && current.session.stage() == PairingSession.Stage.PAIRED) {
            current.dismiss();
            return;
        }
        if (waitingForOverlayPermission) {
            waitingForOverlayPermission = false;
            // The permission is checked again because the user may have returned without granting
            // it.
            if (Settings.canDrawOverlays(activity)) {
                showAndOpenSettings(activity);
            } else {
                toast(activity,
                        "Pencere izni verilmedi. Eşleştirmeyi başlatmak için tekrar düğmeye dokunabilirsin.");
            }
        }
    }

    private static void showAndOpenSettings(final Activity activity) {
        // This path can also be reached from onResume, so a second panel is refused here as well.
        if (current != null) {
            return;
        }
        try {
            // Panel is built on the application context, not the activity, so its later
            // startActivity call in returnToActivation needs FLAG_ACTIVITY_NEW_TASK.
            current = new Panel(activity.getApplicationContext());
            current.show();
            openDeveloperSettings(activity);
        } catch (RuntimeException failure) {
            // current is only set once the constructor returns, so this branch covers a failure in
            // show(). dismiss removes any attached view and resets current, so a later start can
            // try again.
            if (current != null) {
                current.dismiss();
            }
            toast(activity,
                    "Kod penceresi açılamadı. Ekran üstü pencere iznini kontrol et.");
        }
    }

    /**
     * If the settings screen cannot be opened, the panel stays up and its status tells the user
     * how to reach the screen by hand.
     */
    private static void openDeveloperSettings(final Context context) {
        try {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            // The caller may be any Context, and starting an activity from a non-activity context
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (RuntimeException failure) {
            if (current != null) {
                current.status("Ayarlar'ı elle aç: Geliştirici seçenekleri → Kablosuz hata ayıklama → Kodla eşleştir.");
            }
        }
    }

    private static void toast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Floating overlay with the pairing code field and keypad. */
    static final class Panel implements View.OnClickListener, PairingEngineBridge.Listener,
            LocalAdbDiscovery.Listener {
        final Context context;
        final WindowManager windows;
        /**
         * Shared state read and written by the fields' watchers, the keypad listeners, discovery
         * callbacks and the confirm button.
         */
        final PairingSession session = new PairingSession();
        final LocalAdbDiscovery discovery;
        final WindowManager.LayoutParams params;
        final ScrollView root;
        final LinearLayout body;
        final EditText code;
        final EditText port;
        final TextView statusText;
        final Button close;
        final Button confirm;

        /**
         * Assigned in addHeader rather than in the constructor body, so it cannot be final.
         */
        private TextView instructions;

        /**
         * True while refreshFields copies session values into the fields. Without it the port
         * watcher would call setManualPort and mark a discovered port as typed by hand, which
         * would block further discovery updates.
         */
        boolean updating;
        /**
         * Whether root is currently added to the window manager; it guards updateViewLayout and
         * removeView.
         */
        boolean attached;
        /**
         * Raw pointer position and window offset captured on ACTION_DOWN; each move is applied
         * relative to these.
         */
        float downX;
        float downY;
        int startX;
        int startY;

        /**
         * Builds the whole view tree in code and throws IllegalStateException when no window
         * manager is available.
         */
        Panel(final Context context) {
            this.context = context;
            this.windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windows == null) {
                throw new IllegalStateException("Window manager unavailable");
            }
            this.discovery = new LocalAdbDiscovery(context, this);
            // Width is 228dp capped to the display width less 24dp. At density 2 on a 400px
            // display, dp(228)=456 exceeds 400-48=352, so the panel is 352px wide.
            final int width = Math.min(dp(228), context.getResources().getDisplayMetrics().widthPixels - dp(24));
            // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the Settings screen
            // underneath.
            this.params = new WindowManager.LayoutParams(width,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // With top and horizontal-centre gravity, x is an offset from the screen centre and y
            // is an offset from the top.
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.x = dp(12);
            params.y = dp(64);
            // Keeps the system keyboard hidden; digits come from the panel's keypad.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            root = new ScrollView(context);
            root.setFillViewport(false);
            body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(12), dp(8), dp(12), dp(10));
            root.addView(body);
            final GradientDrawable background = new GradientDrawable();
            background.setColor(Color.argb(206, 73, 73, 81));
            background.setCornerRadius(dp(12));
            root.setBackground(background);

            final TextView title = label("Eşleştirme kodu", 16, Color.rgb(255, 207, 0));
            addHeader(title);
            // Dragging the title moves the overlay within the screen bounds.
            title.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    // Claiming ACTION_DOWN by returning true is what makes the following move
                    // events arrive here.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        // Bounds are floored at 0, so a panel larger than the display gets a range
                        // of just 0 instead of a negative maximum.
                        // x is an offset from the centre, so it ranges over half the free width
                        // either side.
                        final int maxX = Math.max(0, metrics.widthPixels - root.getWidth()) / 2;
                        // With a 2000px-high display and a 600px panel, y may range from 0 to
                        // 1400. With a 1080px-wide display and a 456px panel, maxX is 312, so x
                        // stays within -312..312.
                        final int maxY = Math.max(0, metrics.heightPixels - root.getHeight());
                        params.x = Math.max(-maxX, Math.min(maxX,
                                startX + (int) (event.getRawX() - downX)));
                        params.y = Math.max(0, Math.min(maxY,
                                startY + (int) (event.getRawY() - downY)));
                        // Before show() the window is not attached, so only params are updated.
                        if (attached) {
                            windows.updateViewLayout(root, params);
                        }
                        return true;
                    }
                    // Only up events are consumed; any other action is passed on.
                    return event.getAction() == MotionEvent.ACTION_UP;
                }
            });

            // The code field takes 6 characters and the port field takes 5, enough for 65535.
            code = input("6 haneli kod", 6);
            body.addView(fieldRow("", code));
            port = input("", 5);
            body.addView(fieldRow("", port));
            // Each watcher feeds its own session setter, and any edit of the port field marks the
            // port as manual.
            port.addTextChangedListener(watcher(false));
            code.addTextChangedListener(watcher(true));
            // The keypad rows are added after the field rows and before the status line.
            addKeypad();

            statusText = label("", 11, Color.LTGRAY);
            statusText.setMinHeight(dp(0));
            body.addView(statusText);
            final LinearLayout actionRow = new LinearLayout(context);
            close = button("Kapat");
            confirm = button("Tamam");
            final int actionHeight = dp(40);
            actionRow.addView(close, new LinearLayout.LayoutParams(0, actionHeight, 1));
            final LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, actionHeight, 1);
            ((LinearLayout) code.getParent()).addView(confirm, confirmParams);
            body.addView(actionRow);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Closing while a request is out only warns. dismiss still abandons the
                    // session and clears current, so the late result is then ignored by
                    // onPairingResult.
                    if (session.stage() == PairingSession.Stage.PAIRING) {
                        toast(context,
                                "Pencere kapatıldı; eşleştirme iptal edilmiş sayılmaz. Sonucu Gasp2Pro'den kontrol et.");
                    }
                    dismiss();
                }
            });
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // After a success this button is relabelled and acts as a way back to the
                    // activation screen.
                    if (session.stage() == PairingSession.Stage.PAIRED) {
                        returnToActivation();
                        return;
                    }
                    try {
                        // confirm validates through PairingInput.parse and moves the session to
                        // PAIRING. Bad input throws IllegalArgumentException, and a session that
                        // is not editable throws IllegalStateException. Either message is shown as
                        // a toast, and the panel stays unlocked.
                        final PairingInput input = session.confirm();
                        // Discovery is stopped while the request is out and restarted in
                        // onPairingResult if pairing fails.
                        discovery.stop();
                        setEditable(false);
                        status("Eşleştiriliyor… Sonuç bekleniyor.");
                        // The panel itself listens for the result, which arrives in
                        // onPairingResult.
                        PairingEngineBridge.submit(context, input, Panel.this);
                    } catch (final IllegalArgumentException ex) {
                        toast(context, ex.getMessage());
                    } catch (final IllegalStateException ex) {
                        toast(context, ex.getMessage());
                    }
                }
            });
        }

        /**
         * The view is added before attached is set. The code field gets focus first, so keypad
         * presses go to the code until the user taps the port field.
         */
        void show() {
            windows.addView(root, params);
            attached = true;
            code.requestFocus();
            discovery.start();
        }

        /**
         * Can be called repeatedly: removal only happens while attached, and removal errors are
         * swallowed. The session moves to CLOSED, and current is cleared only if it still points
         * to this panel.
         */
        void dismiss() {
            discovery.stop();
            if (attached) {
                try {
                    windows.removeView(root);
                } catch (RuntimeException ignored) {
                    // View may already be detached.
                }
                attached = false;
            }
            session.abandon();
            if (current == this) {
                current = null;
            }
        }

        void status(final String text) {
            statusText.setText(text);
        }

        /**
         * Each field is rewritten only when its text differs from the session value, so an
         * unchanged field keeps its cursor.
         */
        void refreshFields() {
            updating = true;
            if (!code.getText().toString().equals(session.code())) {
                code.setText(session.code());
            }
            if (!port.getText().toString().equals(session.port())) {
                port.setText(session.port());
            }
            updating = false;
        }

        void setEditable(final boolean editable) {
            code.setEnabled(editable);
            port.setEnabled(editable);
            confirm.setEnabled(editable);
            // Close stays enabled even while the fields are locked, so the panel can always be
            // dismissed.
            close.setEnabled(true);
        }

        @Override
        public void onPairingPort(final int discoveredPort) {
            if (session.offerPairingPort(discoveredPort)) {
                refreshFields();
                status("Eşleştirme portu bulundu. 6 haneli kodu elle girip kontrol ettikten sonra Etkinleştir'e bas.");
            }
        }

        @Override
        public void onDiscoveryMessage(final String message) {
            // Discovery chatter is shown only while editing, so it cannot overwrite the pairing
            // status.
            if (session.editable()) {
                status(message);
            }
        }

        @Override
        public void onPairingResult(final boolean paired, final String message) {
            // A result for a panel that has already been dismissed is dropped.
            if (current != this) {
                return;
            }
            // complete() moves PAIRING to PAIRED or ERROR and clears the code on success;
            // refreshFields then empties the code field to match.
            session.complete(paired);
            refreshFields();
            status(message);
            if (paired) {
                confirm.setEnabled(true);
                confirm.setText("Gasp2Pro'ye dön");
                close.setEnabled(true);
                // The app is brought forward at once, and the next onResume then dismisses this
                // panel because the stage is PAIRED.
                returnToActivation();
            } else {
                // ERROR is editable, so the fields unlock for a retry with the same code and port.
                // A port typed by hand stays manual, so restarted discovery will not replace it.
                setEditable(true);
                discovery.start();
            }
        }

        void returnToActivation() {
            try {
                final Intent intent = new Intent();
                intent.setComponent(new ComponentName(context.getPackageName(), ACTIVATION_CLASS));
                // SINGLE_TOP with CLEAR_TOP brings an existing instance of the activation activity
                // forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } catch (final RuntimeException ignored) {
                // If the activity cannot be started, the user is told in the status line to go
                // back manually.
                status("Eşleştirme tamamlandı. Gasp2Pro'ye dönüp etkinleştirmeyi kontrol et.");
            }
        }

        private TextWatcher watcher(final boolean isCode) {
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {}

                @Override
                public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
                    // Changes made by refreshFields are already in the session and are skipped.
                    if (updating) {
                        return;
                    }
                    if (isCode) {
                        session.setManualCode(text.toString());
                    } else {
                        session.setManualPort(text.toString());
                    }
                }

                @Override
                public void afterTextChanged(final Editable text) {}
            };
        }

        /**
         * Builds two rows of five digit buttons, 0 to 4 and 5 to 9, each wired to a KeyListener
         * for its digit.
         */
        private void addKeypad() {
            final String[][] rows = {
                    {"0", "1", "2", "3", "4"},
                    {"5", "6", "7", "8", "9"}
            };
            for (final String[] keys : rows) {
                final LinearLayout row = new LinearLayout(context);
                for (final String key : keys) {
                    final Button button = button(key);
                    button.setTextSize(18);
                    final LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, dp(34), 1);
                    final int margin = dp(2);
                    params.setMargins(margin, margin, margin, margin);
                    row.addView(button, params);
                    button.setOnClickListener(new KeyListener(this, key));
                }
                body.addView(row);
            }
        }

        /**
         * Builds a single-line numeric field with a maximum length.
         */
        private EditText input(final String hint, final int length) {
            final EditText value = new EditText(context);
            value.setSingleLine(true);
            value.setTextColor(Color.WHITE);
            value.setHintTextColor(Color.LTGRAY);
            value.setTextSize(16);
            value.setHint(hint);
            value.setInputType(InputType.TYPE_CLASS_NUMBER);
            value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            value.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(255, 207, 0)));
            // Input comes from the panel's own keypad, not the system keyboard.
            value.setShowSoftInputOnFocus(false);
            // Select-all on focus means the first key pressed after focusing replaces the whole
            // value.
            value.setSelectAllOnFocus(true);
            value.setCursorVisible(true);
            value.setPadding(dp(4), 0, dp(4), 0);
            // setTextCursorDrawable exists only from API 29, so older devices keep the default
            // cursor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final GradientDrawable cursor = new GradientDrawable();
                cursor.setColor(Color.WHITE);
                cursor.setSize(dp(2), dp(22));
                value.setTextCursorDrawable(cursor);
            }
            return value;
        }

        private TextView label(final String text, final int sizeSp, final int color) {
            final TextView value = new TextView(context);
            value.setText(text);
            value.setTextSize(sizeSp);
            value.setTextColor(color);
            value.setGravity(Gravity.CENTER_VERTICAL);
            return value;
        }

        private Button button(final String text) {
            final Button value = new Button(context);
            value.setText(text);
            value.setAllCaps(false);
            value.setTextColor(0xFF151515);
            value.setTextSize(13);
            value.setMinWidth(0);
            value.setMinimumWidth(0);
            value.setMinHeight(0);
            value.setMinimumHeight(0);
            value.setPadding(dp(3), 0, dp(3), 0);
            final GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFFFCC00);
            background.setCornerRadius(dp(5));
            value.setBackground(background);
            return value;
        }

        /**
         * Converts dp to pixels with rounding; for example, 12dp at density 2.75 gives 33px.
         */
        private int dp(final int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        /**
         * The header row holds the draggable title, a search icon that restarts port discovery,
         * and a toggle button. The instruction text is added hidden below the row.
         */
        private void addHeader(final TextView header) {
            final LinearLayout titleRow = new LinearLayout(context);
            final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    0, dp(38), 1);
            header.setTextColor(Color.WHITE);
            header.setGravity(Gravity.CENTER);
            header.setTypeface(null, Typeface.BOLD);
            titleRow.addView(header, titleParams);
            final ImageView search = new ImageView(context);
            search.setScaleType(ImageView.ScaleType.CENTER);
            search.setImageDrawable(new SearchDrawable(dp(22)));
            search.setOnClickListener(new PortSearchListener(this));
            titleRow.addView(search, dp(38), dp(38));
            final Button more = button("⌄");
            more.setBackgroundColor(Color.TRANSPARENT);
            more.setTextColor(Color.WHITE);
            // The panel's own onClick toggles the instructions for this button.
            more.setOnClickListener(this);
            titleRow.addView(more, dp(38), dp(38));
            body.addView(titleRow);
            instructions = label(
                    "1. Kablosuz hata ayıklamayı aç.\n"
                            + "2. Eşleştirme koduyla cihaz eşle.\n"
                            + "3. Altı haneli kodu gir. Port otomatik bulunamazsa ekrandan gir.",
                    12, Color.WHITE);
            instructions.setVisibility(View.GONE);
            body.addView(instructions);
        }

        /**
         * Wraps a field in a centred row with a backspace button. Like the keypad, that button
         * acts on whichever field has focus, not necessarily the one in its row.
         */
        private LinearLayout fieldRow(final String labelText, final EditText value) {
            final LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER);
            final int height = dp(34);
            row.addView(label(labelText, 14, Color.WHITE), dp(0), height);
            final int fieldWidth = dp(104);
            final GradientDrawable borderless = new GradientDrawable();
            borderless.setColor(0xDD414E55);
            borderless.setCornerRadius(dp(10));
            // Clears the accent tint set in input(), so the rounded background shows untinted.
            value.setBackgroundTintList(null);
            value.setBackground(borderless);
            value.setGravity(Gravity.CENTER);
            row.addView(value, fieldWidth, height);
            final Button backspace = button("⌫");
            backspace.setOnClickListener(new KeyListener(this, "⌫"));
            backspace.setBackgroundColor(Color.TRANSPARENT);
            backspace.setTextColor(Color.WHITE);
            row.addView(backspace, height, height);
            return row;
        }

        // Toggles the instructions and updates the arrow on the clicked button.
        @Override
        public void onClick(final View view) {
            final boolean visible = instructions.getVisibility() == View.VISIBLE;
            instructions.setVisibility(visible ? View.GONE : View.VISIBLE);
            ((Button) view).setText(visible ? "⌄" : "⌃");
        }
    }

    /** Magnifier icon drawn in the panel's accent color. */
    private static final class SearchDrawable extends Drawable {
        /**
         * Stroke paint for the icon; the geometry is scaled from size rather than from the bounds'
         * width.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int size;

        SearchDrawable(final int size) {
            this.size = size;
            paint.setColor(Color.rgb(255, 207, 0));
            // Stroke width is size/11 with a floor of 2px; for example, size 44 gives 4px.
            paint.setStrokeWidth(Math.max(2f, size / 11f));
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(final Canvas canvas) {
            final float left = getBounds().left;
            final float top = getBounds().top;
            // A ring centred at 42% of size with a radius of 26%, and a handle running diagonally
            // from 62% to 88%, both offset from the bounds' top-left corner.
            canvas.drawCircle(left + size * 0.42f, top + size * 0.42f, size * 0.26f, paint);
            canvas.drawLine(left + size * 0.62f, top + size * 0.62f,
                    left + size * 0.88f, top + size * 0.88f, paint);
        }

        @Override
        public void setAlpha(final int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(final ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // The intrinsic size equals size, so an ImageView using ScaleType.CENTER draws the
            // icon at its natural size.
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }
    }
}
