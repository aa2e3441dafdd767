/*
 * Keeps accessory choices consistent with what the current optic allows and pushes them to a
 * running engine. capabilities packs the allowed accessories into bits. sanitize and
 * sanitizeEngine reset any disallowed or null choice to its None value. select and
 * publishSelection do this while holding the extension's monitor before notifying the engine, so
 * code locking the same object sees a consistent slot.
 */
package com.belnevio.scope;

import com.pelnotro.jyandroid.Extensions.pubg.EngineState;
import com.pelnotro.jyandroid.Extensions.pubg.PubgExtension;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;

/** Shared accessory capability rules for slot selections and the engine state. */
public final class LoadoutRules {
    /**
     * These None values are written back into slot and engine fields in place of disallowed or
     * null choices.
     */
    private static final PubgTypes.Muzzle NO_MUZZLE = PubgTypes.Muzzle.None;
    private static final PubgTypes.Grip NO_GRIP = PubgTypes.Grip.None;
    private static final PubgTypes.AccessoryType NO_STOCK = PubgTypes.AccessoryType.None;

    private LoadoutRules() {}

    /**
     * Bit 1 is muzzle, bit 2 grip and bit 4 stock, and null or the first enum constant yields 0.
     * The name AKM keeps only the muzzle bit, so 1|2|4 = 7 becomes 7 & 1 = 1.
     */
    private static int capabilities(PubgTypes.Optic optic) {
        if (optic == null || optic.ordinal() == 0) return 0;
        try {
            int bits = PubgTypes.supportsMuzzle(optic) ? 1 : 0;
            if (PubgTypes.supportsGrip(optic)) bits |= 2;
            if (PubgTypes.supportsStock(optic)) bits |= 4;
            if ("AKM".equals(optic.name())) bits &= 1;
            return bits;
        } catch (RuntimeException ignored) {
            return 0; // A failing lookup grants no accessories.
        }
    }

    public static void sanitize(PubgExtension.SlotState state) {
        if (state == null) return;
        int caps = capabilities(state.optic);
        // The slot's scopeType, stanceType and accessoryType fields carry the muzzle, grip and
        // stock choices. Each is reset when its bit is clear or it is null.
        if ((caps & 1) == 0 || state.scopeType == null) state.scopeType = NO_MUZZLE;
        if ((caps & 2) == 0 || state.stanceType == null) state.stanceType = NO_GRIP;
        if ((caps & 4) == 0 || state.accessoryType == null) state.accessoryType = NO_STOCK;
    }

    public static void sanitizeEngine(EngineState state) {
        if (state == null) return;
        // Applies the same reset as sanitize, keyed on the engine state's weapon field.
        int caps = capabilities(state.weapon);
        if ((caps & 1) == 0 || state.muzzle == null) state.muzzle = NO_MUZZLE;
        if ((caps & 2) == 0 || state.grip == null) state.grip = NO_GRIP;
        if ((caps & 4) == 0 || state.accessory == null) state.accessory = NO_STOCK;
    }

    public static void publishSelection(PubgExtension extension) {
        if (extension == null) return;
        // Holding the lock means the slot is read, sanitized and sent without a concurrent select
        // swapping it partway through. A null selection sends all None values.
        synchronized (extension) {
            PubgExtension.SlotState selected = extension.currentSlotState;
            sanitize(selected);
            if (extension.running && extension.engine != null) {
                extension.engine.onAttachmentsChanged(
                        selected == null ? NO_MUZZLE : selected.scopeType,
                        selected == null ? NO_GRIP : selected.stanceType,
                        selected == null ? NO_STOCK : selected.accessoryType);
            }
        }
    }

    /** Selects one of the two known slots (or none) and pushes its picks while running. */
    public static void select(PubgExtension extension, PubgExtension.SlotState state) {
        if (extension == null) return;
        synchronized (extension) {
            // States other than the two slots are ignored and leave the current selection
            // unchanged, while null clears the selection.
            if (state != null && state != extension.slot1State && state != extension.slot2State) return;
            sanitize(state);
            extension.currentSlotState = state;
            if (extension.running && extension.engine != null) {
                // The optic is sent first, with a missing optic sent as Empty. Then
                // publishSelection re-enters the same monitor, which Java allows, and sends the
                // accessories.
                extension.engine.onOpticChanged(state == null || state.optic == null
                        ? PubgTypes.Optic.Empty : state.optic);
                publishSelection(extension);
            }
            // scopeActive is cleared on every accepted selection, even when the extension is not
            // running.
            if (extension.weaponScopeThread != null) extension.weaponScopeThread.scopeActive = false;
        }
    }
}
