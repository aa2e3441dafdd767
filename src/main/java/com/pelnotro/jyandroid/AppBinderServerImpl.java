package com.pelnotro.jyandroid;

import app.inject.TouchInjector;
import core.ScreenCapturer;
import app.core.PackageTracker;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.pelnotro.jyandroid.base.util.ToastBuilder;
import com.pelnotro.jyandroid.base.util.ToastView;

import java.io.IOException;

public class AppBinderServerImpl extends AppBinderServer.AppBinderServerStub {
    public static ParcelFileDescriptor screenDescriptor = null;

    public AppBinderServerImpl() {
    }

    @Override
    public ParcelFileDescriptor shareDescriptor(ParcelFileDescriptor jpgDescriptor) throws RemoteException {
        screenDescriptor = jpgDescriptor;
        ScreenCapturer.getInstance().setScreenDescriptor(jpgDescriptor);
        try {
            return TouchInjector.getInstance().getDescriptor().dup();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void sendTouch(int pid,int uid) throws RemoteException {
        PackageTracker.getInstance().onUidRemoved(pid,uid);
    }

    @Override
    public void sendGesture(int pid, int uid, boolean foreground) throws RemoteException {
        PackageTracker.getInstance().onUidChanged(pid, uid, foreground);
    }
    @Override
    public void showToast(final java.lang.String text,final int duration,final int style) throws RemoteException {
        final ToastView.ToastStyle[] styles = ToastView.ToastStyle.values();
        if (style < 0 || style >= styles.length) {
            throw new IllegalArgumentException("Unknown toast style: " + style);
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new ToastBuilder(text,duration, styles[style]).show();
            }
        });
    }

    public AppBinderServerImpl(int i) {
    }
}
