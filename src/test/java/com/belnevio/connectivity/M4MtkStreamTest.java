package com.belnevio.connectivity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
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

    /** The game's five-consumer form: touch contacts, cursor frames, control replies, frame end. */
    @Test
    public void gameFramesReachTheirConsumersAcrossNotifications() {
        M4MtkStream stream = new M4MtkStream();
        List<String> seen = new ArrayList<>();
        byte[] rowsBody = new byte[28];
        for (int i = 0; i < 28; i++) rowsBody[i] = (byte) (i + 1);
        byte[] rowsFrame = new byte[32];
        rowsFrame[0] = (byte) 0xFF;
        rowsFrame[1] = 3;
        rowsFrame[2] = 28;
        System.arraycopy(rowsBody, 0, rowsFrame, 4, 28);
        List<byte[]> notifications = List.of(
                // A half frame cut off by the 500 ms reset, then a status reply for slot 3.
                new byte[]{(byte) 0xFF, 0x13, 0x58},
                new byte[]{(byte) 0xFF, 0x04, 0x09, 0, 0, 0, 0, 0, 0, 0, 0, 3},
                // A rows reply split across two notifications, then one of a bad length (13).
                Arrays.copyOfRange(rowsFrame, 0, 17),
                Arrays.copyOfRange(rowsFrame, 17, 32),
                new byte[]{(byte) 0xFF, 0x03, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13},
                // Full frame: slot 0 at A=600, B=1100, five empty slots; a type-1 frame is ignored.
                new byte[]{(byte) 0xFF, 0x01, 0x55, (byte) 0xFF, 0x13, 0x58, (byte) 0xC2, 0x44,
                        (byte) 0xFF, 0x0F, 0, (byte) 0xFF, 0x0F, 0, (byte) 0xFF, 0x0F, 0,
                        (byte) 0xFF, 0x0F, 0, (byte) 0xFF, 0x0F, 0},
                // Cursor mode on at (1100, 600), a move, and a move too long to report.
                new byte[]{(byte) 0xFF, 0x06, 0x05, 0x01, 0x4C, 0x04, 0x58, 0x02},
                new byte[]{(byte) 0xFF, 0x05, 0x04, 0x10, 0x00, 0x20, 0x00},
                concat(new byte[]{(byte) 0xFF, 0x05, 18}, new byte[18]));
        for (int i = 0; i < notifications.size(); i++) {
            stream.accept(notifications.get(i), (c, active, a, b) -> seen.add(c + ":" + active + ":" + a + ":" + b),
                    (length, packet) -> seen.add("cursor " + length + ":" + packet[1] + ":" + packet[3]),
                    (type, packet) -> seen.add(type == 4 ? "slot " + packet[11] : "rows " + Arrays.toString(packet)),
                    () -> seen.add("end"));
            if (i == 0) stream.reset();
        }
        assertEquals(List.of("slot 3", "rows " + Arrays.toString(rowsBody),
                "0:true:600:1100", "1:false:0:0", "2:false:0:0", "3:false:0:0", "4:false:0:0", "5:false:0:0", "end",
                "cursor 8:6:1", "cursor 7:5:16"), seen);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
