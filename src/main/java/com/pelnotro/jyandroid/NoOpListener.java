package com.pelnotro.jyandroid;

import dialog.OverlayDialog.DialogAction;

public class NoOpListener implements DialogAction.DialogActionListener {
    public NoOpListener() {
    }
    @Override
    public void onAction(DialogAction action) {
        // Do nothing
    }
}
