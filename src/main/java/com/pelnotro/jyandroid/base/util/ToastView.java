package com.pelnotro.jyandroid.base.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/** A toast's text on a rounded background whose colour tells its style. */
public class ToastView extends TextView {
	/** The helper process picks a style by ordinal: keep the order. */
	public enum ToastStyle {
		INFO(0xEE333333), SUCCESS(0xEE128C7E), WARNING(0xEED8AE45), DANGER(0xEEC62828);

		public final int color;

		ToastStyle(int color) {
			this.color = color;
		}
	}

	public ToastView(Context context, String text, ToastStyle style) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		setPadding(pad, pad / 2, pad, pad / 2);
		setText(text);
		setTextColor(style == ToastStyle.WARNING ? 0xFF1A1A1A : 0xFFFFFFFF);
		GradientDrawable background = new GradientDrawable();
		background.setColor(style.color);
		background.setCornerRadius(8 * density);
		setBackground(background);
	}
}
