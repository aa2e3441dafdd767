package com.belnevio.connectivity.pairing;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

/** Finds the port of this phone's "pair with code" service among its network services. */
final class LocalAdbDiscovery {
    interface Listener {
        void onPairingPort(int port);
        void onDiscoveryMessage(String message);
    }

    static final String SERVICE_TYPE = "_adb-tls-pairing._tcp.";

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NsdManager.DiscoveryListener discovery;

    LocalAdbDiscovery(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Restarts the search; callbacks come on the main thread. */
    void start() {
        stop();
        NsdManager nsd = context.getSystemService(NsdManager.class);
        if (nsd == null) {
            listener.onDiscoveryMessage("Port otomatik bulunamadı; portu elle gir.");
            return;
        }
        discovery = new NsdManager.DiscoveryListener() {
            // The panel says it is searching; a message here would hide a failed pairing's result.
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                resolve(nsd, info, this);
            }
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onStartDiscoveryFailed(String type, int error) {
                post("Port otomatik bulunamadı; portu elle gir.");
            }
            @Override public void onStopDiscoveryFailed(String type, int error) {}
        };
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException e) {
            discovery = null;
            listener.onDiscoveryMessage("Port otomatik bulunamadı; portu elle gir.");
        }
    }

    private void resolve(NsdManager nsd, NsdServiceInfo info, NsdManager.DiscoveryListener owner) {
        nsd.resolveService(info, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo service, int error) {}
            @Override public void onServiceResolved(NsdServiceInfo service) {
                main.post(() -> {
                    if (discovery == owner) listener.onPairingPort(service.getPort());
                });
            }
        });
    }

    private void post(String message) {
        main.post(() -> listener.onDiscoveryMessage(message));
    }

    void stop() {
        NsdManager.DiscoveryListener running = discovery;
        discovery = null;
        if (running == null) return;
        try {
            context.getSystemService(NsdManager.class).stopServiceDiscovery(running);
        } catch (RuntimeException ignored) {
            // Already stopped.
        }
    }
}
