package com.pelnotro.jyandroid;

import dialog.OverlayDialog.DialogAction;
import hook.AppSettings;

public class ExitZListener implements DialogAction.DialogActionListener {
    public ExitZListener() {
    }
    @Override
    public void onAction(DialogAction action) {
        AppSettings.getInstance().setExitReason(AppExit.ExitReason.Z);
        System.exit(0);
    }
}
