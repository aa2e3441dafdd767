/*
 * Main page of the app, showing the device connection state, a search button and a table of the
 * games the user picked, each row with a launch button driven by DeviceActionListener. While
 * attached, it registers as a MainService observer and redraws through applyConnectionState on
 * each change, keeping searchState for the click handlers. The chosen games are a string set in
 * private SharedPreferences; loadPairedDevices turns them into rows and each row's remove button
 * edits that set. A firmware check on connect fills firmwareInfo, which the upgrade flow hands to
 * OTAActivity.
 */
package com.pelnotro.jyandroid.MainApp;

import app.usb.ConnectionStateHelper;
import app.usb.DeviceInfo;
import app.usb.DeviceListener;
import app.usb.FirmwareUpdater;
import usb.UsbVendorConnection;

import hook.AppSettings;
import hook.EnvUtils;
import hook.AppLog;

import net.FirmwareError;
import dialog.OverlayDialog;
import dialog.OverlayDialog.DialogAction;
import app.mode.DeviceMode;
import adapter.TableAdapterBase;
import holder.RowViewHolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evrencoskun.tableview.TableView;
import com.belnevio.connectivity.ConnectionsUi;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.ADB.AdbManager;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils;
import com.pelnotro.jyandroid.base.util.AppUtils.PermissionHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainPageView extends ConstraintLayout implements DeviceListener {
	public View activationPanel;
	public View bluetoothWarningView;
	public View helpView;
	public View updateBadge;
	public View upgradeView;
	public View permissionsView;
	public View versionView;
	public TextView modeToggle;
	public LinearLayout footerLayout;
	public TextView hiddenText;

	/**
	 * Set only by a successful check in checkFirmwareUpdate. startFirmwareUpdate refuses to
	 * proceed while it is null.
	 */
	public FirmwareUpdater.FirmwareInfo firmwareInfo = null;
	public TextView statusText;
	public ImageView addGameButton;
	public TableView deviceTable;
	public ImageView deviceIcon;
	public Button searchButton;
	/**
	 * Connection state last applied by applyConnectionState. The device info click handler reads
	 * it to decide whether to show the firmware version.
	 */
	public ConnectionStateHelper.ConnectionState searchState = new ConnectionStateHelper.ConnectionState(false, null);
	/**
	 * Set through setBaseActivity, and null until then. It is the context for every activity start
	 * from this page and from the row dialogs.
	 */
	public Activity activity;
	/**
	 * Checks permissions and then Bluetooth, and each failure shows a dialog and leaves search
	 * idle. On success it starts a MainService session and swaps the button to stopSearchListener,
	 * so the two listeners alternate on each tap.
	 */
	public OnClickListener startSearchListener = new OnClickListener() {
		public void onClick(View view)
		{
			// Check all permissions + Bluetooth.
			if (!PermissionHelper.hasAllPermissions(getContext())) {
				var dialog = new OverlayDialog(MainPageView.this, AppUtils.getString(ResourceIds.StringIds.permission_required_title),
													AppUtils.getString(ResourceIds.StringIds.permission_required_message));
				dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
					public void onAction(DialogAction action)
					{
					}
				}));
				dialog.show();
				return;
			} else if (!AppUtils.isBluetoothEnabled()) {
				var dialog = new OverlayDialog(MainPageView.this, "错误", "请在系统设置中打开蓝牙");
				dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
					public void onAction(DialogAction action)
					{
					}
				}));
				dialog.show();
				return;
			}
			searchButton.setText("停止搜索");
			MainService.getInstance().startSession();
			statusText.setText("正在搜索...");
			searchButton.setOnClickListener(stopSearchListener);
		}
	};
	/**
	 * Ends the session, resets the label and status text, and hands the button back to
	 * startSearchListener.
	 */
	public OnClickListener stopSearchListener = new OnClickListener() {
		public void onClick(View view)
		{
			searchButton.setText("点击搜索");
			MainService.getInstance().stopSession();
			statusText.setText(String.format(AppUtils.getString(ResourceIds.StringIds.status_format), String.format(AppUtils.getString(ResourceIds.StringIds.not_connected))));
			searchButton.setOnClickListener(startSearchListener);
		}
	};

	public MainPageView(@NonNull Context context)
	{
		super(context);
	}

	public MainPageView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MainPageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public MainPageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/** The running poll: removed when the page leaves the window, started again when it comes back. */
	private Runnable activationPoll;

	/** Polls the ADB connection state and refreshes the activation indicator until connected. */
	public void pollActivation(boolean immediate) {
		// The first run happens at 0 ms when immediate is true, otherwise at 500 ms. After that
		// the runnable reposts itself every 500 ms until AdbManager reports CONNECTED.
		int delay = immediate ? 0 : 500;
		// Stored before posting so onDetachedFromWindow can remove it. Each call replaces the
		// stored runnable, so only the latest chain can be removed.
		activationPanel.postDelayed(activationPoll = new Runnable() {
			public void run() {
				boolean active = AdbManager.getInstance().getState() == AdbManager.State.CONNECTED;
				ConnectionsUi.renderActivation(activationPanel, active);
				if (!active) activationPanel.postDelayed(this, 500);
			}
		}, delay);
	}

	/**
	 * The state is always applied as connected here; disconnection arrives through onDisconnected
	 * instead.
	 */
	@Override
	public void onConnectionState(ConnectionStateHelper.DeviceModel model) {
		// Dispatch to the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				applyConnectionState(true, model);
			}
		});
	}

	/**
	 * Data for one table cell: the label, icon, version name and package name of a chosen game.
	 */
	public class DeviceItem {
		public String label;
		public Drawable icon;
		public String version;
		public String packageName;
	}

	/**
	 * Reads the chosen package names, resolves each to PackageInfo, and rebuilds the table from
	 * them. A missing or empty set yields an empty table.
	 */
	public void loadPairedDevices() {
		Set<PackageInfo> infos = new HashSet<>();
		SharedPreferences sp = App.getAppContext().getSharedPreferences(
			App.context.getString(ResourceIds.StringIds.kv),
			Context.MODE_PRIVATE);
		var packageNames = sp.getStringSet(
			App.context.getString(ResourceIds.StringIds.selected_games),
			new HashSet<>());

		PackageManager pm = App.context.getPackageManager();
		// A package that is no longer installed throws NameNotFoundException and is skipped. It
		// stays in preferences but gets no row.
		for (var packageName : packageNames) {
			try {
				infos.add(pm.getPackageInfo(packageName, 0));
			} catch (PackageManager.NameNotFoundException e) {
				// 该游戏可能已被用户卸载
			}
		}

		// Posted so the table width is known.
		deviceTable.post(new Runnable() {
			@Override
			public void run() {
				// A new adapter sized to the table's current width is made on every reload.
				var adapter = new DeviceTableAdapter(deviceTable.getWidth());
				deviceTable.setAdapter(adapter);
				List<List<DeviceItem>> data = new ArrayList<>();
				for (var packageInfo : infos) {
					List<DeviceItem> row = new ArrayList<>();
					DeviceItem item = new DeviceItem();
					item.label = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
					item.icon = pm.getApplicationIcon(packageInfo.applicationInfo);
					item.version = packageInfo.versionName;
					item.packageName = packageInfo.packageName;
					row.add(item);
					data.add(row);
				}
				// Negating compareTo sorts labels in descending, case-sensitive order. For "Alpha"
				// and "Beta", compareTo is negative, the negation is positive, and "Beta" comes
				// first.
				Collections.sort(data, new Comparator<List<DeviceItem>>() {
					@Override
					public int compare(List<DeviceItem> left, List<DeviceItem> right) {
						return -left.get(0).label.compareTo(right.get(0).label);
					}
				});
				adapter.setItems(data);
			}
		});
	}

	/**
	 * Refreshes the update badge for the connected device. With no connection, or a version of -1,
	 * the badge is hidden and firmwareInfo keeps its value; otherwise FirmwareUpdater is queried
	 * by device type and version.
	 */
	public void checkFirmwareUpdate() {
		UsbVendorConnection connection = MainService.getInstance().getUsbConnectionInstance();
		if (connection == null) {
			updateBadge.setVisibility(View.GONE);
			return;
		}
		DeviceInfo info = connection.getDeviceInfo();
		if (info.minorVersion == -1 || info.majorVersion == -1) {
			updateBadge.setVisibility(View.GONE);
			return;
		}
		FirmwareUpdater.checkForUpdate(connection.getDescriptor().deviceType, info, new FirmwareUpdater.FirmwareUpdateListener() {
			@Override
			public void onResult(FirmwareError e, FirmwareUpdater.FirmwareInfo fwInfo)
			{
				// On error only a warning is logged, and the badge and firmwareInfo keep their
				// previous values.
				if (e != null) {
					AppLog.warn("Unable to get firmware update info: " + e);
					return;
				}
				firmwareInfo = fwInfo;
				if (fwInfo.updateAvailable) {
					// 需要更新
					updateBadge.setVisibility(View.VISIBLE);
				} else {
					updateBadge.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * One column of game cells with empty headers. Every cell is forced to columnWidth, the table
	 * width taken when the adapter was made.
	 */
	public class DeviceTableAdapter extends TableAdapterBase {
		public final int columnWidth;
		// Outer view, for listeners declared outside this class.
		public final MainPageView view = MainPageView.this;
		public DeviceTableAdapter(int columnWidth) {
			super(0);
			this.columnWidth = columnWidth;
		}

		/**
		 * Holder for one game cell. Each bindItem replaces the remove and launch listeners, so
		 * they act on the holder's current item.
		 */
		public class DeviceRowHolder extends RowViewHolder {
			public TextView labelText;
			public TextView versionText;
			public TextView addressText;
			public Button removeButton;
			public Button launchButton;
			public ImageView iconView;
			public LinearLayout rowLayout;
			public String packageName;
			// Owning adapter, for listeners declared outside this class.
			public final DeviceTableAdapter adapter = DeviceTableAdapter.this;
			public DeviceRowHolder(View itemView) {
				super(itemView);
				labelText = itemView.findViewById(ResourceIds.ViewIds.device_label);
				versionText = itemView.findViewById(ResourceIds.ViewIds.core_version);
				addressText = itemView.findViewById(ResourceIds.ViewIds.device_address);
				removeButton = itemView.findViewById(ResourceIds.ViewIds.remove_device_button);
				launchButton = itemView.findViewById(ResourceIds.ViewIds.launch_app_button);
				iconView = itemView.findViewById(ResourceIds.ViewIds.imageView12);
				rowLayout = itemView.findViewById(ResourceIds.ViewIds.row);
			}

			/**
			 * The remove button is visible only while the row is selected.
			 */
			@Override
			public void setSelectionState(@NonNull RowState state) {
				super.setSelectionState(state);
				if (state == RowState.SELECTED) {
					removeButton.setVisibility(View.VISIBLE);
				} else {
					removeButton.setVisibility(View.GONE);
				}
			}

			public void bindItem(DeviceItem item) {
				labelText.setText(item.label);
				versionText.setText(item.version);
				addressText.setText(item.packageName);
				iconView.setImageDrawable(item.icon);
				packageName = item.packageName;
				// Drops this row's package from the stored set and writes the set back under the
				// same key. It then reloads the table so the row disappears.
				removeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = App.getAppContext().getSharedPreferences(
							App.context.getString(ResourceIds.StringIds.kv),
							Context.MODE_PRIVATE);
						Set<String> selectedGames = sp.getStringSet(
							App.context.getString(ResourceIds.StringIds.selected_games),
							new HashSet<>());
						// packageName is read at click time, so it is the package from the
						// holder's latest bind.
						selectedGames.remove(packageName);
						SharedPreferences.Editor editor = sp.edit();
						editor.remove(App.context.getString(ResourceIds.StringIds.selected_games));
						editor.commit();
						editor.putStringSet(App.context.getString(ResourceIds.StringIds.selected_games), selectedGames);
						editor.commit();
						// Refresh the list
						loadPairedDevices();
					}
				});
				// A fresh DeviceActionListener per bind ties the launch button to this item and
				// this holder.
				launchButton.setOnClickListener(new DeviceActionListener(this, item));
			}
		}

		public class EmptyRowHolder extends RowViewHolder {
			public EmptyRowHolder(View itemView) {
				super(itemView);
			}
		}

		/**
		 * Every cell holder is a DeviceRowHolder, which onBindCell relies on when it casts.
		 */
		@Override
		@NonNull
		public RowViewHolder onCreateCell(
			@NonNull ViewGroup parent,
			int columnHeaderRowIndex)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(ResourceIds.LayoutIds.game_cell, parent, false);
			return new DeviceRowHolder(view);
		}

		/**
		 * Column and row headers inflate the same empty layout and bind nothing.
		 */
		@NonNull
		@Override
		public RowViewHolder onCreateColumnHeader(@NonNull ViewGroup parent, int rowIndex) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(ResourceIds.LayoutIds.empty_header, parent, false);
			return new EmptyRowHolder(view);
		}

		@NonNull
		@Override
		public RowViewHolder onCreateRowHeader(@NonNull ViewGroup parent, int rowHeaderRowIndex) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(ResourceIds.LayoutIds.empty_header, parent, false);
			return new EmptyRowHolder(view);
		}

		@Override
		@NonNull
		public View onCreateCorner(@NonNull ViewGroup parent) {
			return new View(parent.getContext());
		}

		@Override
		public void onBindCell(
			@NonNull RowViewHolder vh,
			@Nullable Object item,
			int rowIndex,
			int cellIndex)
		{
			var holder = (DeviceRowHolder)vh;
			var deviceItem = (DeviceItem)item;
			holder.bindItem(deviceItem);
			// Applied after binding so every cell matches the width taken when the adapter was
			// built.
			holder.rowLayout.getLayoutParams().width = columnWidth;
		}

		@Override
		public void onBindColumnHeader(
			@NonNull RowViewHolder vh,
			@Nullable Object columnHeaderItem,
			int columnHeaderItemIndex)
		{ }
		@Override
		public void onBindRowHeader(
			@NonNull RowViewHolder vh,
			@Nullable Object rowHeaderItem,
			int rowHeaderItemIndex)
		{ }

	}
	/**
	 * Finds every child view, sets up the click handlers, and loads the game table. The view
	 * fields stay null until this runs.
	 */
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

