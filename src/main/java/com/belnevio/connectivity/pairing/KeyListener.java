/*
 * Applies one keypad key to whichever panel field is being edited: the port field if it has focus,
 * otherwise the code field.
 */
package com.belnevio.connectivity.pairing;

import android.view.View;
import android.widget.EditText;

/** Keypad key that edits the focused field of the panel. */
class KeyListener implements View.OnClickListener {
    final PairingFlow.Panel panel;
    final String key;

    KeyListener(final PairingFlow.Panel panel, final String key) {
        this.panel = panel;
        this.key = key;
    }

    @Override
    public void onClick(final View ignored) {
        // Key presses are ignored unless the session is in EDITING or ERROR, so the fields stay
        // frozen while pairing runs and after it ends.
        if (!panel.session.editable()) {
            return;
        }
        final EditText target = panel.port.hasFocus() ? panel.port : panel.code;
        if ("Temizle".equals(key)) {
            target.setText("");
            return;
        }
        // Selection offsets can be -1 when the field has no selection, so they are clamped to 0.
        final int start = Math.max(0, target.getSelectionStart());
        final int end = Math.max(0, target.getSelectionEnd());
        if ("⌫".equals(key)) {
            if (start != end) {
                // A reversed selection such as 4..1 is reordered, so this becomes delete(1, 4).
                target.getText().delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                target.getText().delete(start - 1, start);
            }
        } else {
            // A collapsed cursor gives an empty range, so the key is inserted; a selection is
            // replaced by the key.
            target.getText().replace(Math.min(start, end), Math.max(start, end), key);
        }
    }
}
