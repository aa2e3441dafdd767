package com.pelnotro.jyandroid;

import net.FirmwareError;

import android.content.Intent;

public class UpdateInfoListener implements App.UpdateInfoCallback {
    public final App app;
    public UpdateInfoListener(App app) {
        this.app=app;
    }
    @Override
    public void onUpdateInfo(FirmwareError error, boolean success, int updateType, String updateContent, String downloadUrl, boolean forceUpdate) {
        if (error == null) {
            if(success) {
                Intent intent = new Intent();
                intent.setAction("com.pelnotro.jyandroid.onUpdateInfoReceived");
                intent.setPackage(App.getInstance().getPackageName());
                intent.putExtra("success", true);
                intent.putExtra("hasUpdate", success);
                intent.putExtra("updateContent", updateContent);
                intent.putExtra("downloadUrl", downloadUrl);
                intent.putExtra("forceUpdate", forceUpdate);
                app.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("com.pelnotro.jyandroid.onUpdateInfoReceived");
            intent.setPackage(App.getInstance().getPackageName());
            intent.putExtra("success", false);
            app.sendBroadcast(intent);
        }
    }
}
