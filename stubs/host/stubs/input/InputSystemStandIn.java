/*
 * Stand-in for the phone's input system, which receives the touches that the elevated helper
 * injects. As the helper does, it binds to MainService (which must be running) for the app's
 * binder (AppBinderServer) and asks it for the touch injector's descriptor through shareDescriptor,
 * then reads the 16-byte big-endian records from it (int action 0 DOWN, 1 MOVE, 2 UP; int pointer
 * id; float x, float y in screen pixels) and records them in order. It shares no screen (null descriptor).
 */
package stubs.input;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.pelnotro.jyandroid.AppBinderServer;
import com.pelnotro.jyandroid.ForegroundService.MainService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.inject.TouchInjector;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class InputSystemStandIn {
  private static final String[] ACTIONS = {"DOWN", "MOVE", "UP"};
  private static InputSystemStandIn running;
  private final List<String> touches = new ArrayList<>();

  private InputSystemStandIn(ParcelFileDescriptor descriptor) {
    Thread reader = new Thread(() -> read(descriptor), "input-system-stand-in");
    reader.setDaemon(true);
    reader.start();
  }

  /** Starts once per class loader; later calls return the running one. */
  public static synchronized InputSystemStandIn start() throws RemoteException {
    if (running == null) {
      // As the helper does, bind to MainService; Robolectric hands the bind the running service's onBind
      Application context = RuntimeEnvironment.getApplication();
      Intent intent = new Intent(context, MainService.class);
      Shadows.shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
          intent.getComponent(), MainService.getInstance().onBind(intent));
      IBinder[] bound = new IBinder[1];
      context.bindService(intent, new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          bound[0] = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
      }, Context.BIND_AUTO_CREATE);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      AppBinderServer app = AppBinderServer.AppBinderServerStub.asInterface(bound[0]);
      running = new InputSystemStandIn(app.shareDescriptor(null));
    }
    return running;
  }

  // Robolectric's pipe reads as a file that ends where the app stopped writing: wait for more there
  private void read(ParcelFileDescriptor descriptor) {
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
      byte[] record = new byte[16];
      for (int at = 0; ; ) {
        int n = in.read(record, at, record.length - at);
        if (n < 0) Thread.sleep(5);
        else if ((at += n) == record.length) {
          ByteBuffer touch = ByteBuffer.wrap(record);
          add(ACTIONS[touch.getInt()] + " " + touch.getInt() + " "
              + Math.round(touch.getFloat()) + "," + Math.round(touch.getFloat()));
          at = 0;
        }
      }
    } catch (IOException | InterruptedException e) {
      // The app closed its end
    }
  }

  private void add(String touch) {
    synchronized (touches) {
      touches.add(touch);
      touches.notifyAll();
    }
  }

  /** Waits up to 20 s until count touches are recorded, and returns them, as "DOWN 0 2200,880". */
  public List<String> await(int count) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    synchronized (touches) {
      for (long left; touches.size() < count && (left = end - System.currentTimeMillis()) > 0; ) {
        touches.wait(left);
      }
      return new ArrayList<>(touches);
    }
  }

  /** Waits for every touch written so far (a touch at -1,-1 marks the end), then forgets them. */
  public void clear() throws InterruptedException {
    TouchInjector injector = TouchInjector.getInstance();
    int id = injector.touchDown(-1, -1);
    injector.touchUp(id, -1, -1);
    long end = System.currentTimeMillis() + 20000;
    synchronized (touches) {
      String mark = "UP " + id + " -1,-1";
      for (long left; !touches.contains(mark) && (left = end - System.currentTimeMillis()) > 0; ) {
        touches.wait(left);
      }
      touches.clear();
    }
  }
}
