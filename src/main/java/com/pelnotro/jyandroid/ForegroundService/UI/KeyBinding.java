package com.pelnotro.jyandroid.ForegroundService.UI;

/** The keys bound to a layout component: a first key code and a second one (-1 for none). */
public class KeyBinding {
    public final int keyCode, second;

    public KeyBinding(int keyCode, int second) {
        this.keyCode = keyCode;
        this.second = second;
    }
}
