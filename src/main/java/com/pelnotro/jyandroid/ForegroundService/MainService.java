package com.pelnotro.jyandroid.ForegroundService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MainService extends Service {
	public static MainService currentInstance;

	public static MainService getInstance() {
		return currentInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		currentInstance = this;
	}

	@Override
	public void onDestroy() {
		currentInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
