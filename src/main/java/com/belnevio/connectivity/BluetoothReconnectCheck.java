package com.belnevio.connectivity;

// Lets the activity open the Bluetooth settings when it needs to.
final class BluetoothReconnectCheck implements Runnable {

    private final ConnectionActivity activity;

    BluetoothReconnectCheck(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The activity decides whether the settings actually open.
        activity.openBluetoothSettingsIfNeeded();
    }
}
