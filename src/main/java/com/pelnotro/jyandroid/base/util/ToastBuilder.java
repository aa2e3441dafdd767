/*
 * Keeps the text, duration and style given at construction. Each show call posts to the main
 * looper and there creates a fresh Toast whose view is a ToastView built on the application
 * context.
 */
package com.pelnotro.jyandroid.base.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnotro.jyandroid.App;

/** Shows a styled toast from any thread. */
public class ToastBuilder {
	private final String text;
	private final int duration;
	private final ToastView.ToastStyle style;

	/**
	 * The duration defaults to Toast.LENGTH_SHORT.
	 */
	public ToastBuilder(String text, ToastView.ToastStyle style) {
		this(text, Toast.LENGTH_SHORT, style);
	}

	public ToastBuilder(String text, int duration, ToastView.ToastStyle style) {
		this.text = text;
		this.duration = duration;
		this.style = style;
	}

	/**
	 * The annotation suppresses the deprecation warning of Toast.setView.
	 */
	@SuppressWarnings("deprecation")
	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> {
			Toast toast = new Toast(App.getAppContext());
			toast.setView(new ToastView(App.getAppContext(), text, style));
			toast.setDuration(duration);
			toast.show();
		});
	}
}
