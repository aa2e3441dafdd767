/*
 * Handles the search icon: when the session is editable, it lets discovery overwrite the port
 * again, updates the status and restarts discovery.
 */
package com.belnevio.connectivity.pairing;

import android.view.View;

/** Restarts automatic pairing port discovery while the session is editable. */
class PortSearchListener implements View.OnClickListener {
    final PairingFlow.Panel panel;

    PortSearchListener(final PairingFlow.Panel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(final View ignored) {
        if (!panel.session.editable()) {
            return;
        }
        // Clears the manual flag so the next discovered port is accepted.
        panel.session.allowAutomaticPort();
        panel.status("Eşleştirme portu aranıyor…");
        panel.discovery.start();
    }
}
