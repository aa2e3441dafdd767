/*
 * Holds process-wide license state in static fields and updates it on the main thread. The grant
 * is a deadline on the elapsedRealtime clock, and allowed compares the clock against it. Network
 * calls run one at a time on a daemon worker thread, guarded by busy. Their results are posted
 * back to the main thread, where state is updated, saved to preferences and published to listeners
 * as a state code. A one-second tick detects when the grant runs out, polls a pending recovery
 * request while listeners exist, and otherwise renews every two minutes once an id is stored.
 * initialize must come first, since prefs reads app.
 */
package com.rallatix.license;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LicenseSession {
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread puts LicenseClient calls in sequence. It is a daemon thread, so it does not
     * keep the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Gasp-license");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Insertion-ordered, so listeners are told of changes in the order they were added. Adding one
     * twice has no effect.
     */
    private static final Set<Listener> listeners = new LinkedHashSet<>();

    private static Context app;
    /**
     * The elapsedRealtime value until which the grant holds, where 0 means no grant. It is
     * volatile because allowed can be read from any thread.
     */
    private static volatile long deadline;
    /**
     * True while a worker request runs. authorize, requestRecovery and pollRecovery all return at
     * once while it is set.
     */
    private static boolean busy;
    /**
     * Set when backup-restore isolation fails. After that, authorize only publishes
     * VERIFICATION_REQUIRED.
     */
    private static boolean backupBlocked;
    private static boolean networkRefreshPending;
    /**
     * Start time of the last authorize attempt, used for the 120-second renewal interval.
     */
    private static long lastRenew;
    /**
     * The allowed value at the last tick or publish, so the tick reports a switch from allowed to
     * denied only once.
     */
    private static boolean wasAllowed;
    /**
     * Id of a recovery request awaiting a decision, or empty when there is none.
     */
    private static String pendingRecovery = "";
    private static long lastRecoveryPoll;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            boolean allowed = allowed();
            if (wasAllowed && !allowed) {
                // The grant just ran out: drop it and require a new verification.
                deadline = 0;
                publish("VERIFICATION_REQUIRED");
            }
            wasAllowed = allowed;
            // Recovery polling takes priority over renewal. Polling waits 15 s since the last
            // poll, and renewal waits 120 s since the last attempt.
            if (!pendingRecovery.isEmpty() && !listeners.isEmpty() && now - lastRecoveryPoll > 15_000) {
                pollRecovery();
            } else if (!id().isEmpty() && now - lastRenew > 120_000) {
                authorize("");
            }
            // Reschedules itself, so once posted the tick keeps running for the life of the
            // process.
            main.postDelayed(this, 1_000);
        }
    };

    public interface Listener {
        void changed(boolean allowed, String state);
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("gasp_license", Context.MODE_PRIVATE);
    }

    /**
     * Returns the boot count from global settings, or -1 when it cannot be read. The value is
     * stored with each grant and compared in restore.
     */
    private static int boot() {
        try {
            return Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Exception error) {
            return -1;
        }
    }

    public static boolean allowed() {
        return deadline > SystemClock.elapsedRealtime();
    }

    public static String id() {
        return prefs().getString("id", "");
    }

    public static void add(Listener listener) {
        listeners.add(listener);
        // Listeners added later still learn about a pending recovery request.
        if (!pendingRecovery.isEmpty() && !allowed()) {
            listener.changed(false, "RECOVERY_PENDING:" + pendingRecovery);
        }
    }

    public static void remove(Listener listener) {
        listeners.remove(listener);
    }

    private static void publish(String state) {
        // DEVICE_ID_UNVERIFIED clears the grant before listeners are called, so they receive
        // allowed false.
        if ("DEVICE_ID_UNVERIFIED".equals(state)) {
            denyUnverifiedIdentity();
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.changed(allowed(), state);
        }
        // Stops the tick from reporting again an expiry that was just published here.
        wasAllowed = allowed();
    }

    // License preferences found without the no-backup marker file are kept only if their lease still verifies for
    // this device; otherwise they are cleared. If that cannot be done, fail closed.
    private static boolean guardBackupRestore() {
        try {
            // The marker sits in the no-backup directory. It is therefore absent on a fresh
            // install or after a restore, even when the preferences come back.
            File guard = new File(app.getNoBackupFilesDir(), "gasp-license-device-v2");
            if (!guard.exists()) {
                SharedPreferences stored = prefs();
                boolean trustedInstall;
                try {
                    // Only a non-empty lease can mark the state as trusted. Without one, the
                    // preferences are cleared.
                    trustedInstall = !stored.getString("lease", "").isEmpty();
                    if (trustedInstall) {
                        try (InputStream input = app.getAssets().open("gasp-license.json")) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            for (int count; (count = input.read(buffer)) != -1; ) {
                                // The config asset is capped at 8192 bytes. A larger file is
                                // caught below and counts as a failed verification.
                                if (output.size() + count > 8192) {
                                    throw new SecurityException();
                                }
                                output.write(buffer, 0, count);
                            }
                            JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                            JSONObject claims = LicenseProof.verify(stored.getString("lease", ""),
                                config.getString("publicKey"), config.getString("appId"), new DeviceKey().fingerprint(),
                                stored.getString("nonce", ""));
                            // A lease that verifies is still rejected unless the stored id equals
                            // its subject.
                            trustedInstall = stored.getString("id", "").equals(claims.getString("sub"));
                        }
                    }
                } catch (Exception verificationError) {
                    trustedInstall = false;
                }
                // Clearing must be written to disk. If commit returns false, the exception reaches
                // the outer catch and fails closed.
                if (!trustedInstall && !stored.edit().clear().commit()) {
                    throw new SecurityException("Cannot isolate restored license state");
                }
                // The marker is written only after the decision, so a crash before this point
                // repeats the check on the next start. The sync forces it to disk.
                try (FileOutputStream output = new FileOutputStream(guard)) {
                    output.write(1);
                    output.getFD().sync();
                }
            }
            return true;
        } catch (Exception error) {
            deadline = 0;
            backupBlocked = true;
            return false;
        }
    }

    private static void restore() {
        try {
            SharedPreferences stored = prefs();
            String lease = stored.getString("lease", "");
            if (lease.isEmpty()) {
                return;
            }
            // The stored lease is re-verified against the configuration bundled in the APK assets.
            try (InputStream input = app.getAssets().open("gasp-license.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (output.size() + count > 8192) {
                        throw new SecurityException();
                    }
                    output.write(buffer, 0, count);
                }
                JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                JSONObject claims = LicenseProof.verify(lease, config.getString("publicKey"), config.getString("appId"),
                    new DeviceKey().fingerprint(), stored.getString("nonce", ""));
                if (!id().equals(claims.getString("sub"))) {
                    throw new SecurityException();
                }
                // GraceClock gets the stored and current elapsed time and boot count, plus the
                // offline window offlineExp minus iat. For example, iat 1000 with offlineExp 8200
                // gives a window of 7200.
                deadline = GraceClock.deadline(
                    stored.getLong("base", -1), SystemClock.elapsedRealtime(),
                    stored.getInt("boot", -1), boot(),
                    claims.optLong("offlineExp", claims.getLong("exp")) - claims.getLong("iat"));
            }
        } catch (Exception error) {
            // Any failure, including a subject mismatch, leaves no grant.
            deadline = 0;
        }
    }

    public static void initialize(Context context) {
        if (app != null) {
            return;
        }
        Context applicationContext = context instanceof Application ? context : context.getApplicationContext();
        app = applicationContext;
        // When isolation fails, nothing else is set up: no tick, no network callback and no
        // renewal.
        if (!guardBackupRestore()) {
            return;
        }
        restore();
        // Sets the starting value for the tick's comparison, so a restored grant that later runs
        // out is reported.
        wasAllowed = allowed();
        main.post(tick);
        try {
            ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    private void reconnect() {
                        // Network callbacks arrive on a system thread. Posting moves the work to
                        // the main thread, where the static state is used.
                        main.post(() -> {
                            if (!id().isEmpty()) {
                                networkAvailable();
                            }
                        });
                    }

                    @Override
                    public void onAvailable(Network network) {
                        reconnect();
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network,
                            NetworkCapabilities capabilities) {
                        // A network may be reported before validation; also react once it is validated.
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            reconnect();
                        }
                    }
                });
        } catch (RuntimeException ignored) {
        }
        if (!id().isEmpty()) {
            // Posted, so the first renewal runs only after initialize and the caller's setup have
            // returned.
            main.post(() -> authorize(""));
        }
    }

    public static void authorize(String key) {
        if (backupBlocked) {
            publish("VERIFICATION_REQUIRED");
            return;
        }
        // A call that arrives while another request runs is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        // Set at the start of each attempt, so the tick waits 120 s after every try, successful or
        // not.
        lastRenew = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            LicenseClient.Result result = null;
            // Starts as NETWORK. Any exception other than Failure leaves it unchanged, and NETWORK
            // is treated as a transient outcome below.
            String state = "NETWORK";
            try {
                result = new LicenseClient(app).authorize(key.trim(), id());
                state = "";
            } catch (LicenseClient.Failure error) {
                state = error.code;
            } catch (Exception ignored) {
            }
            LicenseClient.Result finalResult = result;
            String activationState = state;
            main.post(() -> {
                String outcome = activationState;
                // Cleared before publishing, so a listener can start a new request.
                busy = false;
                if (finalResult != null) {
                    outcome = "";
                    pendingRecovery = "";
                    deadline = finalResult.deadline;
                    // Saves id, lease, nonce, base and the current boot count, which restore and
                    // guardBackupRestore read later.
                    if (!prefs().edit().putString("id", finalResult.id)
                        .putString("lease", finalResult.lease).putString("nonce", finalResult.nonce)
                        .putLong("base", finalResult.base).putInt("boot", boot()).commit()) {
                        // Without persisted state the grant must not be served from memory only.
                        deadline = 0;
                        publish("VERIFICATION_REQUIRED");
                        retryPendingNetworkChange("");
                        return;
                    }
                    publish("");
                } else {
                    // NETWORK, TRY_LATER and SERVICE_UNAVAILABLE keep the current deadline and
                    // stored lease, so an offline grant continues. Any other code, such as
                    // KEY_REVOKED, clears both.
                    if (!"NETWORK".equals(outcome)
                            && !"TRY_LATER".equals(outcome)
                            && !"SERVICE_UNAVAILABLE".equals(outcome)) {
                        // A firm decision also invalidates the stored offline fallback.
                        deadline = 0;
                        prefs().edit().remove("lease").remove("nonce").remove("base").remove("boot").commit();
                    }
                    publish(outcome);
                }
                // A connectivity change seen during this request is retried here, after the
                // outcome has been published.
                retryPendingNetworkChange(outcome);
            });
        });
    }

    /**
     * On success, the published state is RECOVERY_PENDING followed by the request id, which the
     * tick then polls.
     */
    public static void requestRecovery(String deviceError) {
        if (busy) {
            return;
        }
        busy = true;
        worker.execute(() -> {
            String state = "NETWORK";
            try {
                state = "RECOVERY_PENDING:"
                    + new LicenseClient(app).requestRecovery(deviceError);
            } catch (LicenseClient.Failure error) {
                state = error.code;
            } catch (Exception ignored) {
            }
            String finalState = state;
            main.post(() -> {
                busy = false;
                if (finalState.startsWith("RECOVERY_PENDING:")) {
                    // The tick polls for the result while a listener is registered.
                    pendingRecovery = finalState.substring("RECOVERY_PENDING:".length());
                    // Resetting the poll time means the 15-second wait counts from zero rather
                    // than from now.
                    lastRecoveryPoll = 0;
                }
                publish(finalState);
            });
        });
    }

    private static void pollRecovery() {
        if (busy || pendingRecovery.isEmpty()) {
            return;
        }
        busy = true;
        lastRecoveryPoll = SystemClock.elapsedRealtime();
        // Copied, so the worker uses the id as it was at this call.
        String requestId = pendingRecovery;
        worker.execute(() -> {
            String state = "NETWORK";
            LicenseClient.Result result = null;
            String request = "RECOVERY_PENDING:" + requestId;
            try {
                LicenseClient client = new LicenseClient(app);
                JSONObject status = client.recoveryStatus(requestId);
                String value = status.getString("status");
                // approved authorizes with an empty key and the license id from the status. denied
                // maps to OTHER_PHONE or RECOVERY_DENIED. pending stays pending. Any other status
                // value leaves NETWORK.
                if (value.equals("approved")) {
                    result = client.authorize("", status.getString("licenseId"));
                    state = request;
                } else if (value.equals("denied")) {
                    state = status.optString("reason").equals("different_device")
                        ? "OTHER_PHONE" : "RECOVERY_DENIED";
                } else if (value.equals("pending")) {
                    state = request;
                }
            } catch (LicenseClient.Failure error) {
                state = error.code;
            } catch (Exception ignored) {
            }
            LicenseClient.Result finalResult = result;
            String finalState = state;
            main.post(() -> {
                busy = false;
                if (finalResult != null) {
                    deadline = finalResult.deadline;
                    if (!prefs().edit().putString("id", finalResult.id)
                            .putString("lease", finalResult.lease).putString("nonce", finalResult.nonce)
                            .putLong("base", finalResult.base).putInt("boot", boot()).commit()) {
                        deadline = 0;
                        publish("VERIFICATION_REQUIRED");
                        return;
                    }
                    // Recovery ends only once the grant is saved. If commit fails, pendingRecovery
                    // stays set and polling goes on.
                    LicenseSession.pendingRecovery = "";
                    publish("");
                } else {
                    // Terminal outcomes end the pending request; anything else keeps polling.
                    if (finalState.equals("OTHER_PHONE")
                            || finalState.equals("RECOVERY_DENIED")
                            || finalState.equals("RECOVERY_EXPIRED")
                            || finalState.equals("RECOVERY_STALE")
                            || finalState.equals("KEY_REVOKED")
                            || finalState.equals("KEY_EXPIRED")) {
                        LicenseSession.pendingRecovery = "";
                        deadline = 0;
                    }
                    publish(finalState);
                }
            });
        });
    }

    /**
     * Maps a state code to a fixed Turkish message. A RECOVERY_PENDING state shows its request id.
     * Any unlisted code, including empty or NETWORK, gets a message that depends on whether a
     * grant is still active.
     */
    public static String message(String state) {
        if ("DEVICE_ID_UNVERIFIED".equals(state)) {
            return "Telefon kimliği doğrulanamadı. Satıcıyla iletişime geç.";
        }
        if (state.startsWith("RECOVERY_PENDING:")) {
            return "Yönetici onayı bekleniyor.\nTalep numarası: "
                + state.substring("RECOVERY_PENDING:".length())
                + "\nSatıcı onayı bekleniyor. Bu ekran açıkken sonuç otomatik kontrol edilir.";
        }
        switch (state) {
            case "KEY_REQUIRED": return "Lisans anahtarını yaz.";
            case "KEY_INVALID": return "Anahtar geçersiz. Yazımını kontrol et.";
            case "OTHER_PHONE": return "Bu kod daha önce başka bir telefonda kullanılmıştır.";
            case "RECOVERY_REVIEW_REQUIRED":
                return "Uygulama silinmiştir, satıcıdan onay iste.";
            case "RECOVERY_DENIED":
                return "Aktivasyon talebiniz satıcınız tarafından reddedildi. Lisans etkinleştirilmedi.";
            case "RECOVERY_EXPIRED":
            case "RECOVERY_STALE":
                return "Aktivasyon talebinin süresi doldu veya telefon bağlantısı değişti. Yeniden bildirim gönderin.";
            case "MIGRATION_REQUIRED":
                return "Eski kurulumda lisansı doğrula veya yöneticiyle iletişime geç.";
            case "KEY_EXPIRED": return "Lisans süren doldu. Yöneticiyle iletişime geç.";
            case "KEY_REVOKED": return "Lisansın yönetici tarafından iptal edildi.";
            case "NOT_CONFIGURED": return "Lisans sunucusu henüz bağlanmadı.";
            case "TRY_LATER": return "Çok fazla deneme yapıldı. Biraz bekle.";
            case "VERIFICATION_REQUIRED":
                return "Çevrimdışı kullanım süresi doldu. İnternete bağlanıp lisansını doğrula.";
            default:
                return allowed() ? "İnternet bağlantısı yok. Doğrulanmış çevrimdışı izin süresi kullanılıyor."
                    : "Doğrulama yapılamadı. İnternete bağlanıp tekrar dene.";
        }
    }

    private static void denyUnverifiedIdentity() {
        // The stored id is kept, so the tick still tries to renew every 120 s.
        deadline = 0;
        pendingRecovery = "";
        // Make the denial durable so a stored offline lease cannot be used afterwards.
        SharedPreferences.Editor editor = prefs().edit();
        editor.remove("lease");
        editor.remove("nonce");
        editor.remove("base");
        editor.remove("boot");
        editor.commit();
    }

    public static void networkAvailable() {
        if (busy) {
            // Remember the connectivity change and run one more pass once the current one has finished.
            networkRefreshPending = true;
            return;
        }
        // With no request running, this starts a renewal at once.
        authorize("");
    }

    /**
     * Clears the flag in every case. It retries only after NETWORK or SERVICE_UNAVAILABLE, so
     * success, TRY_LATER or a firm answer are not requested again.
     */
    private static void retryPendingNetworkChange(String terminalState) {
        boolean pending = networkRefreshPending;
        networkRefreshPending = false;
        if (pending && ("NETWORK".equals(terminalState)
                || "SERVICE_UNAVAILABLE".equals(terminalState))) {
            authorize("");
        }
    }
}
