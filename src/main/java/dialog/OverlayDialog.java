/*
 * Builds a dimmed overlay that fills the window, with a centred white card holding the title, the
 * message and one button per added action, and adds it to the root view of the given parent.
 * Actions must be added before show, because show builds the buttons from the list at that moment.
 * Each button removes the overlay before calling its action's listener, and dismiss removes the
 * overlay from whatever parent it has.
 */
package dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A dialog drawn over the screen that holds the given view: a title, a message and a row of actions. */
public class OverlayDialog {
	/**
	 * Only supplies the context and the root view that the overlay is added to.
	 */
	private final View parent;
	private final String title;
	private final String message;
	private final List<DialogAction> actions = new ArrayList<>();
	/**
	 * Set by show, and each call makes a new overlay, so dismiss removes only the latest one.
	 */
	private FrameLayout overlay;

	public OverlayDialog(View parent, String title, String message) {
		this.parent = parent;
		this.title = title;
		this.message = message;
	}

	public void addAction(DialogAction action) {
		actions.add(action);
	}

	public void show() {
		show(false);
	}

	/** With modal set, a tap beside the dialog does nothing; otherwise it closes the dialog. */
	public void show(boolean modal) {
		Context ctx = parent.getContext();
		float density = ctx.getResources().getDisplayMetrics().density;
		// 20 dp as pixels: at density 2 this is 40 px.
		int pad = (int) (20 * density);

		overlay = new FrameLayout(ctx);
		overlay.setBackgroundColor(0x99000000);
		// A clickable overlay takes every tap, so nothing under the dialog receives touches while
		// it is shown.
		overlay.setClickable(true);
		if (!modal) overlay.setOnClickListener(v -> dismiss());

		LinearLayout card = new LinearLayout(ctx);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(pad, pad, pad, pad);
		// The clickable card consumes taps on itself, so they never reach the overlay's dismissing
		// listener.
		card.setClickable(true);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(12 * density);
		card.setBackground(background);

		TextView titleView = new TextView(ctx);
		titleView.setText(title);
		titleView.setTextColor(0xFF1A1A1A);
		titleView.setTextSize(18);
		card.addView(titleView);
		TextView messageView = new TextView(ctx);
		messageView.setText(message);
		messageView.setTextColor(0xFF333333);
		messageView.setPadding(0, pad / 2, 0, pad / 2);
		card.addView(messageView);

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setGravity(Gravity.END);
		for (DialogAction action : actions) {
			Button button = new Button(ctx);
			button.setText(action.title);
			// Dismisses first, then hands the listener its own action; a null listener just closes
			// the dialog.
			button.setOnClickListener(v -> {
				dismiss();
				if (action.listener != null) action.listener.onAction(action);
			});
			buttons.addView(button);
		}
		card.addView(buttons);

		FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
			(int) (300 * density), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		overlay.addView(card, cardParams);
		((ViewGroup) parent.getRootView()).addView(overlay, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void dismiss() {
		// The parent check makes a second dismiss, or one before show, do nothing.
		if (overlay != null && overlay.getParent() != null) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
		}
	}

	/**
	 * One button: title is its text, and listener may be null.
	 */
	public static class DialogAction {
		public final String title;
		public final DialogActionStyle style;
		public final DialogActionListener listener;

		public DialogAction(String title, DialogActionStyle style, DialogActionListener listener) {
			this.title = title;
			this.style = style;
			this.listener = listener;
		}

		public enum DialogActionStyle { DEFAULT }

		public interface DialogActionListener {
			void onAction(DialogAction action);
		}
	}
}
