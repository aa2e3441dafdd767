package app.core;

import android.os.Handler;
import android.os.HandlerThread;

import app.event.InputEvent;
import app.event.InputEventType;
import app.event.TouchEvent;
import app.inject.InputInjector;
import app.inject.TouchInjector;
import app.mode.DeviceMode;
import app.mode.ShoucuoController;
import app.overlay.OverlayController;
import touch.EventListListener;
import app.touch.GestureSink;

import com.pelnotro.jyandroid.ForegroundService.MainService;
import com.pelnotro.jyandroid.base.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TouchDispatcher implements EventListListener, GestureSink {
    public static volatile TouchDispatcher instance;
    public TouchInjector touchInjector;
    public MainService service;
    public int[] pointerIds = new int[40];
    public LinkedList<EventListListener> listeners = new LinkedList<>();
    public ShoucuoController shoucuoController;
    public OverlayController overlay;
    public InputInjector inputInjector;
    public final Handler handler;
    public final HandlerThread thread ;
    public TouchDispatcher() {
        service = MainService.getInstance();
        inputInjector = InputInjector.getInstance();
        overlay = OverlayController.getInstance();
        if (AppUtils.getDeviceMode() == DeviceMode.ShoucuoMode)
            shoucuoController = ShoucuoController.getInstance();
        touchInjector = TouchInjector.getInstance();
        thread = new HandlerThread("", -19);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static TouchDispatcher getInstance() {
        if (instance == null) {
            synchronized (TouchDispatcher.class) {
                if (instance == null) {
                    instance = new TouchDispatcher();
                }
            }
        }
        return instance;
    }

    public final boolean hasListener(EventListListener listener) {
        return listeners.contains(listener);
    }

    public void addListener(EventListListener listener) {
        synchronized (listeners) {
            if (!hasListener(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void addListenerFirst(EventListListener listener) {
        synchronized (listeners) {
            if (!hasListener(listener)) {
                listeners.addFirst(listener);
            }
        }
    }

    public void removeListener(EventListListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void reset() {
    }

    public void setActive(boolean active) {
        inputInjector.setActive(active);
        if (shoucuoController != null) {
            shoucuoController.setActive(active);
        }
        overlay.setActive(active);
    }

    @Override
    public boolean handleEvents(LinkedList<InputEvent> events) {
      // Listeners get the events first; the input injector handles them if none consumes them
      return  handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<EventListListener> listenersCopy;
                synchronized (listeners) {
                    listenersCopy = new ArrayList<>(listeners);
                }
                for (EventListListener listener : listenersCopy) {
                    if (listener.handleEvents(events)) {
                        return;
                    }
                }
                inputInjector.handleEvents(events);
            }
        });
      
    }

    public final void dispatchTouchEvents(List<InputEvent> events) {
        for (InputEvent event : events) {
            if (event.getType() != InputEventType.TouchEvent)
                continue;
            TouchEvent touchEvent = (TouchEvent) event;
            TouchEvent.TouchAction action = touchEvent.action;
            int pointerIndex = touchEvent.pointerIndex;
            float x = touchEvent.x;
            float y = touchEvent.y;
            switch (action) {
                case down:
                    pointerIds[pointerIndex] = touchInjector.touchDown(x, y);
                    break;
                case move:
                    touchInjector.touchMove(pointerIds[pointerIndex], x, y);
                    break;
                case up:
                    touchInjector.touchUp(pointerIds[pointerIndex], x, y);
                    pointerIds[pointerIndex] = 0;
                    break;
            }
        }
    }
    

    // Each touch is packed as four floats: action ordinal, pointer index, x, y
    @Deprecated
    @Override
    public boolean injectTouchData(float[] data) {
        LinkedList<InputEvent> events = new LinkedList<>();

        for (int i = 0; i < data.length; i += 4) {
            int action = (int) data[i];
            int pointerIndex = (int) data[i + 1];
            float x = data[i + 2];
            float y = data[i + 3];
            TouchEvent.TouchAction touchAction = TouchEvent.TouchAction.values()[action];
            events.add(new TouchEvent(touchAction, pointerIndex, x, y));
        }
        if (!handleEvents(events)) {
            dispatchTouchEvents(events);
        }
        return true;
    }

    public void forwardTouchEvents(LinkedList<InputEvent> events) {
        dispatchTouchEvents(events);
    }
}
