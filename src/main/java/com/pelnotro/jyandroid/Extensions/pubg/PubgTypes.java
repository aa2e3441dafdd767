package com.pelnotro.jyandroid.Extensions.pubg;

import java.util.Arrays;
import java.util.List;

/**
 * 绝地求生的类型
 */
public class PubgTypes {

    private static final List<String> PACKAGES = Arrays.asList("com.tencent.ig", "com.tencent.igfit", "com.tencent.iglite",
            "com.tencent.tmgp.pubgmhd", "com.pubg.krmobile", "com.pubg.imobile", "com.vng.pubgmobile", "com.rekoo.pubgm");

    /**
     * The weapon in a slot (also called Weapon); the number holds what it takes: 1 muzzle, 2 grip, 4 stock.
     */
    public enum Optic {
        Empty(0), AKM(1), M416(7), Scar(3), M16(5), Groza(1), AUG(3), QBZ(3), M762(3), Mk47(3), G36C(3), FAMAS(1), ACE32(7),
        UMP45(3), Vector(7), UZI(5), Thomson(3), Bison(1), MP5K(7), P90(0), DP28(0), M249(4), MG3(0),
        MK14(5), MK12(7), SKS(7), SLR(5), Mini14(1), QBU(3), VSS(4);

        final int parts;

        Optic(int parts) {
            this.parts = parts;
        }
    }

    public enum Scope {X1, X2, X3, X4, X6, X8, X63, X84, tactic, tactic_84, LPVO, LPVO_61}

    public enum Muzzle {None, COMPENSATOR, FLASH_HIDER, SUPPRESSOR}

    public enum Grip {None, VERTICAL, HORIZONTAL, HALF, LIGHT, THUMB, LASER}

    /**
     * The stock slot.
     */
    public enum AccessoryType {None, STOCK, CHEEK_PAD}

    public enum FireMode {SWITCH, LONG_PRESS}

    public enum SlotId {SLOT_1, SLOT_2, NONE}

    public enum Posture {STAND, CROUCH, PRONE}

    public static String getDefaultPackageName() {
        return PACKAGES.get(0);
    }

    public static boolean isPubgPackage(String packageName) {
        return PACKAGES.contains(packageName);
    }

    public static boolean supportsMuzzle(Optic optic) {
        return (optic.parts & 1) != 0;
    }

    public static boolean supportsGrip(Optic optic) {
        return (optic.parts & 2) != 0;
    }

    public static boolean supportsStock(Optic optic) {
        return (optic.parts & 4) != 0;
    }
}
