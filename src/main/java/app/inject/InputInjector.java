package app.inject;

import android.graphics.Point;

import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;
import com.pelnotro.jyandroid.ForegroundService.UI.VirtualMouseView;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.binding.Binding;
import app.binding.CursorBinding;
import app.binding.FreeLookBinding;
import app.binding.JoystickBinding;
import app.binding.TapBinding;
import app.core.TouchDispatcher;
import app.event.InputEvent;
import app.event.KeyInputEvent;
import app.event.KeyInputEvent.Source;
import app.event.MouseMoveEvent;
import app.event.WheelEvent;
import app.overlay.OverlayController;
import app.target.ControllerHub;
import app.target.JoystickTarget;
import app.target.KeyMapRepository;
import app.target.LookTarget;
import app.target.MainCamera;
import layout.ComponentParser;

/**
 * Turns keys, wheel and mouse into touches by the bindings of the loaded layout. Presses count
 * only while active; releases always do, so no touch stays down.
 */
public class InputInjector {
    public static final int WHEEL_UP = 65527, WHEEL_DOWN = 65528, MOUSE_LEFT = 65534;
    private static final InputInjector instance = new InputInjector();
    public final Object lock = new Object();
    public Map<Source, Map<Integer, LinkedList<Binding>>> bindings = new EnumMap<>(Source.class);
    private volatile boolean active;
    private int mouseTouch = -1;

    public static InputInjector getInstance() {
        return instance;
    }

