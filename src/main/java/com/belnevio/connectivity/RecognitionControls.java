/*
 * Switches the app between screen-capture and direct recognition, restyles the two mode buttons,
 * and offers to exit so that the change takes effect. One class serves as both the dialog's
 * positive-button listener and a global layout listener, both bound to the pager view. choose and
 * selected share the rule that the stored connection type ordinal equals mode ^ 1. Each layout
 * pass hides the page that holds the design settings view.
 */
package com.belnevio.connectivity;

import hook.AppSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelnotro.jyandroid.ForegroundService.ScreenCaptureService;
import com.pelnotro.jyandroid.R;

public final class RecognitionControls implements DialogInterface.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private final View pager;

    RecognitionControls(View pager) {
        this.pager = pager;
    }

    static void choose(Activity activity, View pager, int mode) {
        // Any nonzero mode stops screen capture first, even when the early return below then
        // applies.
        if (mode != 0) stopScreenCapture(activity);
        AppSettings settings = AppSettings.getInstance();
        // Mode 0 means screen capture and any other mode means direct; with mode ^ 1, mode 0
        // stores connection type ordinal 1 and mode 1 stores ordinal 0.
        AppSettings.InputMode requested = mode == 0
                ? AppSettings.InputMode.SCREEN_CAPTURE
                : AppSettings.InputMode.DIRECT;
        if (selected(mode) && settings.getInputMode() == requested) return;

        settings.setInputMode(requested);
        settings.setConnectionType(AppSettings.ConnectionType.values()[mode ^ 1]);
        LinearLayout layout = (LinearLayout) pager.getParent();
        // The first two children of the pager's parent are the mode buttons. The one at index mode
        // gets a dark background, yellow text and the selected icon.
        for (int index = 0; index < 2; index++) {
            Button button = (Button) layout.getChildAt(index);
            int background = index == mode ? 0xFF151515 : 0xFFFFDC50;
            int text = index == mode ? 0xFFFFCC00 : 0xFF151515;
            button.setBackground(ConnectionActivity.background(background, 18, background));
            button.setTextColor(text);
            Drawable icon = DesignSettings.draw(activity,
                    index == mode ? "gasp_connection/selected.png" : "gasp_connection/unselected.png");
            if (icon != null) {
                int size = ConnectionActivity.dp(activity, 16);
                icon.setBounds(0, 0, size, size);
                // The icon goes in the right slot, and the existing left drawable is kept.
                button.setCompoundDrawables(button.getCompoundDrawables()[0], null, icon, null);
            }
        }

        // Only the positive button acts, exiting the process through onClick; the negative one
        // just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Tanıma modu")
                .setMessage("Yeni tanıma modunun uygulanması için Gasp2’yi yeniden aç.")
                .setPositiveButton("Kapat", new RecognitionControls(pager))
                .setNegativeButton("Sonra", null)
                .show();
    }

    static boolean selected(int mode) {
        return AppSettings.getInstance().getConnectionType().ordinal() == (mode ^ 1);
    }

    public static void stopScreenCapture(Context context) {
        // The intent is sent only while a service instance exists.
        if (ScreenCaptureService.instance != null) {
            context.startService(ScreenCaptureService.buildIntent(context));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }

    @Override
    public void onGlobalLayout() {
        View designSettings = pager.findViewById(R.id.design_settings);
        if (designSettings == null) return;
        View page = (View) designSettings.getParent();
        // The visibility check skips the call when the page is already hidden.
        if (page.getVisibility() != View.GONE) page.setVisibility(View.GONE);
    }
}
