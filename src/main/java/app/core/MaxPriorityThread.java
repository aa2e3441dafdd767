package app.core;

import android.os.Handler;
import android.os.HandlerThread;

public class MaxPriorityThread extends HandlerThread {
    public static MaxPriorityThread instance;
    public MaxPriorityThread(String name) {
        super(name);
    }

    public MaxPriorityThread(String name, int priority) {
        super(name, priority);
    }

    public static MaxPriorityThread getInstance() {
        if (instance == null) {
            instance = new MaxPriorityThread("MaxPriorityHandlerThread", 0, 0);
            instance.start();
        }
        return instance;
    }


    public Handler getHandler() {
        return  new Handler(getLooper());
    }

    public MaxPriorityThread(String name, int priority, int reserved) {
        super(name, priority);
    }
}
