package com.belnevio.connectivity;

/** One snapshot of the selected transport and the helper's captured keyboards and mice. */
public final class ConnectionState {
    public final int mode;
    /** "" when there is no error. */
    public final String error;
    /** True while the activated helper's input pipe is open. */
    public final boolean ipcReady;
    public final int keyboards;
    public final int mice;

    public ConnectionState(int mode, String error, boolean ipcReady, int keyboards, int mice) {
        this.mode = mode;
        this.error = error == null ? "" : error;
        this.ipcReady = ipcReady;
        this.keyboards = keyboards;
        this.mice = mice;
    }
}
