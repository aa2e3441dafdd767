package com.pelnotro.jyandroid.Extensions.pubg;

import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.AccessoryType;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.FireMode;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Grip;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Muzzle;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Optic;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Posture;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Scope;

import app.core.TouchDispatcher;
import app.event.InputEvent;
import app.event.KeyInputEvent;
import app.inject.InputInjector;
import touch.EventListListener;

import com.belnevio.factory.ProFactoryBridge;
import com.belnevio.ui.DynamicSettingsWindow;
import com.pelnotro.jyandroid.App;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Screen recognition for a game package while it is the service's target: runs PubgExtension on
 * the key-map layout and hands what it reports, and the fire button, to the recoil engine.
 */
public class PubgPlugin implements PubgExtension.TrackerListener, EventListListener {

    public static PubgPlugin active;

    /** The running plug-ins by game package. */
    public static final Set<Map.Entry<String, PubgPlugin>> running = new CopyOnWriteArraySet<>();

    public static final String CONFIGURATION = "default";

    public final String packageName;

    public final Map<String, Object> layout;

    public final PubgExtension extension = new PubgExtension();

    //null until the scope is read
    public volatile Scope currentScope;

    public volatile boolean scopeOpen;

    public volatile boolean weaponAbsent = true;

    //the recoil engine and its configuration
    public volatile EngineState engine;

    public volatile SensitivityConfig config;

    /**
     * Follows the service's target: starts a plug-in for a game package with its layout, stops it
     * when the target becomes another package (or null).
     */
    public static synchronized void follow(String target, Map<String, Object> layout) {
        if (active != null && !active.packageName.equals(target)) {
            active.stop();
            active = null;
        }
        if (active == null && PubgTypes.isPubgPackage(target)) {
            active = new PubgPlugin(target, layout);
            active.start();
        }
    }

    /**
     * layout: the key map's {"components": [...], "weaponSize", "scopeSize", ...}, optionally with
     * "fireMode" (a FireMode name), "aimingEnabled" and "collectImages" (LayoutEditor sets it).
     */
    public PubgPlugin(String packageName, Map<String, Object> layout) {
        this.packageName = packageName;
        this.layout = layout;
    }

    public static PubgPlugin getActive() {
        return active;
    }

    public synchronized void start() {
        ProFactoryBridge.initialize(App.getContext());
        loadConfiguration(this, CONFIGURATION);
        running.add(new AbstractMap.SimpleImmutableEntry<>(packageName, this));
        extension.loadConfig(layout);
        extension.setListener(this);
        Object fireMode = layout.get("fireMode");
        extension.setFireMode(fireMode == null ? FireMode.SWITCH : FireMode.valueOf(fireMode.toString()));
        extension.setAimingEnabled(Boolean.TRUE.equals(layout.get("aimingEnabled")));
        extension.setCollectImages(Boolean.TRUE.equals(layout.get("collectImages")));
        extension.start();
        TouchDispatcher.getInstance().addListener(this);
    }

    public synchronized void stop() {
        TouchDispatcher.getInstance().removeListener(this);
        extension.stop();
        engine.play(false);
        running.remove(new AbstractMap.SimpleImmutableEntry<>(packageName, this));
    }

    /** Shows a change of the configuration in the open settings window. */
    public void refresh() {
        DynamicSettingsWindow.reloadOpen(this);
    }

    public void writeConfiguration(String name, Map<String, Object> data) throws IOException {
        SensitivityConfig.write(packageName, name, data);
    }

    /** Loads the named configuration into a new engine of the plug-in, stopping the old one. */
    public static void loadConfiguration(PubgPlugin plugin, String name) {
        SensitivityConfig config = SensitivityConfig.load(plugin, name);
        EngineState old = plugin.engine, engine = new EngineState(config);
        plugin.config = config;
        plugin.engine = engine;
        plugin.extension.engine = engine;
        if (old != null) old.play(false);
    }

    public PubgTypes.SlotId getSlot() {
        return extension.getCurrentSlot();
    }

    @Override
    public boolean handleEvents(LinkedList<InputEvent> events) {
        for (InputEvent event : events) {
            if (!(event instanceof KeyInputEvent)) continue;
            KeyInputEvent key = (KeyInputEvent) event;
            if (key.source != KeyInputEvent.Source.MOUSE || key.keyCode != InputInjector.MOUSE_LEFT) continue;
            EngineState engine = this.engine;
            synchronized (engine.motor) {
                engine.motor.trigger = key.pressed;
                engine.play(key.pressed);
            }
        }
        return extension.onTouchEvents(events);
    }

    @Override
    public void onScopeChanged(Scope scope) {
        currentScope = scope;
        engine.scope = scope;
    }

    @Override
    public void onWeaponTypeChanged(Optic weapon) {
        engine.onOpticChanged(weapon);
    }

    @Override
    public void onPresenceChanged(boolean absent) {
        weaponAbsent = absent;
    }

    @Override
    public void onStateChanged(Muzzle muzzle, Grip grip, AccessoryType accessoryType) {
        engine.onAttachmentsChanged(muzzle, grip, accessoryType);
    }

    @Override
    public void onPostureChanged(Posture posture) {
        engine.posture = posture;
    }

    @Override
    public void onAimingChanged(boolean aiming) {
        scopeOpen = aiming;
    }
}
