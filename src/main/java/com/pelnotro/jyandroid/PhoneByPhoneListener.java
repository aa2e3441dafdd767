package com.pelnotro.jyandroid;

import dialog.OverlayDialog.DialogAction;
import hook.AppSettings;
import hook.AppSettings.ConnectionType;

import android.app.Activity;

public class PhoneByPhoneListener implements DialogAction.DialogActionListener {
    public final Activity activity;
    public PhoneByPhoneListener(Activity activity) {
        this.activity=activity;
    }
    @Override
    public void onAction(DialogAction action) {
        AppSettings.getInstance().setConnectionType(ConnectionType.PhoneByPhone);
        App.startConnection(activity,ConnectionType.PhoneByPhone);
    }
}
