package com.pelnotro.jyandroid.Extensions.pubg;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnotro.jyandroid.App;

/**
 * Recognition settings, read from the preferences "pubg_settings" (keys: assetDirectory, pollRate,
 * resolution, rectFile, rectProfile, accessoryRecognition).
 */
public class PubgSettings {

    public enum PollRate {LOW, MEDIUM, HIGH, ULTRA}

    public int defaultResolution = 0;

    private final SharedPreferences prefs;

    public PubgSettings() {
        Context context = App.i();
        prefs = context == null ? null : context.getSharedPreferences("pubg_settings", Context.MODE_PRIVATE);
    }

    private String string(String key, String value) {
        return prefs == null ? value : prefs.getString(key, value);
    }

    private boolean flag(String key, boolean value) {
        return prefs == null ? value : prefs.getBoolean(key, value);
    }

    /**
     * The folder of the templates, or null for the app's storage.
     */
    public String getAssetDirectory() {
        return string("assetDirectory", null);
    }

    public PollRate getPollRate() {
        return PollRate.valueOf(string("pollRate", PollRate.MEDIUM.name()));
    }

    public int getResolution() {
        return prefs == null ? defaultResolution : prefs.getInt("resolution", defaultResolution);
    }

    public boolean isRectFileEnabled() {
        return flag("rectFile", false);
    }

    public String getRectProfileName() {
        return string("rectProfile", "default");
    }

    public boolean isAccessoryRecognitionEnabled() {
        return flag("accessoryRecognition", true);
    }
}
