/*
 * Keeps a value clamped between a minimum and a maximum and draws it as the filled share of a bar.
 * Button clicks and bar touches both go through change, which clamps the request, lets the
 * listener decide the final value, and stores it through setValue, which clamps again and redraws.
 * The bounds setters re-clamp the current value without calling the listener.
 */
package com.pelnotro.jysdk.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A filled bar between a minus and a plus button. The user's changes (a button, or a touch on the
 * bar) go to the value-change listener, which answers the value it took; the setters only set.
 */
public class FilledSliderWithButtons extends LinearLayout {
    public interface OnValueChangeListener {
        /** Returns the value actually applied, which the slider then shows. */
        float onValueChange(FilledSliderWithButtons slider, float value);
    }

    public final Button minusButton, plusButton;
    public final View bar;
    /**
     * By default the range is 0 to 100 and the value is 0.
     */
    private float minimum, maximum = 100, value;
    private OnValueChangeListener listener;

    public FilledSliderWithButtons(Context context) {
        super(context);
        minusButton = new Button(context);
        minusButton.setText("−");
        plusButton = new Button(context);
        plusButton.setText("+");
        Paint paint = new Paint();
        bar = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(Color.DKGRAY);
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                paint.setColor(Color.WHITE);
                // The white fill reaches the value's share of the width, e.g. a width of 300, a
                // range of 0 to 100 and a value of 25 give 75 pixels.
                canvas.drawRect(0, 0, getWidth() * fraction(), getHeight(), paint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // The touch x is mapped across the range, e.g. x 150 on a 300-pixel bar over 0 to
                // 100 requests 50; returning true keeps the move events coming, so dragging
                // updates the value too.
                if (getWidth() > 0) change(minimum + (maximum - minimum) * event.getX() / getWidth());
                return true;
            }
        };
        addView(minusButton);
        addView(bar, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(plusButton);
        minusButton.setOnClickListener(v -> change(value - step()));
        plusButton.setOnClickListener(v -> change(value + step()));
    }

    private float step() {
        // The step is a twentieth of the range, but at least 1, e.g. 5 for 0 to 100 and 1 for 0 to
        // 10.
        return Math.max(1, (maximum - minimum) / 20);
    }

    private float fraction() {
        // An empty or inverted range draws no fill instead of dividing by zero.
        return maximum > minimum ? (value - minimum) / (maximum - minimum) : 0;
    }

    private void change(float requested) {
        float clamped = Math.max(minimum, Math.min(maximum, requested));
        // The listener's answer is clamped again by setValue.
        setValue(listener == null ? clamped : listener.onValueChange(this, clamped));
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public float getMinimumValue() {
        return minimum;
    }

    public void setMinimumValue(float minimum) {
        this.minimum = minimum;
        setValue(value);
    }

    public float getMaximumValue() {
        return maximum;
    }

    public void setMaximumValue(float maximum) {
        this.maximum = maximum;
        setValue(value);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = Math.max(minimum, Math.min(maximum, value));
        bar.invalidate();
    }
}
