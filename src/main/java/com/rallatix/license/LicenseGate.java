/*
 * Keeps the app's own activities and services unusable until a license grant is active. attach
 * must run on the main thread and only acts once. It collects the package's components, starts the
 * session, and registers as both session listener and lifecycle callback, then applies the current
 * state at once. Every state change from the session passes through changed, which enables or
 * disables components and, when denied, sends each resumed activity through guard to the license
 * screen. The activate runnable runs at most once, on the first allowed change.
 */
package com.rallatix.license;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Disables the app's own activities and services while no license is active and sends foreground activities to the
 * license screen.
 */
public final class LicenseGate implements Application.ActivityLifecycleCallbacks, LicenseSession.Listener {
    /**
     * Single gate per process. It is set by attach and read by prepareLaunch, which returns false
     * while it is null.
     */
    private static LicenseGate instance;

    private final Application app;
    private final Runnable activate;
    /**
     * Holds activities between resume and pause. Weak keys let an activity be collected even if
     * its removal was missed.
     */
    private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<>());
    private final ArrayList<ComponentName> components = new ArrayList<>();
    /**
     * True from starting the license screen until the next main-loop message, so several guard
     * calls in one pass launch it only once.
     */
    private boolean redirecting;
    /**
     * Makes activate run only on the first allowed change, however many follow.
     */
    private boolean initialized;

    private LicenseGate(Application app, Runnable activate) {
        this.app = app;
        this.activate = activate;
    }

    public static void attach(Context context, Runnable activate) {
        // Gate and session state are used without locks, so all of it has to stay on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
        // A second call is ignored, including its activate runnable.
        if (instance != null) {
            return;
        }
        Application application = context instanceof Application ? (Application) context :
            (Application) context.getApplicationContext();
        instance = new LicenseGate(application, activate);
        // Components must be known before the changed call below, which enables or disables them.
        instance.discover();
        LicenseSession.initialize(application);
        LicenseSession.add(instance);
        application.registerActivityLifecycleCallbacks(instance);
        // Applies the current state right away instead of waiting for a session event. With no
        // grant this disables every collected component.
        instance.changed(LicenseSession.allowed(), "");
    }

    private void discover() {
        try {
            // MATCH_DISABLED_COMPONENTS is needed because components disabled on an earlier run
            // would otherwise be missing from the lists and never re-enabled.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                    | PackageManager.MATCH_DISABLED_COMPONENTS);
            if (info.activities != null) {
                for (ActivityInfo item : info.activities) {
                    // The license activity itself always stays enabled.
                    if (!item.name.equals(LicenseActivity.class.getName())) {
                        components.add(new ComponentName(app, item.name));
                    }
                }
            }
            if (info.services != null) {
                for (ServiceInfo item : info.services) {
                    // Library services from androidx are left untouched.
                    if (!item.name.startsWith("androidx.")) {
                        components.add(new ComponentName(app, item.name));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException error) {
            // A missing own package is treated as fatal, so attach fails.
            throw new IllegalStateException(error);
        }
    }

    private void components(boolean allowed) {
        PackageManager packages = app.getPackageManager();
        // Records each component's setting the first time it is seen, keyed by flattened name.
        // Re-enabling then returns to that recorded value.
        SharedPreferences state = app.getSharedPreferences("gasp_component_baseline", Context.MODE_PRIVATE);
        for (ComponentName component: components) {
            String name = component.flattenToString();
            if (!state.contains(name)) {
                state.edit().putInt(name, packages.getComponentEnabledSetting(component)).commit();
            }
            int stored = state.getInt(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            // When allowed, the target is the recorded baseline, except that DISABLED becomes
            // DEFAULT. For example, stored ENABLED gives ENABLED and stored DISABLED gives
            // DEFAULT. When denied, the target is always DISABLED.
            int target = allowed ? (stored == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ?
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : stored) : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // Only calls into the package manager when the current setting differs from the
            // target.
            if (packages.getComponentEnabledSetting(component) != target) {
                // DONT_KILL_APP keeps the running process alive while its own components change.
                packages.setComponentEnabledSetting(component, target, PackageManager.DONT_KILL_APP);
            }
            if (!allowed) {
                // Package-manager flags affect future intents only. Stop running services as well.
                try {
                    // This is also sent for activity components. Any runtime failure is swallowed
                    // so the remaining components are still processed.
                    app.stopService(new Intent().setComponent(component));
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void guard(Activity activity) {
        // Three cases are exempt: the license screen itself, an active grant, and an activity that
        // is already finishing.
        if (activity instanceof LicenseActivity || LicenseSession.allowed() || activity.isFinishing()) {
            return;
        }
        if (!redirecting) {
            redirecting = true;
            // NEW_TASK with CLEAR_TASK replaces the whole task, so back navigation cannot return
            // to a gated screen.
            activity.startActivity(new Intent(activity, LicenseActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // Resets the flag once the current burst of lifecycle callbacks on the main looper has
            // finished.
            new Handler(Looper.getMainLooper()).post(() -> redirecting = false);
        }
        // Each gated activity is finished, even when an earlier call already started the license
        // screen.
        activity.finish();
    }

    @Override
    public void changed(boolean allowed, String ignored) {
        // Components follow every change, allowed or not.
        components(allowed);
        if (allowed) {
            if (!initialized) {
                initialized = true;
                activate.run();
            }
        } else {
            // Iterates a copy, so the set may change while activities are being finished.
            for (Activity activity : new ArrayList<>(resumed)) {
                guard(activity);
            }
        }
    }

    /**
     * Guarding at pre-create, create, start and resume catches an activity at whichever of these
     * steps is reached while no grant is active.
     */
    @Override public void onActivityCreated(Activity activity, Bundle state) { guard(activity); }
    @Override public void onActivityDestroyed(Activity activity) { resumed.remove(activity); }
    @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
    @Override public void onActivityPreCreated(Activity activity, Bundle state) { guard(activity); }
    /**
     * Activities are tracked only while resumed, so changed can redirect the foreground ones when
     * a grant ends.
     */
    @Override public void onActivityResumed(Activity activity) { resumed.add(activity); guard(activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityStarted(Activity activity) { guard(activity); }
    @Override public void onActivityStopped(Activity activity) { }

    /** Decides before launch, without a network request, whether the main UI may be shown. */
    public static boolean prepareLaunch() {
        LicenseGate gate = instance;
        if (gate == null) {
            return false;
        }
        // A true result also runs changed(true), which re-enables components and, on the first
        // allowed pass, runs activate.
        boolean allowed = LicenseSession.allowed();
        if (allowed) {
            gate.changed(true, "");
        }
        return allowed;
    }
}
