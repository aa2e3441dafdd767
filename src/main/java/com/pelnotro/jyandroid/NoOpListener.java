package com.pelnotro.jyandroid;

import dialog.AlertDialog2.DialogAction;

public class NoOpListener implements DialogAction.DialogActionListener {
    public NoOpListener() {
    }
    @Override
    public void onAction(DialogAction action) {
        // Do nothing
    }
}
