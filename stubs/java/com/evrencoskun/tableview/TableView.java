// Stand-in for com.evrencoskun.tableview.TableView (not served by the registries here): a vertical
// list of rows that its adapter fills; only setAdapter, which the app calls, is offered.
package com.evrencoskun.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evrencoskun.tableview.adapter.ITableAdapter;

public class TableView extends LinearLayout {
    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ITableAdapter adapter) {
        adapter.setTableView(this);
    }
}
