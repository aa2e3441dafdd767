package com.pelnotro.jyandroid;

import dialog.OverlayDialog.DialogAction;
import hook.AppSettings;

public class ExitXListener implements DialogAction.DialogActionListener {
    public ExitXListener() {
    }
    @Override
    public void onAction(DialogAction action) {
        AppSettings.getInstance().setExitReason(AppExit.ExitReason.X);
        System.exit(0);
    }
}
