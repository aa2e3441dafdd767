package com.pelnotro.jyandroid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.rallatix.license.LicenseGate;

public class App extends Application {
	public static Context context;
	public static Context appContext;
	private static App instance;

	public static App getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getContext() {
		return context;
	}

	public static Context i() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		appContext = context;
		// Nothing of the app opens until a licence is active; then the service starts once.
		LicenseGate.attach(this, new Runnable() {
			@Override
			public void run() {
				startForegroundService(new Intent(App.this, MainService.class));
			}
		});
	}
}
