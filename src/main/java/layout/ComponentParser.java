/*
 * Fills its fields from one component's key-value map: the identifier, the centre point, a rect of
 * the given size centred on that point, and key codes appended to hotkeys. parse throws when x or
 * y is missing or not a number. Width and height default to 0, which gives an empty rect at the
 * centre. hotkeys is never cleared, so parsing again appends to it.
 */
package layout;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads one layout component: "base:componentIdentifier", its centre "base:x", "base:y" and size
 * "base:width", "base:height" in screen pixels, and the key codes of "singleHotkeyProperty:first",
 * "singleHotkeyProperty:second" and the list "hotkeyProperty:hotkeys".
 */
public class ComponentParser {
    public String identifier;
    public Point center;
    public Rect rect;
    public final List<Integer> hotkeys = new ArrayList<>();

    public void parse(Map<String, Object> map) {
        identifier = (String) map.get("base:componentIdentifier");
        int x = ((Number) map.get("base:x")).intValue();
        int y = ((Number) map.get("base:y")).intValue();
        int width = ((Number) map.getOrDefault("base:width", 0)).intValue();
        int height = ((Number) map.getOrDefault("base:height", 0)).intValue();
        center = new Point(x, y);
        // Right and bottom add the full size to the left and top edges, so odd sizes stay exact: x
        // 100 with width 51 gives left 75 and right 126.
        rect = new Rect(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);
        addKey(map.get("singleHotkeyProperty:first"));
        addKey(map.get("singleHotkeyProperty:second"));
        Object keys = map.get("hotkeyProperty:hotkeys");
        if (keys instanceof List) for (Object key : (List<?>) keys) addKey(key);
    }

    private void addKey(Object key) {
        // Anything that is not a number, including null, is skipped.
        if (key instanceof Number) hotkeys.add(((Number) key).intValue());
    }
}
