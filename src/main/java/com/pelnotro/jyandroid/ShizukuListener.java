package com.pelnotro.jyandroid;

import dialog.AlertDialog2.DialogAction;
import hook.AppSettings;
import hook.AppSettings.ConnectionType;

import android.app.Activity;

public class ShizukuListener implements DialogAction.DialogActionListener {
    public final Activity activity;
    public ShizukuListener(Activity activity) {
        this.activity=activity;
    }
    @Override
    public void onAction(DialogAction action) {
        AppSettings.getInstance().setConnectionType(ConnectionType.Shizuku);
        App.startConnection(activity, ConnectionType.Shizuku);
    }
}
