/*
 * Shows a drop-down list of key labels under an anchor view and hands the picked key code to a
 * caller-supplied callback through reflection. The labels come from a static map field of a class
 * loaded with the callback's class loader, and are filtered and sorted by code. A pick builds a
 * KeyBinding, calls the suppress method with false and then the apply method, and shows the label
 * on the anchor. The method returns false if the anchor is detached, no label qualifies, or
 * reflection fails while opening.
 */
package com.belnevio.editor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class ManualKey {
    private ManualKey() {
    }

    public static boolean open(View anchor, Object callback, String applyMethod, String suppressMethod) {
        // A popup cannot be anchored to a detached view, so this exits before any reflection.
        if (!anchor.isAttachedToWindow()) return false;
        try {
            ClassLoader loader = callback.getClass().getClassLoader();
            Field field = Class.forName("com.pelnotro.jyandroid.ForegroundService.UI.KeyLabels", true, loader)
                    .getDeclaredField("labels");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, String> raw = (Map<Object, String>) field.get(null);
            TreeMap<Integer, String> labels = new TreeMap<>();
            // Only codes 4..82 with a non-empty label are offered.
            for (Map.Entry<Object, String> entry : raw.entrySet()) {
                // The cast above is unchecked, so entries of other types are skipped here rather
                // than failing later with a ClassCastException.
                if (!(entry.getKey() instanceof Integer) || !(entry.getValue() instanceof String)) continue;
                int code = (Integer) entry.getKey();
                String label = entry.getValue();
                if (code >= 4 && code <= 82 && !label.isEmpty()) labels.put(code, label);
            }
            if (labels.isEmpty()) return false;

            // The TreeMap orders both lists by ascending code, so list position i maps to
            // codes.get(i) and names.get(i).
            ArrayList<Integer> codes = new ArrayList<>(labels.keySet());
            ArrayList<String> names = new ArrayList<>(labels.values());
            float density = anchor.getResources().getDisplayMetrics().density;
            ListView list = new ListView(anchor.getContext());
            list.setAdapter(new ArrayAdapter<>(anchor.getContext(), android.R.layout.simple_list_item_1, names));
            // Sizes are in dp and are scaled to pixels, for example 400 by 460 at density 2.
            PopupWindow window = new PopupWindow(list, (int) (200 * density), (int) (230 * density), true);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setOutsideTouchable(true);
            list.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    Object binding = Class.forName("com.pelnotro.jyandroid.ForegroundService.UI.KeyBinding", true, loader)
                            .getConstructor(int.class, int.class)
                            .newInstance(codes.get(position), -1);
                    // Suppression is switched off with false before the binding is applied.
                    callback.getClass().getMethod(suppressMethod, boolean.class).invoke(callback, false);
                    callback.getClass().getMethod(applyMethod, Class.forName("com.pelnotro.jyandroid.ForegroundService.UI.KeyBinding", true, loader)).invoke(callback, binding);
                    ((TextView) anchor).setText(names.get(position));
                } catch (ReflectiveOperationException | RuntimeException error) {
                    Log.w("GaspManualKey", "Could not apply selected shortcut", error);
                } finally {
                    // The popup is dismissed whether the apply step succeeds or fails.
                    window.dismiss();
                }
            });
            window.showAsDropDown(anchor);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("GaspManualKey", "Could not open shortcut picker", error);
            return false;
        }
    }
}
