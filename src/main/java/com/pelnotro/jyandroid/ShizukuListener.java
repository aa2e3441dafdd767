package com.pelnotro.jyandroid;

import dialog.OverlayDialog.DialogAction;
import hook.AppSettings;
import hook.AppSettings.ConnectionType;

import android.app.Activity;
import android.widget.Toast;

import com.pelnotro.jyandroid.ADB.AdbManager;

public class ShizukuListener implements DialogAction.DialogActionListener {
    public final Activity activity;
    public ShizukuListener(Activity activity) {
        this.activity=activity;
    }
    @Override
    public void onAction(DialogAction action) {
        AppSettings.getInstance().setConnectionType(ConnectionType.Shizuku);
        AdbManager manager = AdbManager.getInstance();
        // Tells the user why Shizuku could not start the helper.
        manager.addListener(new AdbManager.Listener() {
            @Override
            public void onAdbState(AdbManager.State state, String message) {
                if (state == AdbManager.State.CONNECTING) return;
                manager.removeListener(this);
                if (state == AdbManager.State.FAILED) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
        App.startConnection(activity, ConnectionType.Shizuku);
    }
}
