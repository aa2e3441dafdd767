package com.pelnotro.jyandroid;

import V.L_2;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import i.P_2;

import t0.o_2;

public class NotificationHelper {
    public static final String CHANNEL_NAME="com.pelnotro.jyandroid.app";
    public static final String CHANNEL_ID="com.pelnotro.jyandroid.app";
    public static final int NOTIFICATION_ID = 1337;

    public static Notification createNotification(@P_2 Context context) {

        L_2.g_2 notification = new L_2.g_2(context, CHANNEL_ID);
        notification.U.icon = ResourceIds.Icons.APP_ICON;
        notification.P("星河乐园");
        notification.O("星河乐园正在获取屏幕内容。此内容仅用于智能压枪");
        notification.W(Notification.FLAG_ONGOING_EVENT, true);
        notification.D = Notification.CATEGORY_SERVICE;
        notification.m = -1;
        notification.n = true;
        return notification.h();
    }
    @TargetApi(26)
    public static void createNotificationChannel3(@P_2 Context context) {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
    }
    public static o_2<Integer,Notification> showNotification(@P_2 Context context) {
        createNotificationChannel3(context);
        Notification notification=createNotification(context);
        NotificationManager notificationManager=((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.notify(NOTIFICATION_ID, notification);
        return new o_2<>(NOTIFICATION_ID,notification);
    }
}
