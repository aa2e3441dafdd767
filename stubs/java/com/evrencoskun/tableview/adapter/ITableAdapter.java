// Stand-in for the table library's adapter type (not served by the registries here): an adapter
// is handed the TableView whose rows it fills.
package com.evrencoskun.tableview.adapter;

import com.evrencoskun.tableview.TableView;

public interface ITableAdapter {
    void setTableView(TableView tableView);
}
