package com.pelnotro.jyandroid.ADB;

import android.os.Bundle;
import android.widget.Button;

import com.belnevio.connectivity.pairing.PairingEngineBridge;
import com.belnevio.connectivity.pairing.PairingFlow;
import com.pelnotro.jyandroid.PhoneByPhoneListener;

/** Wireless activation: pairing with the code from Settings, then the helper over ADB. */
public class ManageAdbActivityWireless extends ManageAdbActivityWired {
    @Override
    boolean wireless() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button pair = new Button(this);
        pair.setText("Kodla eşleştir");
        pair.setOnClickListener(v -> PairingFlow.start(this));
        root.addView(pair, root.getChildCount() - 1);
    }

    /** Settles the pairing panel; once paired, the helper is started. */
    @Override
    protected void onResume() {
        super.onResume();
        PairingFlow.onResume(this);
        if (PairingEngineBridge.paired() && AdbManager.getInstance().getState() == AdbManager.State.DISCONNECTED)
            new PhoneByPhoneListener(this).onAction(null);
    }
}
