/*
 * Validates raw code and port text and turns it into an immutable value. The private constructor
 * means every instance has passed parse, so code is always six digits and pairingPort is within
 * 1..65535.
 */
package com.belnevio.connectivity.pairing;

/** Normalized user input; its string representation intentionally redacts the code. */
public final class PairingInput {
    public final String code;
    public final int pairingPort;

    private PairingInput(final String code, final int pairingPort) {
        this.code = code;
        this.pairingPort = pairingPort;
    }

    /**
     * Null becomes "" after trimming and then fails the checks below. The port regex allows
     * leading zeros, so "00080" parses to 80, while "0" and "99999" pass the regex but fail the
     * range check. Messages are user-facing and shown as toasts.
     */
    public static PairingInput parse(final String rawCode, final String rawPort) {
        final String code = rawCode == null ? "" : rawCode.trim();
        final String port = rawPort == null ? "" : rawPort.trim();
        if (!code.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("Ayarlar'daki 6 haneli eşleştirme kodunu gir.");
        }
        if (!port.matches("[0-9]{1,5}")) {
            throw new IllegalArgumentException("Eşleştirme penceresindeki portu gir.");
        }
        final int parsedPort = Integer.parseInt(port);
        if (parsedPort < 1 || parsedPort > 65535) {
            throw new IllegalArgumentException("Port 1 ile 65535 arasında olmalı.");
        }
        return new PairingInput(code, parsedPort);
    }

    @Override
    public String toString() {
        // Only the port is printed.
        return "PairingInput{code=REDACTED, pairingPort=" + pairingPort + "}";
    }
}
