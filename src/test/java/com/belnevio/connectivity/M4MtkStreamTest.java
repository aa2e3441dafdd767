package com.belnevio.connectivity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M4MtkStreamTest {
    @Test
    public void touchFrameSplitAcrossTwoNotificationsIsDecoded() {
        M4MtkStream stream = new M4MtkStream();
        List<String> contacts = new ArrayList<>();
        // Noise before the start byte, then a compact frame (type 7, 15 body bytes) in two parts:
        // contact 0 at x=0x234 y=0x7A5, the other four empty (x=0xFFF).
        byte[] first = {0x11, (byte) 0xFF, 0x07, 0x34, 0x52, 0x7A, (byte) 0xFF, 0x0F};
        byte[] second = {0x00, (byte) 0xFF, 0x0F, 0x00, (byte) 0xFF, 0x0F, 0x00, (byte) 0xFF, 0x0F, 0x00};
        stream.accept(first, (c, active, x, y) -> contacts.add(c + ":" + active + ":" + x + ":" + y));
        assertEquals(0, contacts.size());
        stream.accept(second, (c, active, x, y) -> contacts.add(c + ":" + active + ":" + x + ":" + y));
        assertEquals(List.of("0:true:564:1957", "1:false:0:0", "2:false:0:0", "3:false:0:0", "4:false:0:0"),
                contacts);
    }
}
