package com.pelnotro.jyandroid;

import net.FirmwareError;

import android.content.Intent;

public class ServerMessageListener implements App.ServerMessageCallback {
    public final App app;
    public ServerMessageListener(App app) {
        this.app=app;
    }

    private static boolean isObsoleteMigrationNotice(String msg) {
        if (msg != null) {
            msg = msg.replaceAll("\\s+", "");
            return msg.equals("为了保证我们更好的用户体验，我们的App将于2023年7月18日起全面进行更新。请先卸载旧版App，统一安装1.1.8版本以上APP。安装新版App后，原有数据信息都不会消失，大家可以放心使用。一定要先卸载当前版本再安装，否则安装不成功。");
        }
        return false;
    }

    @Override
    public void onServerMessage(FirmwareError error,boolean success, String title, String msg) {
        if (error == null && success && !isObsoleteMigrationNotice(msg)) {
            Intent intent = new Intent();
            intent.setAction("com.pelnotro.jyandroid.onServerMessageReceived");
            intent.setPackage(App.getInstance().getPackageName());
            intent.putExtra("title", title);
            intent.putExtra("msg", msg);
            app.sendBroadcast(intent);
        }
    }
}
