package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;

import app.codec.TokenEncoder;
import app.usb.ConnectionStateHelper;
import hook.AppSettings;
import hook.WeightedRandomRanges;

import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.ResourceIds;
import com.pelnotro.jyandroid.base.util.AppUtils;

public class TouchProfile {
    public String packageName = null;
    public static volatile TouchProfile instance;
    public boolean enabled;
    public WeightedRandomRanges curve;
    public Range<Integer> pressRange;
    public float scale;
    public int tapDuration;

    public int slideSpeed;
    public int offsetY;
    public int swipeSteps;
    public int edgeMargin;
    public int maxDelay;
    public int jitter;
    public int retry = 20;
    public int pressInterval;
    public Handler handler = null;
    public boolean holdEnabled;
    public boolean longPress;
    public boolean swipeEnabled;
    public boolean slideEnabled;
    public boolean tapEnabled;
    public HandlerThread thread = null;
    public int getRetry() {
        return retry;
    }
    public int wait;
    public int getWait() {
        return wait;
    }

    public static TouchProfile getInstance() {
        if (instance == null) {
            synchronized (TouchProfile.class) {
                if (instance == null) {
                    instance = new TouchProfile();
                }
            }
        }
        return instance;
    }

    public boolean isTouchEnabled() {
        return enabled;
    }




    public  WeightedRandomRanges getCurve() {
        return curve;
    }

    public Range<Integer> getPressRange() {
        return pressRange;
    }

    public float getScale() {
        return scale;
    }

    public int getSlideSpeed() {
        return slideSpeed;
    }
    public int getOffsetY() {
        return offsetY;
    }
    public int getSwipeSteps() {
        return swipeSteps;
    }
    public int getEdgeMargin() {
        return edgeMargin;
    }
    public int getMaxDelay() {
        return maxDelay;
    }
    public int getJitter() {
        return jitter;
    }
    public Handler getHandler() {
        return handler;
    }

