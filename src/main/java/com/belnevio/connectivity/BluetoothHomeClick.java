/*
 * Starts the connection screen from the home card with mode 2, the value BluetoothBadge treats as
 * Bluetooth, and flags that the screen was opened from home.
 */
package com.belnevio.connectivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

// Opens the connection screen in Bluetooth mode from the home card.
final class BluetoothHomeClick implements android.view.View.OnClickListener {

    /**
     * The activity used both as the intent's context and to start the screen.
     */
    private final Activity activity;

    BluetoothHomeClick(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent connection = new Intent(activity, ConnectionActivity.class);
        connection.putExtra("mode", 2);
        connection.putExtra("bluetooth_from_home", true);
        activity.startActivity(connection);
    }
}
