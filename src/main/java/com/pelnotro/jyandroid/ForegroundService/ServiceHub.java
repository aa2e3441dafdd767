package com.pelnotro.jyandroid.ForegroundService;

import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;

import java.util.Map;

import app.inject.InputInjector;

/** The key layout of the game being played. */
public class ServiceHub {
    private static final ServiceHub instance = new ServiceHub();
    private volatile Profile profile;

    public static class Profile {
        public final String packageName;
        // The layout map {"layout":{"components":[...]}}
        public final Map<String, Object> bindings;

        public Profile(String packageName, Map<String, Object> bindings) {
            this.packageName = packageName;
            this.bindings = bindings;
        }
    }

    public static ServiceHub getInstance() {
        return instance;
    }

    // Null while no game's layout is loaded
    public Profile getProfile() {
        return profile;
    }

    // Loads the stored (or shipped) layout of a game and binds its keys; null when it has none
    public Profile loadProfile(String packageName) {
        Map<String, Object> layout = packageName == null ? null : KeymapRepository.getInstance().load(packageName);
        profile = layout == null ? null : new Profile(packageName, layout);
        InputInjector.getInstance().load(layout);
        return profile;
    }
}