    public int getPressInterval() {
        return pressInterval;
    }
    public int getTapDuration() {
        return tapDuration;
    }
    public boolean isTapEnabled() {
        return tapEnabled;
    }
    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }
    public boolean isSlideEnabled() {
        return slideEnabled;
    }
    public boolean isHoldEnabled() {
        return holdEnabled;
    }
    public boolean isLongPress() {
        return longPress;
    }
    public void setSlideSpeed(int slideSpeed) {
        this.slideSpeed = slideSpeed;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }


    public synchronized void applyProfile(String packageName) {
        this.packageName=packageName;
        tapDuration=5;
        swipeSteps=3;
        edgeMargin=8;
        maxDelay=10;
        scale=0.1f;
        pressRange=new Range<Integer>(5, 15);
        enabled=true;
        jitter=0;
        pressInterval=1000;
        wait = 30;
        retry = 0;
        holdEnabled=true;
        swipeEnabled=true;
        tapEnabled=true;
        slideEnabled=true;
        longPress=false;
        slideSpeed=5;
        offsetY=5;
        if(!AppSettings.getInstance().isAdvancedMode()) {
            curve = new WeightedRandomRanges(0.0f, 0.8f).addRange(0.0f, 0.8f, 100).build();
            longPress=false;
            pressRange=new Range<Integer>(0, 10);
            slideSpeed=0;
            offsetY=0;
        } else {
            curve = new WeightedRandomRanges(0f, 3.5f).addRange(0f, 3.5f, 100).build();
        }
        // The dedicated-device profile applies only to the listed games on LIE_YING2 / MO_XIE_MX_200_SX2 devices
        if (!(AppUtils.GameChecks.usesVendorProfile(packageName) || AppUtils.GameChecks.usesBoostedVendorProfile(packageName)
                || AppUtils.GameChecks.usesVendorProfileLite(packageName) || AppUtils.GameChecks.usesVendorProfileExtra(packageName))
                || !(MainService.getInstance().getVendorState() == ConnectionStateHelper.DeviceModel.LIE_YING2 ||
                    MainService.currentInstance.getVendorState() == ConnectionStateHelper.DeviceModel.LIE_YING2_PRO ||
                    MainService.currentInstance.getVendorState() == ConnectionStateHelper.DeviceModel.MO_XIE_MX_200_SX2 ||
                    MainService.currentInstance.getVendorState() == ConnectionStateHelper.DeviceModel.MO_XIE_MX_200_SX2_PRO)) {
            if (PubgTypes.isPubgPackage(packageName)) {
                thread = new HandlerThread(TokenEncoder.encode(-46067008089122L));
                thread.start();
                pressInterval=500;
                handler = new Handler(thread.getLooper());
                wait = 150;
                curve = new WeightedRandomRanges(0f, 22.5f)
                        .addRange(0f, 3f, 18)
                        .addRange(3f, 8f, 80)
                        .addRange(8f, 14f, 1)
                        .addRange(14f, 22.5f, 1)
                        .build();
                tapEnabled=false;
                swipeEnabled=false;
                enabled=false;
                longPress=true;
                pressRange=new Range<Integer>(0,60);
                edgeMargin=8;
                retry = 20;
                maxDelay=50;
                pressInterval=500;
                if(AppSettings.getInstance().isAdvancedMode()) {
                    curve = new WeightedRandomRanges(0f, 0.8f).addRange(0f, 0.8f, 100).build();
                    longPress=false;
                    pressRange=new Range<Integer>(0, 10);
                    slideSpeed=0;
                    offsetY=0;
                }
            } else if (AppUtils.GameChecks.usesSlowSwipeProfile(packageName)) {
                swipeSteps=8;
                edgeMargin=5;
                jitter=50;
            } else if (AppUtils.GameChecks.usesNoDelayProfile(packageName)) {
                maxDelay=0;
            } else if (AppUtils.GameChecks.usesLongPressProfile(packageName) || AppUtils.GameChecks.usesLongPressProfileExtra(packageName)) {
                longPress=true;
                pressRange=new Range<Integer>(30,60);
                curve=new WeightedRandomRanges(0f, 22.5f)
                        .addRange(0f, 3f, 18)
                        .addRange(3f, 8f, 80)
                        .addRange(8f, 14f, 1)
                        .addRange(14f, 22.5f, 1).build();
                maxDelay=30;
                scale=0.3f;
                if(AppSettings.getInstance().isAdvancedMode()) {
                    curve=new WeightedRandomRanges(0.1f, 2f)
                            .addRange(0.1f, 2f, 100).build();
                }
            }
        } else {
            thread = new HandlerThread(TokenEncoder.encode(-46062713121826L));
            thread.start();
            handler = new Handler(thread.getLooper());
            tapDuration=30;
            swipeSteps=24;
            edgeMargin=6;
            maxDelay=30;
            scale=0.3f;
            enabled=false;
            wait = 100;
            holdEnabled=false;
            swipeEnabled=false;
            tapEnabled=false;
            pressInterval=700;
            longPress=true;
            pressRange=new Range<Integer>(30,60);
            curve=new WeightedRandomRanges(0f, 22.5f)
                    .addRange(0f, 3f, 18)
                    .addRange(3f, 8f, 80)
                    .addRange(8f, 14f, 1)
                    .addRange(14f, 22.5f, 1).build();

            if (AppUtils.GameChecks.usesBoostedVendorProfile(packageName)) {
                    tapDuration = 30;
                    swipeSteps = 30;
                    edgeMargin = 10;
                    maxDelay = 50;
                    scale = 0.3f;
                    enabled = false;
                    wait = 130;
                    holdEnabled = false;
                    swipeEnabled = false;
                    tapEnabled = false;
                    pressInterval = 500;
                    longPress = true;
                    pressRange = new Range<Integer>(0, 60);
                    retry = 25;
            }

            if(AppSettings.getInstance().isAdvancedMode()) {
                curve=new WeightedRandomRanges(1f, 7f)
                        .addRange(1f, 4f, 95)
                        .addRange(4f, 7f, 5)
                        .build();
            }

        }

        if (MainService.getInstance().getVendorState() == ConnectionStateHelper.DeviceModel.LIE_YING2 ||
                MainService.currentInstance.getVendorState() == ConnectionStateHelper.DeviceModel.LIE_YING2_PRO) {
            slideEnabled=false;
            holdEnabled=false;
            if (PubgTypes.isPubgPackage(packageName)) {
                if(!packageName.equals("com.tencent.tmgp.pubgmhd") && !AppUtils.getString(ResourceIds.StringIds.pubgVariantKey).equals(TokenEncoder.encode(-46071303056418L))) {
                    holdEnabled=true;
                    slideEnabled=true;
                }
            }
        }

        if (MainService.currentInstance.getTargetPackage().contains(TokenEncoder.encode(-46097072860194L))) {
            tapEnabled=false;
        }
    }

    public synchronized void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            thread.quit();
            thread=null;
        }
    }

}
