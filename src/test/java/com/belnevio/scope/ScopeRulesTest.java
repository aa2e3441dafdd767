package com.belnevio.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelnotro.jyandroid.Extensions.pubg.EngineState;
import com.pelnotro.jyandroid.Extensions.pubg.PubgExtension;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.AccessoryType;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Grip;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Muzzle;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Optic;

import java.io.DataInputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that scope reading and accessory recognition rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScopeRulesTest {

    /** Each glyph of the shipped templates.bin reads as its code, and as 0 while the inventory is open. */
    @Test
    public void scopeGlyphsReadTheirCodesOnlyWithTheInventoryClosed() throws Exception {
        ScopeMatcher matcher = ScopeMatcher.load(RuntimeEnvironment.getApplication().getAssets().open("gasp2_pro_scope/templates.bin"));
        for (int code = 1; code <= 6; code++) {
            Bitmap capture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            capture.eraseColor(Color.rgb(30, 30, 30));
            glyph(new Canvas(capture), code, 48, 48);
            int[] px = new int[96 * 96];
            capture.getPixels(px, 0, 96, 0, 0, 96, 96);
            byte[] gray = new byte[px.length];
            for (int i = 0; i < px.length; i++) gray[i] = (byte) (px[i] & 255);
            assertEquals(code, matcher.classify(gray, 96, 96, InventoryGate.CLOSED).code);
            assertEquals(0, matcher.classify(gray, 96, 96, InventoryGate.OPEN).code);
        }
    }

    /** Selecting a slot gives the engine its weapon with only the parts that weapon takes; a stray state is not selected. */
    @Test
    public void selectionCutsPartsTheWeaponCannotTake() {
        PubgPlugin plugin = new PubgPlugin("com.tencent.ig", new HashMap<>());
        PubgPlugin.loadConfiguration(plugin, PubgPlugin.CONFIGURATION);
        PubgExtension extension = plugin.extension;
        extension.running = true;
        PubgExtension.SlotState m16 = extension.new SlotState(Optic.M16); // muzzle and stock, no grip
        m16.scopeType = Muzzle.SUPPRESSOR;
        m16.stanceType = Grip.VERTICAL;
        m16.accessoryType = AccessoryType.STOCK;
        extension.slot1State = m16;
        LoadoutRules.select(extension, m16);
        EngineState engine = plugin.engine;
        assertEquals(Optic.M16, engine.weapon);
        assertEquals(Muzzle.SUPPRESSOR, engine.muzzle);
        assertEquals(Grip.None, engine.grip);
        assertEquals(AccessoryType.STOCK, engine.accessory);
        LoadoutRules.select(extension, extension.new SlotState(Optic.AKM));
        assertSame(m16, extension.currentSlotState);
        assertEquals(Optic.M16, engine.weapon);
    }

    /** Draws the template of code from templates.bin at twice its size, bright on dark, centred at (cx, cy). */
    public static void glyph(Canvas canvas, int code, int cx, int cy) throws Exception {
        DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().getAssets().open("gasp2_pro_scope/templates.bin"));
        in.readInt();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 240));
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            int c = in.readUnsignedByte(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
            in.readInt();
            byte[] px = new byte[w * h];
            in.readFully(px);
            if (c != code) continue;
            for (int i = 0; i < px.length; i++)
                if ((px[i] & 255) >= 150) canvas.drawRect(cx - w + i % w * 2, cy - h + i / w * 2, cx - w + i % w * 2 + 2, cy - h + i / w * 2 + 2, paint);
            return;
        }
    }
}
