package com.pelnotro.jyandroid.Extensions.pubg;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Size;

import androidx.test.annotation.Beta;

import com.belnevio.scope.InventoryGate;
import com.belnevio.scope.LoadoutRules;
import com.belnevio.scope.ScopeReader;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.AccessoryType;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.FireMode;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Grip;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Muzzle;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Optic;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.Scope;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes.SlotId;
import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.base.util.AppUtils;
import com.pelnotro.jyandroid.base.util.ToastBuilder;
import com.pelnotro.jyandroid.base.util.ToastView;

import capture.ScreenCapture;
import app.core.TouchDispatcher;
import app.event.InputEvent;
import app.event.InputEventType;
import app.event.KeyInputEvent;
import app.event.TouchEvent;
import app.event.TouchEvent.TouchAction;
import app.inject.InputInjector;
import geometry.ScreenPoint;
import layout.ComponentParser;
import touch.EventListListener;
import hook.AppLog;
import recognition.ClassicSlotDetector;
import recognition.GripMatcher;
import recognition.ImageDetector;
import recognition.ImageMatcher;
import recognition.LegacyPostureDetector;
import recognition.LegacySlotDetector;
import recognition.MuzzleMatcher;
import recognition.PostureDetector;
import recognition.PostureMatcher;
import recognition.ScopeDetector;
import recognition.SlotDetector;
import recognition.StockMatcher;
import recognition.WeaponMatcher;
import toggle.ToggleMode;
import toggle.ToggleMode.ToggleAction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * 绝地求生拓展
 */
public class PubgExtension {

    public WeaponScopeThread weaponScopeThread;

    //枪械记录相关线程
    public WeaponSlotThread weaponSlotThread;

    //开镜状态监测相关线程
    public AimingThread aimingThread;

    //配件识别相关线程
    public AccessoryThread accessoryThread;

    //槽位判别相关线程
    public SlotDetectThread slotThread;

    public GestureThread gestureThread;

    //单独的图片截取线程，收集图片时用
    public ImageCollectThread imageCollectThread;

    public ScreenCapture screenCapture = ScreenCapture.getInstance();

    public boolean running;

    public TrackerListener listener;

    //the recoil engine that takes the selected weapon and its accessories (LoadoutRules)
    public EngineState engine;

    public Rect scopeRect, aimingRect;

    public PubgTypes.FireMode fireMode = PubgTypes.FireMode.SWITCH;

    public boolean aimingEnabled = false;

    public Rect slotRect1, slotRect2;

    //配件
    public Rect muzzle1Rect, muzzle2Rect, grip1Rect, grip2Rect, stock1Rect, stock2Rect;

    public Rect altRectA, altRectB;

    @Beta
    public Rect betaRectA;

    @Beta
    public Rect betaRectB;

    public Rect crouchRect, proneRect;

    public int weaponSize = 10;

    public int scopeSize = 10;

    public boolean performAimingCheck = false;

    public PubgSettings settings = new PubgSettings();

    public boolean collectImages = false;

    public SlotState slot1State = new SlotState(), slot2State = new SlotState();

    public SlotState currentSlotState = null;

    //倍镜切换开关
    public Rect toggleRect, toggleOffRect, toggleOnRect;

    public boolean isCollectImages() {
        return collectImages;
    }

    public void setCollectImages(boolean collectImages) {
        if (running) {
            throw new RuntimeException("Unable to set collect image mode while starting. Please stop first");
        }
        this.collectImages = collectImages;
    }

    public static String buildWeaponDirectory() {
        PubgSettings settings = new PubgSettings();
        String assetDirectory = settings.getAssetDirectory();
        if (assetDirectory == null) {
            Size displaySize = AppUtils.DisplayInfo.getDisplaySize();
            return App.getStorageDirectory().getAbsolutePath() + "/pubgExtension/weapons/" + displaySize.getWidth() + "x" + displaySize.getHeight();
        }
        return assetDirectory;
    }

    public static String buildAccessoryDirectory() {
        PubgSettings settings = new PubgSettings();
        String assetDirectory = settings.getAssetDirectory();
        if (assetDirectory == null) {
            return App.getStorageDirectory().getAbsolutePath() + "/pubgExtension/accessory_assets";
        }
        return assetDirectory + "/accessory_assets";
    }

    public void setFireMode(PubgTypes.FireMode fireMode) {
        this.fireMode = fireMode;
    }

    public final PubgTypes.SlotId getCurrentSlot() {
        if (currentSlotState == slot1State) {
            return PubgTypes.SlotId.SLOT_1;
        } else if (currentSlotState == slot2State) {
            return PubgTypes.SlotId.SLOT_2;
        } else {
            return PubgTypes.SlotId.NONE;
        }
    }

    public FireMode getFireMode() {
        return fireMode;
    }

    public TrackerListener getListener() {
        return listener;
    }

    public WeaponScopeThread getWeaponScopeThread() {
        return weaponScopeThread;
    }

    public AimingThread getAimingThread() {
        return aimingThread;
    }

