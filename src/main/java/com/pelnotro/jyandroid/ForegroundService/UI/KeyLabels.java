package com.pelnotro.jyandroid.ForegroundService.UI;

import app.inject.InputInjector;

import java.util.HashMap;
import java.util.Map;

/** Names of the key codes a layout stores: HID keyboard usages, then mouse buttons and wheel. */
public final class KeyLabels {
    public static final Map<Integer, String> labels = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) labels.put(4 + i, String.valueOf((char) ('A' + i)));
        for (int i = 0; i < 10; i++) labels.put(30 + i, String.valueOf((i + 1) % 10));
        String[] named = {"Enter", "Esc", "Backspace", "Tab", "Space", "-", "=", "[", "]", "\\", "#", ";", "'",
                "`", ",", ".", "/", "CapsLock"};
        for (int i = 0; i < named.length; i++) labels.put(40 + i, named[i]);
        for (int i = 0; i < 12; i++) labels.put(58 + i, "F" + (i + 1));
        String[] more = {"PrintScreen", "ScrollLock", "Pause", "Insert", "Home", "PageUp", "Delete", "End",
                "PageDown", "Right", "Left", "Down", "Up"};
        for (int i = 0; i < more.length; i++) labels.put(70 + i, more[i]);
        String[] modifiers = {"LCtrl", "LShift", "LAlt", "LMeta", "RCtrl", "RShift", "RAlt", "RMeta"};
        for (int i = 0; i < modifiers.length; i++) labels.put(224 + i, modifiers[i]);
        labels.put(InputInjector.WHEEL_UP, "WheelUp");
        labels.put(InputInjector.WHEEL_DOWN, "WheelDown");
        labels.put(65531, "MouseSide");
        labels.put(65532, "MouseExtra");
        labels.put(InputInjector.MOUSE_LEFT, "MouseLeft");
        labels.put(65535, "MouseRight");
    }

    private KeyLabels() {
    }

    /** The name of a code; modifiers may come as signed bytes (-32 is LCtrl). */
    public static String label(int code) {
        int key = code >= -32 && code <= -25 ? code + 256 : code;
        return labels.getOrDefault(key, String.valueOf(code));
    }
}
