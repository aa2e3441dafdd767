package com.pelnotro.jyandroid.Extensions.pubg;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belnevio.factory.ProFactoryBridge;
import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.base.util.AppUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named recoil configuration of one game, kept as JSON in that game's preferences. data holds
 * "recoil_data": one record per weapon (PubgTypes.Optic order) with "coefficients" (numbers in
 * COEFFICIENTS order) and "v": one entry per scope (PubgTypes.Scope order) whose "recoilValue" is
 * the curve as [time ms, camera speed in px/s] pairs.
 */
public class SensitivityConfig {
    public static final String[] COEFFICIENTS = {"flashHidderMuzzle", "suppressorMuzzle", "verticalGrip",
            "halfGrip", "lightGrip", "thumbGrip", "laserGrip"};
    private static final String TAG = "SensitivityConfig";

    public Map<String, Object> data;
    public String name;
    public PubgPlugin plugin;
    private boolean loaded;

    /** Reads the named configuration of the plug-in's game (the defaults when none is stored) and migrates it. */
    public static SensitivityConfig load(PubgPlugin plugin, String name) {
        SensitivityConfig config = new SensitivityConfig();
        config.plugin = plugin;
        config.name = name;
        String json = prefs(plugin.packageName).getString(name, null);
        try {
            config.data = json == null ? defaults() : AppUtils.toMap(new JSONObject(json));
            config.loaded = true;
        } catch (Exception e) {
            Log.w(TAG, "Stored configuration unreadable; defaults used", e);
            config.data = defaults();
        }
        try {
            ProFactoryBridge.prepareConfiguration(config);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Configuration not migrated", e);
        }
        return config;
    }

    /** Stores data as the named configuration of a game. */
    public static void write(String packageName, String name, Map<String, Object> data) throws IOException {
        if (!prefs(packageName).edit().putString(name, new JSONObject(data).toString()).commit())
            throw new IOException("Configuration not saved");
    }

    private static SharedPreferences prefs(String packageName) {
        return App.getContext().getSharedPreferences("sensitivity_" + packageName, Context.MODE_PRIVATE);
    }

    /** A new mutable copy of the default configuration: a flat curve of 100 for every weapon and scope. */
    public static Map<String, Object> defaults() {
        List<Object> records = new ArrayList<>();
        for (PubgTypes.Optic ignored : PubgTypes.Optic.values()) {
            List<Object> coefficients = new ArrayList<>(), scopes = new ArrayList<>();
            for (String key : COEFFICIENTS) coefficients.add(1.0);
            for (PubgTypes.Scope scope : PubgTypes.Scope.values()) {
                List<Object> curve = new ArrayList<>();
                curve.add(new ArrayList<Object>(Arrays.asList(0, 100)));
                Map<String, Object> entry = new HashMap<>();
                entry.put("recoilValue", curve);
                scopes.add(entry);
            }
            Map<String, Object> record = new HashMap<>();
            record.put("coefficients", coefficients);
            record.put("v", scopes);
            records.add(record);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("recoil_data", records);
        data.put("recoil_value_coefficient", 100);
        return data;
    }

    public void save() throws IOException {
        write(plugin.packageName, name, data);
    }

    public boolean isLoaded() {
        return loaded;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> record(int weapon) {
        return (Map<String, Object>) ((List<?>) data.get("recoil_data")).get(weapon);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> scope(int weapon, int scope) {
        return (Map<String, Object>) ((List<?>) record(weapon).get("v")).get(scope);
    }

    /** The weapon's attachment coefficients by name (empty when the record has none). */
    public Map<String, Number> coefficients(int weapon) {
        Map<String, Number> result = new HashMap<>();
        try {
            List<?> values = (List<?>) record(weapon).get("coefficients");
            for (int i = 0; i < COEFFICIENTS.length && i < values.size(); i++)
                result.put(COEFFICIENTS[i], (Number) values.get(i));
        } catch (RuntimeException ignored) {
        }
        return result;
    }

    /** The stored curve of a weapon and scope; a missing or malformed one gives [[0, 0]]. */
    public SensitivityNode node(int weapon, int scope) {
        SensitivityNode node = new SensitivityNode();
        node.weaponIndex = (short) weapon;
        node.scopeIndex = (short) scope;
        ArrayList<ArrayList<Double>> points = new ArrayList<>();
        try {
            for (Object pair : (List<?>) scope(weapon, scope).get("recoilValue"))
                points.add(point(((Number) ((List<?>) pair).get(0)).doubleValue(), ((Number) ((List<?>) pair).get(1)).doubleValue()));
        } catch (RuntimeException e) {
            points.clear();
        }
        if (points.isEmpty()) points.add(point(0, 0));
        node.points = points;
        node.originalPoints = copy(points);
        return node;
    }

    private static ArrayList<Double> point(double time, double value) {
        return new ArrayList<>(Arrays.asList(time, value));
    }

    public static ArrayList<ArrayList<Double>> copy(List<? extends List<Double>> points) {
        ArrayList<ArrayList<Double>> result = new ArrayList<>();
        for (List<Double> p : points) result.add(new ArrayList<>(p));
        return result;
    }

    /** The points as a linked curve, in list order. */
    public static CurveNode chain(List<? extends List<Double>> points) {
        CurveNode head = null, tail = null;
        for (List<Double> p : points) {
            CurveNode node = new CurveNode(p.get(0).intValue(), p.get(1));
            if (head == null) head = node;
            else tail.next = node;
            tail = node;
        }
        return head;
    }

    /** One step of a playback curve: from time ms on, the camera moves at value px/s. */
    public static class CurveNode {
        public final int time;
        public final double value;
        public CurveNode next;

        public CurveNode(int time, double value) {
            this.time = time;
            this.value = value;
        }
    }

    /** The curve of one selection, with the points an editor changes. */
    public class SensitivityNode {
        public final SensitivityConfig config = SensitivityConfig.this;
        public short postureIndex, scopeIndex, muzzleIndex, gripIndex, accessoryIndex, weaponIndex;
        public EditCallbacks editActions;
        public ArrayList<ArrayList<Double>> points, originalPoints;
        public CurveNode activeNode;
        public boolean dirty;

        /** The flat value: the first point's. */
        public CurveNode getGeneralNode() {
            return new CurveNode(0, points.get(0).get(1));
        }

        public ArrayList<ArrayList<Double>> editablePoints() {
            return copy(points);
        }

        public void revert() {
            points = copy(originalPoints);
            dirty = false;
        }

        /** Stores edited points as this weapon and scope's curve and saves the configuration. */
        public void save(ArrayList<ArrayList<Double>> edited) throws IOException {
            scope(weaponIndex, scopeIndex).put("recoilValue", copy(edited));
            points = copy(edited);
            originalPoints = copy(edited);
            dirty = false;
            SensitivityConfig.this.save();
        }
    }

    /** What an editor may ask of a node that keeps its values elsewhere. */
    public abstract class EditCallbacks {
        public abstract boolean hasOverride();

        public abstract void resetOverride();

        public abstract void persistOverrides() throws IOException;

        public abstract Map<String, Number> extraCoefficients();

        public abstract void saveCurve(ArrayList<ArrayList<Double>> raw);

        public abstract void refresh();
    }
}
