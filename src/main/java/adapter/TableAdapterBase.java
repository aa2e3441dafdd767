package adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.ITableAdapter;

import holder.RowViewHolder;

import java.util.ArrayList;
import java.util.List;

/** Fills its TableView with one line per row; tapping a row selects it and unselects the others. */
public abstract class TableAdapterBase implements ITableAdapter {
	protected final int mode;
	protected TableView tableView;
	private final List<RowViewHolder> holders = new ArrayList<>();

	public TableAdapterBase(int mode) {
		this.mode = mode;
	}

	@NonNull public abstract RowViewHolder onCreateCell(@NonNull ViewGroup parent, int columnIndex);
	@NonNull public abstract RowViewHolder onCreateColumnHeader(@NonNull ViewGroup parent, int index);
	@NonNull public abstract RowViewHolder onCreateRowHeader(@NonNull ViewGroup parent, int index);
	@NonNull public abstract View onCreateCorner(@NonNull ViewGroup parent);
	public abstract void onBindCell(@NonNull RowViewHolder holder, @Nullable Object item, int row, int cell);
	public abstract void onBindColumnHeader(@NonNull RowViewHolder holder, @Nullable Object item, int index);
	public abstract void onBindRowHeader(@NonNull RowViewHolder holder, @Nullable Object item, int index);

	@Override
	public void setTableView(TableView tableView) {
		this.tableView = tableView;
	}

	public void setItems(List<? extends List<?>> rows) {
		tableView.removeAllViews();
		holders.clear();
		for (int r = 0; r < rows.size(); r++) {
			List<?> row = rows.get(r);
			for (int c = 0; c < row.size(); c++) {
				RowViewHolder holder = onCreateCell(tableView, c);
				onBindCell(holder, row.get(c), r, c);
				holder.setSelectionState(RowViewHolder.RowState.UNSELECTED);
				holder.itemView.setOnClickListener(v -> select(holder));
				holders.add(holder);
				tableView.addView(holder.itemView);
			}
		}
	}

	private void select(RowViewHolder selected) {
		for (RowViewHolder holder : holders) {
			holder.setSelectionState(holder == selected ? RowViewHolder.RowState.SELECTED : RowViewHolder.RowState.UNSELECTED);
		}
	}
}
