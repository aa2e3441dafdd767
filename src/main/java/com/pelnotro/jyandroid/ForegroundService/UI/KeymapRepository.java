package com.pelnotro.jyandroid.ForegroundService.UI;

import android.content.Context;
import android.graphics.Point;

import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.base.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.target.ControllerHub;
import app.target.MainCamera;

/**
 * The key maps of the games, one JSON file each (files/keymaps/<package>.json, else the shipped
 * assets/keymaps/<package>.json), and the mouse mode: camera mode, or pointer mode with the
 * virtual mouse. Each component has a "type": the screen-recognition rect that it marks (see
 * PubgExtension.loadConfig), -1 for a key.
 */
public class KeymapRepository {
    private static final KeymapRepository instance = new KeymapRepository();
    public volatile VirtualMouseView mouseView;
    private volatile boolean cameraMode = true;

    public static KeymapRepository getInstance() {
        return instance;
    }

    public static String getCustomCursorPath() {
        return new File(App.getAppContext().getFilesDir(), "cursor_custom.png").getPath();
    }

    public boolean isCameraMode() {
        return cameraMode;
    }

    public void enterCameraMode() {
        cameraMode = true;
        if (mouseView != null) mouseView.hide();
    }

    public synchronized void exitCameraMode(Point screenPos) {
        MainCamera camera = ControllerHub.shared().mainCamera();
        if (camera != null) camera.release();
        cameraMode = false;
        if (mouseView == null) mouseView = new VirtualMouseView(App.getAppContext());
        mouseView.show(screenPos);
    }

    public Map<String, Object> load(String packageName) {
        Context context = App.getAppContext();
        File file = file(packageName);
        try (InputStream in = file.exists() ? Files.newInputStream(file.toPath())
                : context.getAssets().open("keymaps/" + packageName + ".json")) {
            return AppUtils.toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Key map of " + packageName + " unreadable", e);
        }
    }

    public void save(String packageName, Map<String, Object> layout) throws IOException {
        File file = file(packageName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject(layout).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static File file(String packageName) {
        return new File(App.getAppContext().getFilesDir(), "keymaps/" + packageName + ".json");
    }
}
