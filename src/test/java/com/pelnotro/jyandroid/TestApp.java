package com.pelnotro.jyandroid;

import android.app.Application;

import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.rallatix.license.LicenseGate;
import com.rallatix.license.LicenseSession;

import java.lang.reflect.Field;

import app.core.TouchDispatcher;

/**
 * The app as the tests start it (src/test/resources/robolectric.properties): App's own start, then
 * its licence gate opened as an active licence opens it (components enabled, the service started)
 * and taken off, so every test begins behind the gate whatever ran before it.
 */
public class TestApp extends App {
	@Override
	public void onCreate() {
		// A new process has no service and no game running: drop what an earlier test left on.
		MainService.currentInstance = null;
		PubgPlugin.follow(null, null);
		if (TouchDispatcher.instance != null) TouchDispatcher.instance.setActive(false);
		super.onCreate();
		detach(this).changed(true, "");
	}

	/** Takes the gate that App attached off app and forgets it, so the next App attaches its own. */
	public static LicenseGate detach(Application app) {
		try {
			Field field = LicenseGate.class.getDeclaredField("instance");
			field.setAccessible(true);
			LicenseGate gate = (LicenseGate) field.get(null);
			field.set(null, null);
			app.unregisterActivityLifecycleCallbacks(gate);
			LicenseSession.remove(gate);
			return gate;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
