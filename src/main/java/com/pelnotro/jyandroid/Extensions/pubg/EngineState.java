package com.pelnotro.jyandroid.Extensions.pubg;

import com.belnevio.factory.ProFactoryBridge;
import com.belnevio.scope.LoadoutRules;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.AccessoryType;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Grip;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Muzzle;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Optic;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Posture;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Scope;

import java.util.Map;

import app.target.ControllerHub;
import app.target.MainCamera;

/**
 * The recoil engine of a plug-in: the recognised selections, the sensitivity curve that fits them
 * (the factory one when ProFactoryBridge has it, else the configuration's) and its playback as
 * downward camera moves while firing.
 */
public class EngineState {
    private static final int TICK = 10;

    public final SensitivityConfig config;
    public Optic weapon = Optic.Empty;
    public Scope scope = Scope.X1;
    public Posture posture = Posture.STAND;
    public Muzzle muzzle = Muzzle.None;
    public Grip grip = Grip.None;
    public AccessoryType accessory = AccessoryType.None;
    public WeaponData weaponData;
    /** Where the moves go: the main camera of the loaded layout. */
    public Output output = (dx, dy) -> {
        MainCamera camera = ControllerHub.shared().mainCamera();
        if (camera != null) camera.moveNative(dx, dy);
    };
    public final Motor motor = new Motor();
    private SensitivityConfig.SensitivityNode own;

    public interface Output {
        void move(int dx, int dy);
    }

    public static class WeaponData {
        public final Map<String, Number> coefficients;

        WeaponData(Map<String, Number> coefficients) {
            this.coefficients = coefficients;
        }
    }

    public EngineState(SensitivityConfig config) {
        this.config = config;
        applySelections();
    }

    public synchronized void onOpticChanged(Optic optic) {
        weapon = optic;
        applySelections();
    }

    public synchronized void onAttachmentsChanged(Muzzle muzzle, Grip grip, AccessoryType accessory) {
        this.muzzle = muzzle;
        this.grip = grip;
        this.accessory = accessory;
        applySelections();
    }

    /** Applies the accessory rules and takes the weapon's coefficients from the configuration. */
    public synchronized void applySelections() {
        LoadoutRules.sanitizeEngine(this);
        weaponData = new WeaponData(config.coefficients(weapon.ordinal()));
    }

    private SensitivityConfig.SensitivityNode own() {
        SensitivityConfig.SensitivityNode node = own;
        if (node == null || node.weaponIndex != weapon.ordinal() || node.scopeIndex != scope.ordinal())
            own = node = config.node(weapon.ordinal(), scope.ordinal());
        return node;
    }

    public SensitivityConfig.SensitivityNode currentNode() {
        return ProFactoryBridge.node(this, own());
    }

    public double general() {
        return ProFactoryBridge.general(this, own().getGeneralNode().value);
    }

    /** The head of the curve that firing plays now. */
    public SensitivityConfig.CurveNode curve() {
        return ProFactoryBridge.playback(this, SensitivityConfig.chain(own().points));
    }

    /** Starts (with the trigger down and a weapon held) or stops the playback. */
    public void play(boolean firing) {
        synchronized (motor) {
            if (firing) motor.start();
            else motor.stop();
        }
    }

    /** Plays the current curve, one move each TICK ms, until stopped (even if an interrupt was swallowed). */
    public class Motor implements Runnable {
        /** The fire button is down. */
        public boolean trigger;
        private volatile Thread thread;

        void start() {
            if (!trigger || thread != null || weapon.ordinal() == 0) return;
            thread = new Thread(this, "RecoilMotor");
            thread.start();
        }

        void stop() {
            if (thread != null) thread.interrupt();
            thread = null;
        }

        @Override
        public void run() {
            SensitivityConfig.CurveNode node = curve();
            long start = System.nanoTime();
            double carry = 0;
            try {
                while (node != null && thread == Thread.currentThread()) {
                    long time = (System.nanoTime() - start) / 1_000_000;
                    while (node.next != null && node.next.time <= time) node = node.next;
                    carry += node.value * TICK / 1000;
                    int dy = (int) carry;
                    carry -= dy;
                    if (dy != 0) output.move(0, dy);
                    Thread.sleep(TICK);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
