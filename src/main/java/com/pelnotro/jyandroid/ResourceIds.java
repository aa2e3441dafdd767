/*
 * Gives the generated R ids short, grouped names, with one nested class each for strings, view
 * ids, layouts and icons. Each field simply holds the matching R value, so it can be passed
 * anywhere an R id is accepted, such as getString, setTitle, findViewById or setContentView. The
 * class has no instances and no behaviour.
 */
package com.pelnotro.jyandroid;

/** The app's resource ids under the names the code uses. */
public final class ResourceIds {
	/**
	 * The class holds only static ids, so it is never instantiated.
	 */
	private ResourceIds() {}

	/**
	 * String resource ids, read through Context.getString or AppUtils.getString, or handed to
	 * setTitle and setText.
	 */
	public static final class StringIds {
		/**
		 * Its text is the name of the SharedPreferences file that AddGameActivity opens.
		 */
		public static final int kv = R.string.kv;
		/**
		 * Its text is the key under which that file stores the set of checked game package names.
		 */
		public static final int selected_games = R.string.selected_games;
		public static final int pubgVariantKey = R.string.pubgVariantKey;
		public static final int status_format = R.string.status_format;
		public static final int not_connected = R.string.not_connected;
		public static final int connected_button = R.string.connected_button;
		public static final int search_button = R.string.search_button;
		public static final int notice = R.string.notice;
		/**
		 * ok labels the button of server message alerts; cancel and exit are the second button of
		 * the update dialog, cancel when the update is optional and exit when it is forced.
		 */
		public static final int ok = R.string.ok;
		public static final int cancel = R.string.cancel;
		public static final int permission_required_title = R.string.permission_required_title;
		public static final int permission_required_message = R.string.permission_required_message;
		public static final int mode_label_wangzuo = R.string.mode_label_wangzuo;
		public static final int mode_label_shoucuo = R.string.mode_label_shoucuo;
		public static final int mode_changed = R.string.mode_changed;
		public static final int gps_unavailable = R.string.gps_unavailable;
		public static final int update_permission_title = R.string.update_permission_title;
		public static final int update_permission_message = R.string.update_permission_message;
		public static final int launching = R.string.launching;
		public static final int launch_failed = R.string.launch_failed;
		public static final int not_ready_default = R.string.not_ready_default;
		public static final int not_ready_device = R.string.not_ready_device;
		public static final int not_ready_permission = R.string.not_ready_permission;
		public static final int not_ready_service = R.string.not_ready_service;
		/**
		 * add_game and permissions are the titles of AddGameActivity and ManagePermissionActivity;
		 * granted and denied mark each permission row, and request_permissions labels that
		 * screen's button.
		 */
		public static final int add_game = R.string.add_game;
		public static final int permissions = R.string.permissions;
		public static final int granted = R.string.granted;
		public static final int denied = R.string.denied;
		public static final int request_permissions = R.string.request_permissions;
		/**
		 * These are the title and the download button label of MainActivity's update dialog.
		 */
		public static final int update_found = R.string.update_found;
		public static final int download = R.string.download;
		public static final int exit = R.string.exit;
	}

	/**
	 * View ids for findViewById; main_page is the MainPageView that MainActivity finds in
	 * activity_main.
	 */
	public static final class ViewIds {
		public static final int main_page = R.id.main_page;
		public static final int activation_panel = R.id.activation_panel;
		public static final int add_game_button = R.id.add_game_button;
		public static final int bluetooth_warning = R.id.bluetooth_warning;
		public static final int core_version = R.id.core_version;
		public static final int device_address = R.id.device_address;
		public static final int device_icon = R.id.device_icon;
		public static final int device_label = R.id.device_label;
		public static final int footer_layout = R.id.footer_layout;
		public static final int help_view = R.id.help_view;
		public static final int hidden_text = R.id.hidden_text;
		public static final int imageView12 = R.id.imageView12;
		public static final int launch_app_button = R.id.launch_app_button;
		public static final int mode_toggle = R.id.mode_toggle;
		public static final int permissions_view = R.id.permissions_view;
		public static final int remove_device_button = R.id.remove_device_button;
		public static final int row = R.id.row;
		public static final int search_button = R.id.search_button;
		public static final int status_text = R.id.status_text;
		public static final int table_view = R.id.table_view;
		public static final int update_badge = R.id.update_badge;
		public static final int upgrade_view = R.id.upgrade_view;
		public static final int version_view = R.id.version_view;
	}

	/**
	 * Layout resource ids; activity_main is MainActivity's content view.
	 */
	public static final class LayoutIds {
		public static final int empty_header = R.layout.empty_header;
		public static final int game_cell = R.layout.game_cell;
		public static final int activity_main = R.layout.activity_main;
	}

	/**
	 * Drawable id of the app icon.
	 */
	public static final class Icons {
		public static final int APP_ICON = R.drawable.app_icon;
	}
}
