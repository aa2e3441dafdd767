package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class LowPriorityThread extends HandlerThread {
    public static LowPriorityThread instance;
    public LowPriorityThread(String name) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public LowPriorityThread(String name, int priority) {
        super(name, priority);
    }
    public static LowPriorityThread getInstance() {
        if (instance == null) {
            instance = new LowPriorityThread("LowPriorityHandlerThread", Process.THREAD_PRIORITY_BACKGROUND, 0);
            instance.start();
        }
        return instance;
    }

    public Handler getHandler() {
        return  new Handler(getLooper());
    }

    public LowPriorityThread(String name, int priority, int reserved) {
        super(name, priority);
    }
}
