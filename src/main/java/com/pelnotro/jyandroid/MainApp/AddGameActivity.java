/*
 * Lets the user check launcher apps other than this one as games. Each click saves the whole
 * checked set of package names to shared preferences under the selected_games key, and opening the
 * screen restores the checks from that set.
 */
package com.pelnotro.jyandroid.MainApp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnotro.jyandroid.ResourceIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/** Lists the launchable apps; checking one adds it to the games of the main screen. */
public class AddGameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(ResourceIds.StringIds.add_game);
		SharedPreferences sp = getSharedPreferences(getString(ResourceIds.StringIds.kv), MODE_PRIVATE);
		String key = getString(ResourceIds.StringIds.selected_games);
		// The set is copied because the one that getStringSet returns must not be modified.
		Set<String> selected = new HashSet<>(sp.getStringSet(key, new HashSet<>()));

		// Sorted by label, then package.
		PackageManager pm = getPackageManager();
		TreeMap<String, String> apps = new TreeMap<>();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			String pkg = info.activityInfo.packageName;
			if (pkg.equals(getPackageName())) continue;
			// The package is appended so two apps sharing a label keep separate rows; launcher
			// activities of one package that share a label collapse into one row.
			apps.put(info.loadLabel(pm) + "\n" + pkg, pkg);
		}
		// Both lists come from the same TreeMap, so index i of labels matches index i of packages,
		// which the click handler relies on.
		List<String> labels = new ArrayList<>(apps.keySet());
		List<String> packages = new ArrayList<>(apps.values());

		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		for (int i = 0; i < packages.size(); i++) list.setItemChecked(i, selected.contains(packages.get(i)));
		list.setOnItemClickListener((parent, view, position, id) -> {
			if (list.isItemChecked(position)) selected.add(packages.get(position));
			else selected.remove(packages.get(position));
			// A fresh copy is stored on each change, so the preferences never hold the live set.
			sp.edit().putStringSet(key, new HashSet<>(selected)).apply();
		});
		setContentView(list);
	}
}
