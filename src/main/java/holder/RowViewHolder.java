package holder;

import android.view.View;

import androidx.annotation.NonNull;

/** Holds the views of one table cell and its selection state. */
public class RowViewHolder {
	public enum RowState { SELECTED, UNSELECTED }

	public final View itemView;
	private RowState state = RowState.UNSELECTED;

	public RowViewHolder(View itemView) {
		this.itemView = itemView;
	}

	public void setSelectionState(@NonNull RowState state) {
		this.state = state;
		itemView.setSelected(state == RowState.SELECTED);
	}

	public RowState getSelectionState() {
		return state;
	}
}
