package com.belnevio.connectivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotro.jyandroid.MainApp.MainPageView;
import com.pelnotro.jyandroid.R;
import com.pelnotro.jyandroid.ShizukuListener;

import hook.AppSettings;

/** Hooks the home page's connection card, mode choice, recognition buttons and activation panel. */
public final class ConnectionsUi {
    private static final String[] MODES = {"Gasp2Pro", "USB Hub", "Bluetooth"};
    private static final String[] RECOGNITION = {"Ekran tanıma", "Doğrudan"};

    private ConnectionsUi() {}

    /** Called on every connection change; each step only does what is not done yet. */
    public static void install(MainPageView page) {
        BluetoothBadge.watch(page);
        Activity activity = page.activity != null ? page.activity : activity(page);
        if (activity != null) {
            int mode = ConnectionClient.selectedMode();
            View card = page.findViewById(R.id.statu);
            if (card != null) card.setOnClickListener(v -> chooseMode(activity, page));
            TextView shortcut = page.findViewById(R.id.bttisx);
            if (shortcut != null) {
                if (!MODES[mode].contentEquals(shortcut.getText())) shortcut.setText(MODES[mode]);
                shortcut.setOnClickListener(mode == 2 ? new BluetoothHomeClick(activity) : v -> chooseMode(activity, page));
            }
            installRecognition(activity, page);
        }
        BluetoothBadge.refresh();
    }

    /** Adapter mode is selected here; the hub and Bluetooth modes open their connection screen. */
    private static void chooseMode(Activity activity, MainPageView page) {
        new AlertDialog.Builder(activity)
                .setTitle("Bağlantı modu")
                .setSingleChoiceItems(MODES, ConnectionClient.selectedMode(), (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        ConnectionClient.select(activity, 0);
                        install(page);
                    } else {
                        activity.startActivity(new Intent(activity, ConnectionActivity.class).putExtra("mode", which));
                    }
                })
                .setNegativeButton("Geri", null)
                .show();
    }

    /**
     * The pager holds the design settings page; its parent row gets the two recognition-mode
     * buttons as first children, and the pager a RecognitionControls layout listener.
     */
    private static void installRecognition(Activity activity, View page) {
        View design = page.findViewById(R.id.design_settings);
        if (design == null || !(design.getParent() instanceof View)) return;
        View pager = (View) design.getParent().getParent();
        if (pager == null || !(pager.getParent() instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) pager.getParent();
        if (RECOGNITION.equals(row.getTag())) return;
        row.setTag(RECOGNITION);
        for (int index = 0; index < 2; index++) {
            final int mode = index;
            boolean selected = RecognitionControls.selected(mode);
            Button button = ConnectionActivity.button(activity, RECOGNITION[mode], false);
            int background = selected ? 0xFF151515 : 0xFFFFDC50;
            button.setBackground(ConnectionActivity.background(background, 18, background));
            button.setTextColor(selected ? 0xFFFFCC00 : 0xFF151515);
            button.setOnClickListener(v -> RecognitionControls.choose(activity, pager, mode));
            row.addView(button, index, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new RecognitionControls(pager));
    }

    /**
     * Shows whether the elevated helper is activated; a click starts it the way the recognition
     * switch stored: Shizuku at once, otherwise through the wired/wireless chooser.
     */
    public static void renderActivation(View panel, boolean active) {
        if (panel == null) return;
        Activity activity = activity(panel);
        if (activity != null && !panel.hasOnClickListeners())
            panel.setOnClickListener(v -> {
                if (AppSettings.getInstance().getConnectionType() == AppSettings.ConnectionType.Shizuku)
                    new ShizukuListener(activity).onAction(null);
                else ConnectionActivity.showActivation(activity);
            });
        int color = active ? 0xFF128C7D : ConnectionActivity.YELLOW;
        panel.setBackground(ConnectionActivity.background(color, ConnectionActivity.dp(panel.getContext(), 10), 0));
        panel.setContentDescription(active ? "Etkinleştirildi" : "Etkinleştirme gerekli");
        TextView label = label(panel);
        if (label != null) {
            label.setText(active ? "Etkinleştirildi" : "Etkinleştir");
            label.setTextColor(active ? 0xFFFFFFFF : ConnectionActivity.BLACK);
        }
    }

    private static TextView label(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = label(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Activity activity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