addGameButton = findViewById(ResourceIds.ViewIds.add_game_button);
deviceTable = findViewById(ResourceIds.ViewIds.table_view);
deviceIcon = findViewById(ResourceIds.ViewIds.device_icon);
searchButton = findViewById(ResourceIds.ViewIds.search_button);
statusText = findViewById(ResourceIds.ViewIds.status_text);
activationPanel = findViewById(ResourceIds.ViewIds.activation_panel);
bluetoothWarningView = findViewById(ResourceIds.ViewIds.bluetooth_warning);
helpView = findViewById(ResourceIds.ViewIds.help_view);
permissionsView = findViewById(ResourceIds.ViewIds.permissions_view);
updateBadge = findViewById(ResourceIds.ViewIds.update_badge);
upgradeView = findViewById(ResourceIds.ViewIds.upgrade_view);
versionView = findViewById(ResourceIds.ViewIds.version_view);
modeToggle = findViewById(ResourceIds.ViewIds.mode_toggle);
footerLayout = findViewById(ResourceIds.ViewIds.footer_layout);
hiddenText = findViewById(ResourceIds.ViewIds.hidden_text);

// The version view is turned visible only on a phone in landscape; otherwise it keeps its layout
// visibility.
if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
	&& !(EnvUtils.isTablet())) {
	versionView.setVisibility(View.VISIBLE);
}

		// Set the device mode toggle label.
		String modeText = AppUtils.getString(
			AppSettings.getInstance().getDeviceMode() == DeviceMode.WangzuoMode
			? ResourceIds.StringIds.mode_label_wangzuo
			: ResourceIds.StringIds.mode_label_shoucuo);
		modeToggle.setText(modeText);
		// A tap flips between the two device modes and shows a notice whose OK ends the process
		// with System.exit(0).
		modeToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceMode current = AppSettings.getInstance().getDeviceMode();
				if (current == DeviceMode.WangzuoMode)
					AppSettings.getInstance().setDeviceMode(DeviceMode.ShoucuoMode);
				else
					AppSettings.getInstance().setDeviceMode(DeviceMode.WangzuoMode);
				OverlayDialog dialog = new OverlayDialog(MainPageView.this, AppUtils.getString(ResourceIds.StringIds.notice), AppUtils.getString(ResourceIds.StringIds.mode_changed));
				dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
					@Override
					public void onAction(DialogAction action) {
						System.exit(0);
					}
				}));
				dialog.show();
			}
		});

		((ViewGroup)modeToggle.getParent()).removeView(modeToggle);

		// Always hidden.
		hiddenText.setVisibility(View.GONE);

		// 点击搜索框
		OnClickListener deviceInfoListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap shows something only when connected: the firmware version as two
				// zero-padded numbers, for example major 1 and minor 5 give "0105". With no
				// connection object it returns without showing anything.
				if (searchState.isConnected()) {
					UsbVendorConnection connection = MainService.getInstance().getUsbConnectionInstance();
					if (connection == null) return;
					DeviceInfo info = connection.getDeviceInfo();
					AppUtils.showAlert(
						getRootView(),
						AppUtils.getString(ResourceIds.StringIds.notice),
						"固件版本：" + String.format("%02d", info.majorVersion) + String.format("%02d", info.minorVersion),
						"确定");
				}
			}
		};

		// The search button starts with this handler; applyConnectionState replaces it in Shoucuo
		// mode.
		searchButton.setOnClickListener(deviceInfoListener);
		deviceIcon.setOnClickListener(deviceInfoListener);
		statusText.setOnClickListener(deviceInfoListener);
		versionView.setOnClickListener(deviceInfoListener);

		// Upgrading needs the GPS system feature, and without it only an alert appears. With it, a
		// checklist dialog is shown whose OK calls startFirmwareUpdate.
		upgradeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean hasGps = getContext()
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
				if (!hasGps) {
					AppUtils.showAlert(
						MainPageView.this,
						AppUtils.getString(ResourceIds.StringIds.notice),
						AppUtils.getString(ResourceIds.StringIds.gps_unavailable),
						AppUtils.getString(ResourceIds.StringIds.ok));
					return;
				}
				OverlayDialog dialog = new OverlayDialog(
					MainPageView.this,
					AppUtils.getString(ResourceIds.StringIds.notice),
					"升级前请确保：\n・1. 已开启蓝牙、定位、存储、附近设备权限\n・2. 已开启 OTG，使用原装数据线\n・3. 勿进入蓝牙列表手动连接设备\n・4. 升级时保持有线连接稳定，不要退出 App、断电或断开\n否则可能出现：升级失败、设备灯不亮等故障");
				dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
					public void onAction(DialogAction action)
					{
						startFirmwareUpdate();
					}
				}));
				dialog.show(true);
			}
		});

		// This and the next two handlers start activities from activity, so setBaseActivity must
		// have run first.
		permissionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent permissionsIntent = new Intent(
					activity,
					ManagePermissionActivity.class);
				activity.startActivity(permissionsIntent);
			}
		});

		addGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
					activity,
					AddGameActivity.class);
				activity.startActivity(intent);
			}
		});

		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.showHelp(activity);
			}
		});

		loadPairedDevices();
	}

	/**
	 * Redraws the header for the given state, records searchState, and always ends with
	 * ConnectionsUi.install. When connected, the button gets the connected label and a teal tint,
	 * Shoucuo mode drops its click handler, and checkFirmwareUpdate refreshes the badge. When
	 * disconnected, Shoucuo mode makes the button start a search, while the other mode hides the
	 * badge and keeps the current handler.
	 */
	public final void applyConnectionState(boolean connected, ConnectionStateHelper.DeviceModel model) {
		if (connected) {
			String name = ConnectionStateHelper.getName(model);
			// connected
			if (AppUtils.getDeviceMode() == DeviceMode.ShoucuoMode) {
				searchButton.setOnClickListener(null);
			}
			searchButton.setText(AppUtils.getString(ResourceIds.StringIds.connected_button));
			statusText.setText(String.format(AppUtils.getString(ResourceIds.StringIds.status_format), name));
			deviceIcon.setImageDrawable(ConnectionStateHelper.getIcon(model));
			var themeColor = 0xFF128C7E;
			AppUtils.applyTint(searchButton, themeColor);
			searchButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
			searchButton.setTextColor(Color.WHITE);
			// Set the visibility of the firmware update badge when connected
			checkFirmwareUpdate();
			searchState = new ConnectionStateHelper.ConnectionState(true, model);
		}
		else {
			// disconnected
			if (AppUtils.getDeviceMode() == DeviceMode.ShoucuoMode) {
				statusText.setText(String.format(AppUtils.getString(ResourceIds.StringIds.status_format), String.format(AppUtils.getString(ResourceIds.StringIds.not_connected))));
				searchButton.setText("Cihaz Ara");
				deviceIcon.setImageDrawable(null);
				searchButton.setOnClickListener(startSearchListener);
				AppUtils.applyTint(searchButton, 0xFFD8AE45);
				searchButton.setBackgroundTintList(ColorStateList.valueOf(0xFFD8AE45));
				searchButton.setTextColor(0xFF1A1A1A);

			} else {
				statusText.setText(String.format(AppUtils.getString(ResourceIds.StringIds.status_format), String.format(AppUtils.getString(ResourceIds.StringIds.not_connected))));
				searchButton.setText(AppUtils.getString(ResourceIds.StringIds.search_button));
				deviceIcon.setImageDrawable(null);
				AppUtils.applyTint(searchButton, 0xFFD8AE45);
				searchButton.setBackgroundTintList(ColorStateList.valueOf(0xFFD8AE45));
				searchButton.setTextColor(0xFF1A1A1A);
				updateBadge.setVisibility(View.GONE);
			}
			searchState = new ConnectionStateHelper.ConnectionState(false, null);
		}
		// Re-render the connect panel for the new state.
		ConnectionsUi.install(this);
	}

	public void setBaseActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Applied on the calling thread, without the main-looper post used by onConnectionState.
	 */
	@Override
	public void onDisconnected() {
		applyConnectionState(false, null);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// MainService may not be running yet
		int delay = MainService.getInstance() == null ? 1000 : 0;
		// The runnable waits 1000 ms when no service exists yet. It then checks attachment and the
		// service again, applies the state, and registers the page as an observer.
		postDelayed(new Runnable() {
			public void run() {
				if (!isAttachedToWindow() || MainService.getInstance() == null) return;
				ConnectionStateHelper.DeviceModel model = MainService.getInstance().getVendorState();
				if (model == null) {
					applyConnectionState(false, null);
				} else {
					applyConnectionState(true, model);
				}
				MainService.currentInstance.addObserver(MainPageView.this);
			}
		}, delay);
		updateBluetoothWarning();
		pollActivation(false);     // start activation polling
		// Applies the state immediately when a service already exists, so the header can be drawn
		// twice on one attach.
		if (MainService.currentInstance != null) {
			var model = MainService.currentInstance.getVendorState();
			if (model != null)
				applyConnectionState(true, model);
			else
				applyConnectionState(false, model);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Through the page: the panel has already left the window and its handler with it
		removeCallbacks(activationPoll);
		// With no service there is no observer to remove.
		if (MainService.getInstance() == null) return;
		MainService.currentInstance.removeObserver(this);
	}

	/**
	 * Checked on each attach. The warning stays visible while PermissionHelper reports Bluetooth
	 * as not ready.
	 */
	public void updateBluetoothWarning() {
		if (PermissionHelper.isBluetoothReady(App.getAppContext()))
			bluetoothWarningView.setVisibility(View.GONE);
		else
			bluetoothWarningView.setVisibility(View.VISIBLE);
	}

	/**
	 * With no firmwareInfo yet, shows an error dialog. With permissions missing, shows a dialog
	 * whose OK requests them through activity. Otherwise it starts OTAActivity with firmwareInfo
	 * under the "updateInfo" extra.
	 */
	public final void startFirmwareUpdate() {
		if (firmwareInfo == null) {
			OverlayDialog dialog = new OverlayDialog(MainPageView.this, "错误", "发生了一个错误，暂时无法升级固件");
			dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
				public void onAction(DialogAction action)
				{
				}
			}));
			dialog.show(true);
		} else if (!PermissionHelper.hasAllPermissions(getContext())) {
			OverlayDialog dialog = new OverlayDialog(MainPageView.this,
														 AppUtils.getString(ResourceIds.StringIds.update_permission_title),
														 AppUtils.getString(ResourceIds.StringIds.update_permission_message));
			dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.ok), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
				public void onAction(DialogAction action)
				{
					PermissionHelper.requestPermissions(activity);
				}
			}));
			dialog.addAction(new DialogAction(AppUtils.getString(ResourceIds.StringIds.cancel), DialogAction.DialogActionStyle.DEFAULT, new DialogAction.DialogActionListener() {
				public void onAction(DialogAction action)
				{
				}
			}));
			dialog.show(true);
		} else {
			var intent = new Intent(activity, OTAActivity.class);
			intent.putExtra("updateInfo", firmwareInfo);
			activity.startActivity(intent);
		}
	}
}
