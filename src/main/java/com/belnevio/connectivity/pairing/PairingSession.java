/*
 * Holds the field text and stage for one pairing attempt. EDITING and ERROR accept edits; confirm
 * moves to PAIRING; complete moves PAIRING to PAIRED or ERROR; abandon moves any stage to CLOSED.
 * No method leaves CLOSED.
 */
package com.belnevio.connectivity.pairing;

/** State machine for the pairing panel. */
public final class PairingSession {
    public enum Stage { EDITING, PAIRING, PAIRED, ERROR, CLOSED }

    private Stage stage = Stage.EDITING;
    private String code = "";
    private String port = "";
    /**
     * Set by any edit of the port field, and it blocks discovered ports until allowAutomaticPort
     * clears it.
     */
    private boolean manualPort;
    private int connectionPort;

    public Stage stage() { return stage; }
    public String code() { return code; }
    public String port() { return port; }
    public int connectionPort() { return connectionPort; }
    /**
     * Every setter below, and confirm, use this as their guard.
     */
    public boolean editable() { return stage == Stage.EDITING || stage == Stage.ERROR; }

    public void setManualCode(final String value) {
        if (!editable()) {
            return;
        }
        code = value == null ? "" : value;
    }

    public void setManualPort(final String value) {
        if (!editable()) {
            return;
        }
        port = value == null ? "" : value;
        // Even an edit that empties the field counts as manual.
        manualPort = true;
    }

    public void allowAutomaticPort() {
        if (editable()) {
            manualPort = false;
        }
    }

    public boolean offerPairingPort(final int discoveredPort) {
        // The boolean result tells the caller whether to refresh the fields. A rejected offer
        // leaves port unchanged.
        if (!editable() || manualPort || discoveredPort < 1 || discoveredPort > 65535) {
            return false;
        }
        port = Integer.toString(discoveredPort);
        return true;
    }

    public PairingInput confirm() {
        if (!editable()) {
            throw new IllegalStateException("Bu eşleştirme işlemi zaten sürüyor.");
        }
        // Parsing happens before the stage changes, so invalid input throws and leaves the session
        // editable.
        final PairingInput input = PairingInput.parse(code, port);
        stage = Stage.PAIRING;
        return input;
    }

    public void complete(final boolean paired) {
        if (stage != Stage.PAIRING) {
            return;
        }
        stage = paired ? Stage.PAIRED : Stage.ERROR;
        if (paired) {
            // Only the code is cleared on success; the port text is kept.
            code = "";
        }
    }

    /**
     * Accepted only after PAIRED and only within 1..65535.
     */
    public void recordConnectionPort(final int port) {
        if (stage != Stage.PAIRED) {
            throw new IllegalStateException("Önce eşleştirme tamamlanmalı.");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Geçersiz bağlantı portu.");
        }
        connectionPort = port;
    }

    public boolean isGameControlActive() {
        return false;
    }

    public void close() {
        // Unlike abandon, close refuses while a result is still pending.
        if (stage == Stage.PAIRING) {
            throw new IllegalStateException("Eşleştirme sonucu henüz alınmadı.");
        }
        abandon();
    }

    public void abandon() {
        code = "";
        port = "";
        stage = Stage.CLOSED;
    }
}
