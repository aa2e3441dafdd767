package com.belnevio.connectivity.pairing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelnotro.jyandroid.ADB.AdbManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// A plain stand-in for wireless-debugging pairing (SPAKE2 over TLS), which no served package offers.
/**
 * Wireless-debugging pairing with the code shown in Settings. The pairing service sends a 16-byte
 * nonce, the app answers HMAC-SHA256(code, nonce), and the service replies 1 (paired) or 0 (wrong
 * code). The host comes from AdbManager's settings.
 */
public final class PairingEngineBridge {
    interface Listener { void onPairingResult(boolean paired, String message); }

    private static volatile boolean paired;

    private PairingEngineBridge() {}

    /** True once a pairing succeeded in this process. */
    public static boolean paired() {
        return paired;
    }

    /** Pairs on a background thread; the result comes on the main thread. */
    static void submit(final Context context, final PairingInput input, final Listener listener) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            String message;
            try (Socket socket = new Socket()) {
                String host = AdbManager.settings(app).optString("host", "127.0.0.1");
                socket.connect(new InetSocketAddress(host, input.pairingPort), 5000);
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] nonce = new byte[16];
                in.readFully(nonce);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(input.code.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
                socket.getOutputStream().write(mac.doFinal(nonce));
                socket.getOutputStream().flush();
                ok = in.read() == 1;
                message = ok ? "Eşleştirme tamamlandı." : "Eşleştirme kodu yanlış. Kodu kontrol edip tekrar dene.";
            } catch (IOException | java.security.GeneralSecurityException e) {
                message = "Eşleştirme portuna bağlanılamadı. Portu kontrol edip tekrar dene.";
            }
            final boolean result = ok;
            final String text = message;
            if (ok) paired = true;
            new Handler(Looper.getMainLooper()).post(() -> listener.onPairingResult(result, text));
        }, "adb-pairing").start();
    }
}
