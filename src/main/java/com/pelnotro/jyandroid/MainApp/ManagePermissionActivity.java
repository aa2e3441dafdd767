/*
 * Builds a plain vertical screen with one row per permission from PermissionHelper plus a request
 * button. The rows are rebuilt on every resume and after every permission answer, so the screen
 * follows changes made here or in system settings.
 */
package com.pelnotro.jyandroid.MainApp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils.PermissionHelper;

/** Shows each permission the app needs with its state, and asks for the missing ones. */
public class ManagePermissionActivity extends Activity {
	private LinearLayout list;
	private Button request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(ResourceIds.StringIds.permissions);
		// 16 dp in pixels, e.g. 48 at a density of 3.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		root.addView(list);
		request = new Button(this);
		request.setText(ResourceIds.StringIds.request_permissions);
		request.setOnClickListener(v -> PermissionHelper.requestPermissions(this));
		root.addView(request);
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		refresh();
	}

	private void refresh() {
		// The rows are rebuilt from scratch, so repeated refreshes never stack duplicates.
		list.removeAllViews();
		for (String permission : PermissionHelper.permissions()) {
			boolean granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			TextView row = new TextView(this);
			// Only the part after the last dot is shown, e.g. android.permission.BLUETOOTH_SCAN
			// becomes BLUETOOTH_SCAN, followed by a full-width colon and the state.
			row.setText(permission.substring(permission.lastIndexOf('.') + 1) + "：" + getString(
				granted ? ResourceIds.StringIds.granted : ResourceIds.StringIds.denied));
			row.setTextColor(granted ? 0xFF128C7E : 0xFFC62828);
			// This padding is 8 raw pixels, not scaled by density.
			row.setPadding(0, 8, 0, 8);
			list.addView(row);
		}
		// The button is enabled only while at least one permission is missing.
		request.setEnabled(!PermissionHelper.hasAllPermissions(this));
	}
}
