package com.pelnotro.jyandroid.ADB;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotro.jyandroid.PhoneByPhoneListener;

/** Wired activation: USB debugging on, then the helper is started over ADB. */
public class ManageAdbActivityWired extends Activity implements AdbManager.Listener {
    TextView status;
    LinearLayout root;

    boolean wireless() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF111114);
        text(wireless() ? "Kablosuz etkinleştirme" : "Kablolu etkinleştirme", 24).setTypeface(null, Typeface.BOLD);
        text(wireless()
                ? "1. Geliştirici seçeneklerinde Kablosuz hata ayıklamayı aç.\n2. Kodla eşleştir'e dokun ve kodu küçük pencereye gir.\n3. Eşleştikten sonra Etkinleştir'e bas."
                : "1. Geliştirici seçeneklerinde USB hata ayıklamayı aç.\n2. Telefonu kabloyla bağla ve hata ayıklamaya izin ver.\n3. Etkinleştir'e bas.", 15);
        status = text("", 17);
        status.setTextColor(0xFFD8AE45);
        Button activate = new Button(this);
        activate.setText("Etkinleştir");
        activate.setOnClickListener(v -> new PhoneByPhoneListener(this).onAction(null));
        root.addView(activate);
        setContentView(root);
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFFF7F7F7);
        view.setPadding(0, 0, 0, Math.round(12 * getResources().getDisplayMetrics().density));
        root.addView(view);
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdbManager manager = AdbManager.getInstance();
        manager.addListener(this);
        onAdbState(manager.getState(), manager.getMessage());
    }

    @Override
    protected void onStop() {
        AdbManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onAdbState(AdbManager.State state, String message) {
        status.setText(state == AdbManager.State.CONNECTED ? "Etkinleştirildi"
                : state == AdbManager.State.CONNECTING ? "Bağlanılıyor…"
                : state == AdbManager.State.FAILED ? message : "Etkinleştirilmedi");
    }
}
