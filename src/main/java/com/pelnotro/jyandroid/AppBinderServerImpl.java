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
            ParcelFileDescriptor jpgDescriptor2 = TouchInjector.getInstance().getDescriptor().dup();
            return jpgDescriptor2;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void sendTouch(int x,int y) throws RemoteException {
        PackageTracker.getInstance().onUidRemoved(x,y);
    }

    @Override
    public void sendGesture(int y, int err, boolean up) throws RemoteException {
        PackageTracker.getInstance().onUidChanged(y, err, up);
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