    public boolean isAimingEnabled() {
        return aimingEnabled;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void setAimingEnabled(boolean aimingEnabled) {
        this.aimingEnabled = aimingEnabled;
        if (aimingEnabled) {
            //移除监听
            TouchDispatcher.getInstance().removeListener(aimingThread);
        }
    }

    public void applySlot(SlotState slotState) {
        LoadoutRules.select(this, slotState);
    }

    public class SlotState {
        public PubgTypes.Optic optic;

        public PubgTypes.Scope weaponType;

        public PubgTypes.Muzzle scopeType;

        public PubgTypes.Grip stanceType;

        public PubgTypes.AccessoryType accessoryType;

        public boolean ready = false;

        public boolean toggled = false;


        public SlotState(PubgTypes.Optic optic) {
            this.optic = optic;
            this.weaponType = Scope.X1;
            this.scopeType = Muzzle.None;
            this.stanceType = Grip.None;
            this.accessoryType = AccessoryType.None;
        }

        public SlotState() {
            this(Optic.Empty);
        }
    }

    /**
     * 开镜线程
     */
    public class AimingThread extends HandlerThread implements EventListListener {

        public Handler handler;

        public boolean flagX = false;

        public boolean flagY = false;

        public boolean aiming = false;

        //用于检测开镜状态
        public ImageMatcher aimingDetector = new ImageMatcher();

        public Runnable releaseCheckTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = screenCapture.capture(aimingRect);
                    aimingDetector.setInput(bitmap);
                    if (aimingDetector.match(null) == 0) {
                        aiming = false;
                        notifyAiming(false);
                    } else {
                        handler.postDelayed(this, 16);
                    }
                    //释放内存
                    bitmap.recycle();
                } catch (Exception e) {
                    AppLog.info("aiming finish check failed: " + e);
                }
            }
        };

        public Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = screenCapture.capture(aimingRect);
                    aimingDetector.setInput(bitmap);
                    if (aimingDetector.match(null) == 0) {
                        aiming = false;
                        notifyAiming(false);
                    } else {
                        handler.postDelayed(releaseCheckTask, 16);
                    }
                    //释放内存
                    bitmap.recycle();
                } catch (Exception e) {
                    AppLog.info("aiming check failed: " + e);
                }

            }
        };

        public Runnable startCheckTask = new Runnable() {

            @Override
            public void run() {
                if (aiming) {
                    return;
                }
                try {
                    Bitmap bitmap = screenCapture.capture(aimingRect);
                    aimingDetector.setInput(bitmap);


                    if (aimingDetector.match(null) == 1) {
                        //开镜判定
                        aiming = true;
                        notifyAiming(true);
                        handler.postDelayed(releaseCheckTask, 16);
                    } else {
                        handler.postDelayed(this, 16);
                    }
                    //释放内存
                    bitmap.recycle();
                } catch (Exception e) {
                    AppLog.info("aiming check failed: " + e);
                }

            }
        };

        public int touchId = -1;

        public AimingThread(String name, int priority) {
            super(name, Process.THREAD_PRIORITY_DEFAULT);
        }

        public AimingThread(String name) {
            super(name);
        }


        public void notifyAiming(boolean aim) {
            if (!aim) {
                weaponScopeThread.scopeActive = false;
            }
            if (PubgExtension.this.running) {
                listener.onAimingChanged(aim);
            }
        }

        public boolean isAimingActive() {
            return aiming;
        }

        public void toggleAiming(final int delay) {
            aiming = !aiming;
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    //取消已经延迟的节点
                    handler.removeCallbacks(checkTask);
                    handler.removeCallbacks(releaseCheckTask);
                    notifyAiming(aiming);
                    if (aiming) {
                        //开始检测
                        handler.postDelayed(checkTask, delay);
                    }
                }
            });
        }

        public void setAimingActive(boolean active) {
            aiming = active;
        }

        @Override
        public boolean handleEvents(LinkedList<InputEvent> events) {
            if (aimingRect == null || listener == null) {
                return false;
            }
            final LinkedList<InputEvent> copy = (LinkedList<InputEvent>) events.clone();
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    for (InputEvent e : copy) {
                        if (e.getType() == InputEventType.KeyEvent) {
                            KeyInputEvent ke = (KeyInputEvent) e;
                            if (ke.keyCode == InputInjector.MOUSE_LEFT) {
                                if (fireMode == PubgTypes.FireMode.LONG_PRESS) {
                                    continue;
                                }
                                //按键按下时监测开镜
                                handler.removeCallbacks(startCheckTask);
                                if (ke.pressed) {
                                    //开始检测
                                    handler.post(startCheckTask);
                                }
                            }
                        }
                    }
                }
            });
            return false;
        }

        public boolean handleTouchDown(LinkedList<InputEvent> events) {
            if (aimingRect == null || listener == null) {
                return false;
            }
            for (InputEvent e : (LinkedList<InputEvent>) events.clone()) {
                if (e.getType() == InputEventType.TouchEvent) {
                    TouchEvent event = (TouchEvent) e;
                    if (event.action == TouchAction.down) {
                        ScreenPoint point = new ScreenPoint(event.x, event.y);
                        if (AppUtils.rectContains(aimingRect, point)) {
                            //开镜按钮
                            if (fireMode == PubgTypes.FireMode.LONG_PRESS) {
                                notifyAiming(true);
                            } else {
                                toggleAiming(850);
                            }
                            touchId = event.pointerIndex;
                        } else {
                            //探头时检查备用开镜区域
                            if (performAimingCheck) {
                                if (AppUtils.rectContains(altRectA, point) || AppUtils.rectContains(altRectB, point)) {
                                    if (fireMode == PubgTypes.FireMode.LONG_PRESS) {
                                        notifyAiming(true);
                                    } else {
                                        toggleAiming(850);
                                    }
                                }
                            }
                        }
                    } else if (event.action == TouchAction.up) {
                        //在长按模式下关闭开镜
                        if (event.pointerIndex == touchId && fireMode == PubgTypes.FireMode.LONG_PRESS) {
                            notifyAiming(false);
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public boolean quit() {
            if (!aimingEnabled) {
                TouchDispatcher.getInstance().removeListener(this);
            }
            return super.quit();
        }

        @Override
        public void start() {
            super.start();
            handler = new Handler(this.getLooper());
            if (!aimingEnabled) {
                TouchDispatcher.getInstance().addListener(this);
            }
        }

    }


    /**
     * 基于槽位监测
     */
    public class WeaponScopeThread extends Thread implements SlotListener {
        public ScopeDetector scopeDetector = null;

        public Scope lastScope = null;

        public boolean scopeActive = false;

        public int interval = 500;

        public WeaponScopeThread() {
            //设置间隔
            PubgSettings.PollRate rate = settings.getPollRate();
            switch (rate) {
                case LOW:
                    this.interval = 1200;
                    break;

                case HIGH:
                case MEDIUM:
                    this.interval = 500;
                    break;

                case ULTRA:
                    this.interval = 250;
                    break;
            }

        }

        @Override
        public void onSlotChanged(PubgTypes.SlotId id, final SlotState state) {
            Scope scope = Scope.X1;
            if (state != null) {
                scope = state.weaponType;
            }

            if (lastScope != scope) {
                if (running) {
                    listener.onScopeChanged(scope);
                }
                lastScope = scope;
            }
        }

        public void applyToggle(ToggleMode.ToggleAction action) {
            SlotState state = currentSlotState;
            if (state == null) {
                return;
            }
            if (action == ToggleAction.SWITCH) {
                state.toggled = !state.toggled;
            } else if (action == ToggleAction.SET_TRUE) {
                state.toggled = true;
            } else if (action == ToggleAction.SET_FALSE) {
                state.toggled = false;
            }
            //重新计算
            if (state.toggled) {
                if (state.weaponType == Scope.X6) {
                    state.weaponType = Scope.X63;
                } else if (state.weaponType == Scope.X8) {
                    state.weaponType = Scope.X84;
                } else if (state.weaponType == Scope.tactic) {
                    state.weaponType = Scope.tactic_84;
                }
            } else {
                if (state.weaponType == Scope.X63) {
                    state.weaponType = Scope.X6;
                } else if (state.weaponType == Scope.X84) {
                    state.weaponType = Scope.X8;
                } else if (state.weaponType == Scope.tactic_84) {
                    state.weaponType = Scope.tactic;
                }
            }

            //触发reload
            if (lastScope != state.weaponType) {
                if (running) {
                    listener.onScopeChanged(state.weaponType);
                }
                lastScope = state.weaponType;
            }
        }


        public boolean handleTouch(LinkedList<InputEvent> events) {
            if (aimingRect == null || listener == null) {
                return false;
            }
            for (InputEvent e : (LinkedList<InputEvent>) events.clone()) {
                if (e.getType() == InputEventType.TouchEvent) {
                    TouchEvent event = (TouchEvent) e;
                    if (event.action == TouchAction.down) {
                        ScreenPoint point = new ScreenPoint(event.x, event.y);
                        if (AppUtils.rectContains(toggleRect, point)) {
                            scopeActive = true;
                        }
                    }
                    if (scopeActive) {
                        ScreenPoint point = new ScreenPoint(event.x, event.y);
                        if (AppUtils.rectContains(toggleOffRect, point)) {
                            applyToggle(ToggleAction.SET_FALSE);
                        } else if (AppUtils.rectContains(toggleOnRect, point)) {
                            applyToggle(ToggleAction.SET_TRUE);
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            while (!Thread.interrupted()) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
                SlotState state = currentSlotState;
                Rect rect = scopeRect;
                if (rect == null || listener == null || state == null) {
                    continue;
                }
                try {
                    Bitmap bitmap = screenCapture.capture(rect);
                    Scope scope;
                    int code = ScopeReader.read(bitmap, PubgExtension.this, state);
                    bitmap.recycle();
                    if (code == 0) {
                        continue;
                    }
                    switch (code) {

                        case 1:
                            scope = Scope.X1;
                            break;
                        case 2:
                            scope = Scope.X2;
                            break;
                        case 3:
                            scope = Scope.X3;
                            break;
                        case 4:
                            scope = Scope.X4;
                            break;
                        case 5:
                            scope = state.toggled ? Scope.X63 : Scope.X6;
                            break;
                        case 6:
                            scope = state.toggled ? Scope.X84 : Scope.X8;
                            break;
                        case 7:
                            scope = state.toggled ? Scope.tactic_84 : Scope.tactic;
                            break;
                        case 8:
                            scope = state.toggled ? Scope.LPVO_61 : Scope.LPVO;
                            break;
                        default:
                            scope = Scope.X1;
                            break;
                    }
                    if (scope != state.weaponType) {
                        state.weaponType = scope;
                    }
                    //notify weapon changed
                    if (lastScope != scope) {
                        if (running) {
                            listener.onScopeChanged(scope);
                        }
                        lastScope = scope;
                    }
                } catch (Exception e) {
                    AppLog.error("exception: " + e);
                }

            }
            AppLog.info("weapon tracker exit");
        }

    }

    public class GestureThread extends Thread {

        public PubgTypes.Posture posture;
        private PubgTypes.Posture pendingPosture;
        private long pendingSince;

        public PostureMatcher proneDetector, crouchDetector;

        public GestureThread() {
            if (PubgTypes.getDefaultPackageName().equals(MainService.getInstance().getTargetPackage())) {
                proneDetector = new PostureDetector();
                crouchDetector = new PostureDetector();
            } else {
                proneDetector = new LegacyPostureDetector();
                crouchDetector = new LegacyPostureDetector();
            }
            posture = PubgTypes.Posture.STAND;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            while (!interrupted()) {
                try {
                    sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
                Rect crouch = crouchRect;
                Rect prone = proneRect;
                int crouchMatch, proneMatch;
                if (crouch == null || prone == null || listener == null) {
                    pendingPosture = null;
                    continue;
                }
                try {
                    ScreenCapture capture = screenCapture;
                    crouchMatch = detect(capture, crouch, crouchDetector);
                    proneMatch = detect(capture, prone, proneDetector);
                } catch (IllegalArgumentException e) {
                    pendingPosture = null;
                    continue;
                }

                if (crouchMatch < 0 || proneMatch < 0) {
                    pendingPosture = null;
                    continue;
                }

                PubgTypes.Posture posture;
                if (crouchMatch != 0) {
                    if (proneMatch != 0) {
                        pendingPosture = null;
                        continue;
                    }
                    posture = PubgTypes.Posture.CROUCH;
                } else if (proneMatch != 0) {
                    posture = PubgTypes.Posture.PRONE;
                } else {
                    posture = PubgTypes.Posture.STAND;
                }
                if (posture == this.posture) {
                    pendingPosture = null;
                    continue;
                }

                long now = SystemClock.elapsedRealtime();
                if (posture != pendingPosture) {
                    pendingPosture = posture;
                    pendingSince = now;
                    continue;
                }

                //姿态需稳定一段时间才确认
                if (now - pendingSince < 34L) {
                    continue;
                }
                if (PubgExtension.this.running) {
                    TrackerListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onPostureChanged(posture);
                        this.posture = posture;
                    }
                } else {
                    this.posture = posture;
                }

                pendingPosture = null;
            }
            AppLog.info("Gesture tracker exit");
        }

        private static int detect(ScreenCapture capture, Rect rect, PostureMatcher detector) {
            Bitmap bitmap = capture.capture(rect);
            if (bitmap != null) {
                try {
                    detector.setInput(bitmap);
                    return detector.match(null);
                } finally {
                    bitmap.recycle();
                }
            }

            return -1;
        }

    }

    /**
     * 拾取相关线程
     */
    public class WeaponSlotThread extends Thread {

        public WeaponMatcher weaponDetector = new WeaponMatcher(PubgExtension.buildWeaponDirectory(), weaponSize);

        public int pollIntervalMs = 1000;

        public WeaponSlotThread() {
            //设置间隔
            PubgSettings.PollRate rate = settings.getPollRate();
            switch (rate) {
                case LOW:
                    this.pollIntervalMs = 2000;
                    break;

                case HIGH:
                    this.pollIntervalMs = 500;
                    break;

                case MEDIUM:
                    this.pollIntervalMs = 1000;
                    break;

                case ULTRA:
                    this.pollIntervalMs = 250;
                    break;
            }

        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

            while (!Thread.interrupted()) {
                try {
                    sleep(64);
                } catch (InterruptedException e) {
                    break;
                }
                if (slotRect1 == null || slotRect2 == null || listener == null) {
                    continue;
                }
                try {
                    PubgTypes.SlotId currentSlot = getCurrentSlot();
                    if (currentSlot == PubgTypes.SlotId.NONE) {
                        continue;
                    }
                    if (currentSlot == PubgTypes.SlotId.SLOT_1) {
                        Bitmap bitmap = screenCapture.capture(slotRect1);
                        weaponDetector.setInput(bitmap);
                        int oldVal = slot1State.optic.ordinal();
                        int val = weaponDetector.match(oldVal);
                        PubgTypes.Optic[] opticArray = PubgTypes.Optic.values();
                        if (val != -1) {
                            if (val != oldVal) {
                                //除非检测到有弹道变化，否则我们不会说它变化了。
                                slot1State = new SlotState(opticArray[val]);
                                applySlot(slot1State);

                                if (accessoryThread != null) {
                                    accessoryThread.onSlotChanged(PubgTypes.SlotId.SLOT_1, slot1State);
                                }
                                if (weaponScopeThread != null) {
                                    weaponScopeThread.onSlotChanged(PubgTypes.SlotId.SLOT_1, slot1State);
                                }
                            }
                        }
                        //释放bitmap
                        bitmap.recycle();
                    } else if (currentSlot == SlotId.SLOT_2) {
                        Bitmap bitmap = screenCapture.capture(slotRect2);
                        weaponDetector.setInput(bitmap);
                        int oldVal = slot2State.optic.ordinal();
                        int val = weaponDetector.match(oldVal);
                        Optic[] opticArray = PubgTypes.Optic.values();
                        if (val != -1) {
                            if (val != oldVal) {
                                //除非检测到有弹道变化，否则我们不会说它变化了。
                                slot2State = new SlotState(opticArray[val]);
                                applySlot(slot2State);
                                if (accessoryThread != null) {
                                    accessoryThread.onSlotChanged(PubgTypes.SlotId.SLOT_2, slot2State);
                                }
                                if (weaponScopeThread != null) {
                                    weaponScopeThread.onSlotChanged(PubgTypes.SlotId.SLOT_2, slot2State);
                                }
                            }
                        }
                        //释放bitmap
                        bitmap.recycle();
                    }

                } catch (IllegalArgumentException e) {
                    AppLog.error("error " + e);
                }

            }
            weaponDetector.release();
            AppLog.info("weapon tracker exit");
        }
    }


    public class AccessoryThread extends Thread implements SlotListener {

        //精准配件模式
        public MuzzleMatcher muzzleMatcher;

        public GripMatcher gripMatcher;

        public StockMatcher stockMatcher;

        public Rect muzzle1Rect, muzzle2Rect, grip1Rect, grip2Rect, stock1Rect, stock2Rect;

        @Beta
        public Rect altRect1;

        @Beta
        public Rect altRect2;

        @Beta
        public boolean useAltRects = false;

        public SlotState lastSlotState = currentSlotState;

        public int intervalMs = 500;

        public boolean sameLayout;

        public AccessoryThread() {
            PubgSettings.PollRate rate = settings.getPollRate();
            switch (rate) {
                case LOW:
                    this.intervalMs = 1000;
                    break;

                case MEDIUM:
                    this.intervalMs = 500;
                    break;

                case HIGH:
                    this.intervalMs = 250;
                    break;

                case ULTRA:
                    this.intervalMs = 150;
                    break;
            }

            int res = settings.getResolution();
            sameLayout = res == settings.defaultResolution;
            if (settings.isRectFileEnabled()) {
                try {
                    //从文件加载
                    String name = settings.getRectProfileName();
                    Map<String, Object> root = AppUtils.readJsonFile(buildAccessoryDirectory() + "/accessory_rects.json");
                    Size displaySize = AppUtils.DisplayInfo.getRealDisplaySize();
                    Map<String, Object> profile = (Map<String, Object>) root.get(name);
                    Map<String, Object> matchedRect = (Map<String, Object>) profile.get(displaySize.getWidth() + "x" + displaySize.getHeight());

                    if (matchedRect == null) {
                        //default
                        matchedRect = (Map<String, Object>) root.get("default");
                    }
                    int size = ((Number) matchedRect.get("size")).intValue();

                    List<Number> positions = (List<Number>) matchedRect.get("muzzle1");
                    this.muzzle1Rect = new Rect(positions.get(0).intValue(), positions.get(1).intValue(), positions.get(0).intValue() + size, positions.get(1).intValue() + size);

                    positions = (List<Number>) matchedRect.get("muzzle2");
                    this.muzzle2Rect = new Rect(positions.get(0).intValue(), positions.get(1).intValue(), positions.get(0).intValue() + size, positions.get(1).intValue() + size);

                    positions = (List<Number>) matchedRect.get("grip1");
                    this.grip1Rect = new Rect(positions.get(0).intValue(), positions.get(1).intValue(), positions.get(0).intValue() + size, positions.get(1).intValue() + size);

                    positions = (List<Number>) matchedRect.get("grip2");
                    this.grip2Rect = new Rect(positions.get(0).intValue(), positions.get(1).intValue(), positions.get(0).intValue() + size, positions.get(1).intValue() + size);

                    positions = (List<Number>) matchedRect.get("stock1");
                    this.stock1Rect = new Rect(positions.get(0).intValue(), positions.get(1).intValue(), positions.get(0).intValue() + size, positions.get(1).intValue() + size);

                    positions = (List<Number>) matchedRect.get("stock2");
                    this.stock2Rect = new Rect(positions.get(0).intValue(), positions.get(1).intValue(), positions.get(0).intValue() + size, positions.get(1).intValue() + size);

                } catch (Exception e) {
                    AppLog.error("Unable to load rect info: " + e);
                }
            } else {
                this.muzzle1Rect = PubgExtension.this.muzzle1Rect;
                this.muzzle2Rect = PubgExtension.this.muzzle2Rect;
                this.grip1Rect = PubgExtension.this.grip1Rect;
                this.grip2Rect = PubgExtension.this.grip2Rect;
                this.stock1Rect = PubgExtension.this.stock1Rect;
                this.stock2Rect = PubgExtension.this.stock2Rect;

                this.altRect1 = PubgExtension.this.betaRectA;
                this.altRect2 = PubgExtension.this.betaRectB;
            }


            //目标包不是默认包且备用矩形齐全时，使用备用矩形
            if (!MainService.getInstance().getTargetPackage().equals(PubgTypes.getDefaultPackageName()) && this.altRect1 != null && this.altRect2 != null) {
                this.muzzleMatcher = new MuzzleMatcher(buildAccessoryDirectory() + "/muzzle", altRect1.height());
                this.gripMatcher = new GripMatcher(buildAccessoryDirectory() + "/grip", altRect1.height());
                this.stockMatcher = new StockMatcher(buildAccessoryDirectory() + "/stock", altRect1.height());
                this.useAltRects = true;
            } else {

                if (muzzle1Rect != null && muzzle2Rect != null && grip1Rect != null && grip2Rect != null && stock1Rect != null && stock2Rect != null) {
                    this.muzzleMatcher = new MuzzleMatcher(buildAccessoryDirectory() + "/muzzle", muzzle1Rect.width());
                    this.gripMatcher = new GripMatcher(buildAccessoryDirectory() + "/grip", grip1Rect.width());
                    this.stockMatcher = new StockMatcher(buildAccessoryDirectory() + "/stock", stock1Rect.width());
                    this.useAltRects = false;
                }
            }


        }

        @Override
        public void onSlotChanged(final PubgTypes.SlotId id, final SlotState state) {
            Muzzle scopeType = PubgTypes.Muzzle.None;
            Grip stanceType = PubgTypes.Grip.None;
            AccessoryType accessoryType = PubgTypes.AccessoryType.None;

            Muzzle oldMuzzle = PubgTypes.Muzzle.None;
            Grip oldGrip = PubgTypes.Grip.None;
            AccessoryType oldAccessory = PubgTypes.AccessoryType.None;

            SlotState oldState = lastSlotState;

            //获取旧值
            if (oldState != null) {
                oldMuzzle = oldState.scopeType;
                oldGrip = oldState.stanceType;
                oldAccessory = oldState.accessoryType;
            }

            if (state != null) {
                scopeType = state.scopeType;
                stanceType = state.stanceType;
                accessoryType = state.accessoryType;
            }

            boolean changed = false;

            if (oldAccessory != accessoryType) {
                changed = true;
            } else {
                if (oldGrip != stanceType) {
                    changed = true;
                } else {
                    changed = oldMuzzle != scopeType;
                }
            }
            if (changed) {
                if (PubgExtension.this.listener != null && PubgExtension.this.running) {
                    PubgExtension.this.listener.onStateChanged(scopeType, stanceType, accessoryType);
                }
            }

            lastSlotState = state;

        }

        public final void detectAccessories(Bitmap capture) {
            if (!InventoryGate.beginInventory(capture, this)) {
                return;
            }
            if (muzzle1Rect == null) {
                return;
            }
            int muzzle1 = 0, muzzle2 = 0, grip1 = 0, grip2 = 0, stock1 = 0, stock2 = 0;

            SlotId currentSlot = SlotId.NONE;

            if (lastSlotState == slot1State) {
                currentSlot = SlotId.SLOT_1;
            } else if (lastSlotState == slot2State) {
                currentSlot = SlotId.SLOT_2;
            }

            if (useAltRects) {
                //采用第二块矩阵

                Bitmap alt1Bitmap = Bitmap.createBitmap(capture, altRect1.left, altRect1.top, altRect1.width(), altRect1.height());
                Bitmap alt2Bitmap = Bitmap.createBitmap(capture, altRect2.left, altRect2.top, altRect2.width(), altRect2.height());

                muzzleMatcher.setInput(alt1Bitmap);
                muzzle1 = muzzleMatcher.match(null);

                muzzleMatcher.setInput(alt2Bitmap);
                muzzle2 = muzzleMatcher.match(null);

                gripMatcher.setInput(alt1Bitmap);
                grip1 = gripMatcher.match(null);

                gripMatcher.setInput(alt2Bitmap);
                grip2 = gripMatcher.match(null);

                stockMatcher.setInput(alt1Bitmap);
                stock1 = stockMatcher.match(null);

                stockMatcher.setInput(alt2Bitmap);
                stock2 = stockMatcher.match(null);
                //释放bitmap内存

                alt1Bitmap.recycle();
                alt2Bitmap.recycle();

            } else {
                Bitmap muzzle1Bitmap = Bitmap.createBitmap(capture, muzzle1Rect.left, muzzle1Rect.top, muzzle1Rect.width(), muzzle1Rect.height());
                Bitmap grip1Bitmap = Bitmap.createBitmap(capture, grip1Rect.left, grip1Rect.top, grip1Rect.width(), grip1Rect.height());
                Bitmap stock1Bitmap = Bitmap.createBitmap(capture, stock1Rect.left, stock1Rect.top, stock1Rect.width(), stock1Rect.height());

                Bitmap muzzle2Bitmap = Bitmap.createBitmap(capture, muzzle2Rect.left, muzzle2Rect.top, muzzle2Rect.width(), muzzle2Rect.height());
                Bitmap grip2Bitmap = Bitmap.createBitmap(capture, grip2Rect.left, grip2Rect.top, grip2Rect.width(), grip2Rect.height());
                Bitmap stock2Bitmap = Bitmap.createBitmap(capture, stock2Rect.left, stock2Rect.top, stock2Rect.width(), stock2Rect.height());


                muzzleMatcher.setInput(muzzle1Bitmap);
                muzzle1 = muzzleMatcher.match(null);

                muzzleMatcher.setInput(muzzle2Bitmap);
                muzzle2 = muzzleMatcher.match(null);

                gripMatcher.setInput(grip1Bitmap);
                grip1 = gripMatcher.match(null);

                gripMatcher.setInput(grip2Bitmap);
                grip2 = gripMatcher.match(null);

                stockMatcher.setInput(stock1Bitmap);
                stock1 = stockMatcher.match(null);

                stockMatcher.setInput(stock2Bitmap);
                stock2 = stockMatcher.match(null);

                //释放bitmap内存
                muzzle1Bitmap.recycle();
                grip2Bitmap.recycle();
                muzzle2Bitmap.recycle();
                grip1Bitmap.recycle();
                stock1Bitmap.recycle();
                stock2Bitmap.recycle();
            }

            //枪械不支持该类配件时截断识别结果

            if (muzzle1 > muzzleMatcher.limit && !PubgTypes.supportsMuzzle(slot1State.optic)) {
                muzzle1 = muzzleMatcher.limit;
            }
            if (muzzle2 > muzzleMatcher.limit && !PubgTypes.supportsMuzzle(slot2State.optic)) {
                muzzle2 = muzzleMatcher.limit;
            }
            if (grip1 > gripMatcher.limit && !PubgTypes.supportsGrip(slot1State.optic)) {
                grip1 = gripMatcher.limit;
            }
            if (grip2 > gripMatcher.limit && !PubgTypes.supportsGrip(slot2State.optic)) {
                grip2 = gripMatcher.limit;
            }
            if (stock1 > stockMatcher.limit && !PubgTypes.supportsStock(slot1State.optic)) {
                stock1 = stockMatcher.limit;
            }
            if (stock2 > stockMatcher.limit && !PubgTypes.supportsStock(slot2State.optic)) {
                stock2 = stockMatcher.limit;
            }

            InventoryGate.commitAccessories(this, new int[]{muzzle1, muzzle2, grip1, grip2, stock1, stock2});

        }

        @Override
        public void run() {
            InventoryGate.runInventory(this);
        }
    }

    /**
     * 检测当前槽位，方便获取当前槽位枪械
     */
    public class SlotDetectThread extends Thread {

        public ImageDetector confirmDetector = new ImageDetector();

        public boolean wasAbsent = true;

        public SlotDetector slotDetector;

        public SlotDetectThread() {
            if (PubgTypes.getDefaultPackageName().equals(MainService.getInstance().getTargetPackage())) {
                slotDetector = new ClassicSlotDetector(0);
            } else {
                slotDetector = new LegacySlotDetector(0);
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            while (!Thread.interrupted()) {
                try {
                    sleep(32);
                } catch (InterruptedException e) {
                    break;
                }
                if (slotRect1 == null || slotRect2 == null || listener == null) {
                    continue;
                }
                try {
                    //比较slot1
                    Bitmap bitmap = screenCapture.capture(slotRect1);
                    slotDetector.setInput(bitmap);
                    int val = slotDetector.match(null);

                    if (val == 1) {
                        //切换到当前槽位
                        if (currentSlotState != slot1State) {
                            applySlot(slot1State);
                            if (accessoryThread != null) {
                                accessoryThread.onSlotChanged(PubgTypes.SlotId.SLOT_1, slot1State);
                            }
                            if (weaponScopeThread != null) {
                                weaponScopeThread.onSlotChanged(PubgTypes.SlotId.SLOT_1, slot1State);
                            }
                        }
                        //confirm now
                        confirmDetector.setInput(bitmap);
                        int emptySlot = confirmDetector.match(null);
                        if (emptySlot == 0) {
                            if (wasAbsent) {
                                wasAbsent = false;
                                if (running) {
                                    listener.onPresenceChanged(false);
                                }
                            }
                        } else {
                            if (!wasAbsent) {
                                wasAbsent = true;
                                if (running) {
                                    listener.onPresenceChanged(true);
                                }
                            }
                        }
                        //recycle it
                        bitmap.recycle();
                        continue;
                    }
                    bitmap.recycle();
                    bitmap = screenCapture.capture(slotRect2);
                    slotDetector.setInput(bitmap);
                    val = slotDetector.match(null);
                    if (val == 1) {
                        //切换到当前槽位
                        if (currentSlotState != slot2State) {
                            applySlot(slot2State);
                            if (accessoryThread != null) {
                                accessoryThread.onSlotChanged(PubgTypes.SlotId.SLOT_2, slot2State);
                            }
                            if (weaponScopeThread != null) {
                                weaponScopeThread.onSlotChanged(PubgTypes.SlotId.SLOT_2, slot2State);
                            }
                        }

                        //confirm now
                        confirmDetector.setInput(bitmap);
                        int emptySlot = confirmDetector.match(null);
                        if (emptySlot == 0) {
                            if (wasAbsent) {
                                wasAbsent = false;
                                if (running) {
                                    listener.onPresenceChanged(false);
                                }
                            }
                        } else {
                            if (!wasAbsent) {
                                wasAbsent = true;
                                if (running) {
                                    listener.onPresenceChanged(true);
                                }
                            }
                        }

                        //recycle it
                        bitmap.recycle();
                        continue;
                    }

                    //recycle it
                    bitmap.recycle();

                    if (currentSlotState != null) {
                        applySlot(null);
                        if (accessoryThread != null) {
                            accessoryThread.onSlotChanged(PubgTypes.SlotId.NONE, null);
                        }
                        if (weaponScopeThread != null) {
                            weaponScopeThread.onSlotChanged(PubgTypes.SlotId.NONE, null);
                        }
                    }
                    if (!wasAbsent) {
                        wasAbsent = true;
                        if (running) {
                            listener.onPresenceChanged(true);
                        }
                    }

                } catch (Exception e) {
                    AppLog.error("e: " + e);
                }
            }
            AppLog.info("CurrentWeaponSlotTracker exit");
        }
    }


    /**
     * 负责收集图像
     */
    public class ImageCollectThread extends HandlerThread implements EventListListener {

        public Handler handler;
        public boolean flagX = false;
        public boolean flagY = false;
        public ImageMatcher imageMatcher = new ImageMatcher();
        public int counter = 0;
        public FireMode shootMode = FireMode.SWITCH;

        public String saveDirectory;


        public Runnable saveWeaponTask = new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.info("screenshot weapon!!");
                    Bitmap bitmap = screenCapture.capture(slotRect1);
                    Mat mat = WeaponMatcher.toMat(bitmap);
                    Imgcodecs.imwrite(saveDirectory + counter++ + ".png", mat);
                    mat.release();
                    bitmap.recycle();
                } catch (Exception e) {
                    AppLog.info("unable to save picture in picture collector: " + e);
                }
            }
        };

        public Runnable saveScopeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.info("screenshot scope!!");
                    Bitmap bitmap = screenCapture.capture(scopeRect);
                    Mat mat = ScopeDetector.toMat(bitmap);
                    Imgcodecs.imwrite(saveDirectory + "s" + counter++ + ".png", mat);
                    mat.release();
                    bitmap.recycle();

                } catch (Exception e) {
                    AppLog.info("unable to save picture in picture collector: " + e);
                }
            }
        };

        public ImageCollectThread(String name) {
            super(name);
        }

        public ImageCollectThread(String name, int priority) {
            super(name, priority);
        }

        @Override
        public boolean handleEvents(LinkedList<InputEvent> events) {
            if (slotRect1 == null || listener == null) {
                return false;
            }
            for (InputEvent e : events) {
                if (e.getType() == InputEventType.KeyEvent) {
                    KeyInputEvent ke = (KeyInputEvent) e;
                    if (!ke.pressed) {
                        continue;
                    }
                    if (ke.keyCode == -31) {
                        handler.post(saveWeaponTask);
                    } else if (ke.keyCode == -32) {
                        handler.post(saveScopeTask);
                    }
                }
            }
            return false;
        }

        @Override
        public boolean quit() {
            //先释放监听
            TouchDispatcher.getInstance().removeListener(this);
            return super.quit();
        }

        @Override
        public void start() {
            super.start();
            String timeStamp = new SimpleDateFormat("MMddHHmmss").format(new Date());
            saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/wps_" + timeStamp + "/";
            File dir = new File(saveDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            handler = new Handler(this.getLooper());

            TouchDispatcher.getInstance().addListener(this);
        }
    }


    public boolean onTouchEvents(LinkedList<InputEvent> events) {
        if (aimingRect == null || listener == null) {
            return false;
        }
        if (aimingThread != null) {
            aimingThread.handleTouchDown(events);
        }

        if (weaponScopeThread != null) {
            weaponScopeThread.handleTouch(events);
        }
        return false;
    }

    public void start() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;

            if (!collectImages) {
                gestureThread = new GestureThread();
                gestureThread.setPriority(Thread.MIN_PRIORITY);
                gestureThread.start();

                //FPS Optimize
                weaponScopeThread = new WeaponScopeThread();
                weaponScopeThread.setPriority(Thread.MIN_PRIORITY);
                weaponScopeThread.start();

                aimingThread = new AimingThread("pubgExtensionAimingStatusTrackingThread", Thread.MIN_PRIORITY);
                aimingThread.start();

                slotThread = new SlotDetectThread();
                slotThread.setPriority(Thread.MIN_PRIORITY);
                slotThread.start();

                weaponSlotThread = new WeaponSlotThread();
                weaponSlotThread.setPriority(Thread.MIN_PRIORITY);
                weaponSlotThread.start();

                boolean recordAccessories = new PubgSettings().isAccessoryRecognitionEnabled();
                if (recordAccessories) {
                    accessoryThread = new AccessoryThread();
                    accessoryThread.setPriority(Thread.MIN_PRIORITY);
                    accessoryThread.start();
                }

            } else {
                imageCollectThread = new ImageCollectThread("pubgExtensionWeaponImageCollectionThread", Thread.MIN_PRIORITY);
                imageCollectThread.start();
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (running == false) {
                return;
            }
            running = false;
            slot1State = new SlotState();
            slot2State = new SlotState();

            if (!collectImages) {
                gestureThread.interrupt();
                weaponScopeThread.interrupt();
                aimingThread.quit();

                slotThread.interrupt();
                weaponSlotThread.interrupt();
                if (accessoryThread != null) {
                    accessoryThread.interrupt();
                }

                this.slotThread = null;
                this.weaponScopeThread = null;
                this.gestureThread = null;
                this.aimingThread = null;
                this.weaponSlotThread = null;
                this.accessoryThread = null;
            } else {
                imageCollectThread.quit();
                imageCollectThread = null;
            }
        }
    }

    public void loadConfig(final Map<String, Object> configMap) {
        AbstractList<Map<String, Object>> layoutConfigs = (AbstractList<Map<String, Object>>) configMap.get("components");
        if (layoutConfigs == null) {
            return;
        }
        for (Map<String, Object> map : layoutConfigs) {
            try {
                int type = ((Number) map.get("type")).intValue();
                ComponentParser parser = new ComponentParser();
                parser.parse(map);
                Rect rect = parser.rect;
                //根据type赋值
                if (type == 0) {
                    scopeRect = rect;
                } else if (type == 1) {
                    this.aimingRect = rect;
                } else if (type == 3) {
                    proneRect = rect;
                } else if (type == 2) {
                    crouchRect = rect;
                } else if (type == 4) {
                    slotRect1 = rect;
                } else if (type == 5) {
                    slotRect2 = rect;
                    //Accessory
                } else if (type == 8) {
                    this.muzzle1Rect = rect;
                } else if (type == 11) {
                    this.muzzle2Rect = rect;
                } else if (type == 9) {
                    this.grip1Rect = rect;
                } else if (type == 12) {
                    this.grip2Rect = rect;
                } else if (type == 10) {
                    this.stock1Rect = rect;
                } else if (type == 13) {
                    this.stock2Rect = rect;
                } else if (type == 14) {
                    this.toggleRect = rect;
                } else if (type == 6) {
                    this.toggleOffRect = rect;
                } else if (type == 7) {
                    this.toggleOnRect = rect;
                } else if (type == 19) {
                    this.betaRectA = rect;
                } else if (type == 20) {
                    this.betaRectB = rect;
                } else if (type == 17) {
                    this.altRectA = rect;
                } else if (type == 18) {
                    this.altRectB = rect;
                }
            } catch (final Exception e) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //弹出toast
                        new ToastBuilder("智能识别可能运行不正常，因为映射图有误，建议点击重置", ToastView.ToastStyle.DANGER).show();
                        AppLog.error("exception: " + e);
                    }

                });
            }

        }

        Number weaponSize = (Number) configMap.get("weaponSize");
        Number scopeSize = (Number) configMap.get("scopeSize");

        if (configMap.containsKey("performAimingCheckWhenPeek")) {
            this.performAimingCheck = (boolean) configMap.get("performAimingCheckWhenPeek");
        }


        if (weaponSize != null && scopeSize != null) {
            this.weaponSize = weaponSize.intValue();
            this.scopeSize = scopeSize.intValue();

        } else {
            this.weaponSize = this.scopeSize = -1;
        }

    }


    public interface TrackerListener {

        void onScopeChanged(Scope scope);

        void onWeaponTypeChanged(Optic id);

        void onPresenceChanged(boolean absent);

        void onStateChanged(Muzzle muzzle, Grip scopeType, AccessoryType accessoryType);

        void onPostureChanged(PubgTypes.Posture posture);

        void onAimingChanged(boolean aiming);
    }

    public interface SlotListener {
        void onSlotChanged(PubgTypes.SlotId id, SlotState state);
    }

}
