package com.pelnotro.jyandroid;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import android.util.Pair;

import com.pelnotro.jyandroid.ForegroundService.MainService;

public class NotificationHelper {
    public static final String CHANNEL_NAME="com.pelnotro.jyandroid.app";
    public static final String CHANNEL_ID="com.pelnotro.jyandroid.app";
    public static final int NOTIFICATION_ID = 1337;

    public static Notification createNotification(@NonNull Context context) {

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(ResourceIds.Icons.APP_ICON);
        builder.setContentTitle("星河乐园");
        builder.setContentText("星河乐园正在获取屏幕内容。此内容仅用于智能压枪");
        builder.setOngoing(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setShowWhen(true);
        builder.addAction(new Notification.Action.Builder(null, "编辑按键布局", PendingIntent.getService(context, 0,
                new Intent(context, MainService.class).setAction(MainService.ACTION_EDIT_LAYOUT), PendingIntent.FLAG_IMMUTABLE)).build());
        return builder.build();
    }
    @TargetApi(26)
    public static void createNotificationChannel(@NonNull Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
    }
    public static Pair<Integer,Notification> showNotification(@NonNull Context context) {
        createNotificationChannel(context);
        Notification notification=createNotification(context);
        NotificationManager notificationManager=((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.notify(NOTIFICATION_ID, notification);
        return new Pair<>(NOTIFICATION_ID,notification);
    }
}
