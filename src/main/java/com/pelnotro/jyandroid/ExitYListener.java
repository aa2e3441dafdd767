package com.pelnotro.jyandroid;

import dialog.OverlayDialog.DialogAction;
import hook.AppSettings;

public class ExitYListener implements DialogAction.DialogActionListener {
    public ExitYListener() {
    }
    @Override
    public void onAction(DialogAction action) {
        AppSettings.getInstance().setExitReason(AppExit.ExitReason.Y);
        System.exit(0);
    }
}