    public static InputInjector instance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        synchronized (lock) {
            this.active = active;
            if (!active) releaseAll();
        }
    }

    /**
     * Builds the bindings of a layout {"layout":{"components":[...]}} (or {"components":[...]}).
     * Components: "com.pelnotro.app:joystick" (keys "joystick:northKeyCode", ...EastKeyCode,
     * ...SouthKeyCode, ...WestKeyCode), "com.pelnotro.app:camera", "com.pelnotro.app:freeLook"
     * (areas of radius base:width / 2, "camera:sensitivity"), "com.pelnotro.app:cursor" (switches
     * the virtual mouse), any other: a button held while its hotkeys are down.
     */
    public void load(Map<String, Object> layout) {
        Map<Source, Map<Integer, LinkedList<Binding>>> result = new EnumMap<>(Source.class);
        JoystickTarget joystick = null;
        MainCamera camera = null;
        Object nested = layout == null ? null : layout.get("layout");
        if (nested instanceof Map) layout = (Map<String, Object>) nested;
        List<Map<String, Object>> components = layout == null ? null : (List<Map<String, Object>>) layout.get("components");
        if (components != null) {
            for (Map<String, Object> map : components) {
                ComponentParser parser = new ComponentParser();
                parser.parse(map);
                int radius = parser.rect.width() / 2;
                float sensitivity = ((Number) map.getOrDefault("camera:sensitivity", 1)).floatValue();
                String id = String.valueOf(parser.identifier);
                if (id.equals("com.pelnotro.app:joystick")) {
                    joystick = new JoystickTarget(parser.center, radius);
                    bind(result, map.get("joystick:northKeyCode"), new JoystickBinding(joystick, 0, 1));
                    bind(result, map.get("joystick:eastKeyCode"), new JoystickBinding(joystick, 1, 0));
                    bind(result, map.get("joystick:southKeyCode"), new JoystickBinding(joystick, 0, -1));
                    bind(result, map.get("joystick:westKeyCode"), new JoystickBinding(joystick, -1, 0));
                    continue;
                }
                if (id.equals("com.pelnotro.app:camera")) {
                    camera = new MainCamera(parser.center, radius, sensitivity);
                    continue;
                }
                Binding binding = id.equals("com.pelnotro.app:freeLook")
                        ? new FreeLookBinding(new KeyMapRepository(parser.center, radius, sensitivity))
                        : id.equals("com.pelnotro.app:cursor") ? new CursorBinding(parser.center)
                        : new TapBinding(parser.center);
                for (int key : parser.hotkeys) bind(result, key, binding);
            }
        }
        synchronized (lock) {
            synchronized (this) {
                releaseAll();
                bindings = result;
            }
        }
        ControllerHub.shared().set(joystick, camera);
        OverlayController.getInstance().setCameras(camera);
    }

    private static void bind(Map<Source, Map<Integer, LinkedList<Binding>>> result, Object code, Binding binding) {
        if (!(code instanceof Number)) return;
        int key = ((Number) code).intValue();
        Source source = key >= WHEEL_UP ? Source.MOUSE : Source.KEYBOARD;
        result.computeIfAbsent(source, s -> new HashMap<>())
                .computeIfAbsent(normalize(key), k -> new LinkedList<>()).add(binding);
    }

    // Keyboard usages compare as signed bytes: 224 and -32 are both left Ctrl
    private static int normalize(int code) {
        return code >= -128 && code < 256 ? (byte) code : code;
    }

    public void send(LinkedList<InputEvent> events) {
        handleEvents(events);
    }

    public void handleEvents(LinkedList<InputEvent> events) {
        boolean touches = false;
        synchronized (lock) {
            for (InputEvent event : events) {
                switch (event.getType()) {
                    case KeyEvent:
                        KeyInputEvent key = (KeyInputEvent) event;
                        key(key.source, key.keyCode, key.pressed);
                        break;
                    case WheelEvent:
                        int code = ((WheelEvent) event).delta > 0 ? WHEEL_UP : WHEEL_DOWN;
                        key(Source.MOUSE, code, true);
                        key(Source.MOUSE, code, false);
                        break;
                    case MouseMoveEvent:
                        MouseMoveEvent move = (MouseMoveEvent) event;
                        if (active) move(move.dx, move.dy);
                        break;
                    case TouchEvent:
                        touches = true;
                        break;
                }
            }
        }
        if (touches && active) TouchDispatcher.getInstance().forwardTouchEvents(events);
    }

    private void key(Source source, int code, boolean pressed) {
        if (pressed && !active) return;
        KeymapRepository repository = KeymapRepository.getInstance();
        // In pointer mode the left button clicks where the virtual mouse is
        if (source == Source.MOUSE && code == MOUSE_LEFT && !repository.isCameraMode() && repository.mouseView != null) {
            Point at = repository.mouseView.getPosition();
            if (pressed && mouseTouch < 0) {
                mouseTouch = TouchInjector.getInstance().touchDown(at.x, at.y);
            } else if (!pressed) {
                TouchInjector.getInstance().touchUp(mouseTouch, at.x, at.y);
                mouseTouch = -1;
            }
            return;
        }
        Map<Integer, LinkedList<Binding>> keys = bindings.get(source);
        LinkedList<Binding> list = keys == null ? null : keys.get(normalize(code));
        if (list != null) for (Binding binding : list) binding.set(pressed);
    }

    private void move(int dx, int dy) {
        KeymapRepository repository = KeymapRepository.getInstance();
        VirtualMouseView mouse = repository.mouseView;
        if (repository.isCameraMode()) {
            OverlayController overlay = OverlayController.getInstance();
            LookTarget target;
            synchronized (overlay.lock) {
                target = overlay.getActiveTarget();
            }
            if (target != null) target.moveLook(dx, dy);
        } else if (mouse != null) {
            mouse.moveBy(dx, dy);
            Point at = mouse.getPosition();
            TouchInjector.getInstance().touchMove(mouseTouch, at.x, at.y);
        }
    }

    private void releaseAll() {
        for (Map<Integer, LinkedList<Binding>> keys : bindings.values()) {
            for (LinkedList<Binding> list : keys.values()) {
                for (Binding binding : list) binding.set(false);
            }
        }
        if (mouseTouch >= 0) {
            Point at = KeymapRepository.getInstance().mouseView.getPosition();
            TouchInjector.getInstance().touchUp(mouseTouch, at.x, at.y);
            mouseTouch = -1;
        }
        ControllerHub.shared().release();
    }
}
