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
import touch.EventListListener;

import java.util.LinkedList;
import java.util.Map;

/**
 * Screen recognition for a game package while it is the service's target: runs PubgExtension on
 * the key-map layout and keeps what it reports for the recoil engine.
 */
public class PubgPlugin implements PubgExtension.TrackerListener, EventListListener {

    public static PubgPlugin active;

    public final String packageName;

    public final Map<String, Object> layout;

    public final PubgExtension extension = new PubgExtension();

    //null until the scope is read
    public volatile Scope currentScope;

    public volatile boolean scopeOpen;

    public volatile Optic weapon = Optic.Empty;

    public volatile boolean weaponAbsent = true;

    public volatile Posture posture = Posture.STAND;

    public volatile Muzzle muzzle = Muzzle.None;

    public volatile Grip grip = Grip.None;

    public volatile AccessoryType accessory = AccessoryType.None;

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
     * "fireMode" (a FireMode name) and "aimingEnabled".
     */
    public PubgPlugin(String packageName, Map<String, Object> layout) {
        this.packageName = packageName;
        this.layout = layout;
    }

    public synchronized void start() {
        extension.loadConfig(layout);
        extension.setListener(this);
        Object fireMode = layout.get("fireMode");
        extension.setFireMode(fireMode == null ? FireMode.SWITCH : FireMode.valueOf(fireMode.toString()));
        extension.setAimingEnabled(Boolean.TRUE.equals(layout.get("aimingEnabled")));
        extension.start2();
        TouchDispatcher.getInstance().addListener(this);
    }

    public synchronized void stop() {
        TouchDispatcher.getInstance().removeListener(this);
        extension.stop();
    }

    public PubgTypes.SlotId getSlot() {
        return extension.getCurrentSlot();
    }

    @Override
    public boolean handleEvents(LinkedList<InputEvent> events) {
        return extension.onTouchEvents(events);
    }

    @Override
    public void onWeaponChanged(Scope type) {
        currentScope = type;
    }

    @Override
    public void onWeaponTypeChanged(Optic id) {
        weapon = id;
    }

    @Override
    public void onPresenceChanged(boolean absent) {
        weaponAbsent = absent;
    }

    @Override
    public void onStateChanged(Muzzle muzzle, Grip grip, AccessoryType accessoryType) {
        this.muzzle = muzzle;
        this.grip = grip;
        this.accessory = accessoryType;
    }

    @Override
    public void onPostureChanged(Posture posture) {
        this.posture = posture;
    }

    @Override
    public void onAimingChanged(boolean aiming) {
        scopeOpen = aiming;
    }
}
