/*
 * Loads a bundled table of factory sensitivity profiles, tripled, and substitutes them for the
 * engine's own sensitivity node whenever the engine's current weapon, scope and posture can be
 * matched. selected() builds one ProfileNode per EngineState and caches it in a weak map until the
 * context, the store revision, the gear factor or the percentage changes. Edits flow through
 * ProfileNode.saveEffective into Store, which persists overrides in SharedPreferences and bumps
 * its revision so that cached nodes rebuild. attach() adds a reset row and a polling status line
 * to an editor view. resetFactory() rewrites the native configuration on a worker thread and then
 * reloads the editor on the main thread.
 */
package com.belnevio.factory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotro.jyandroid.App;
import com.pelnotro.jyandroid.Extensions.pubg.EngineState;
import com.pelnotro.jyandroid.Extensions.pubg.PubgPlugin;
import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;
import com.pelnotro.jyandroid.Extensions.pubg.SensitivityConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** GASP2-only GASP Pro factory sensitivity adapter. */
public final class ProFactoryBridge {
	private ProFactoryBridge(){}

	private static final String TAG = "GaspProFactory";
	public static final String ASSET = "gasp2_pro_factory_v244.json";
	private static final String PREFS = "gasp2_pro_factory_v244_v1";

	/**
	 * store is created at most once. failed latches after a construction error, so the assets are
	 * not parsed again on every lookup. getStore's class lock guards both fields.
	 */
	private static Store store; private static boolean failed;
	/**
	 * Entries vanish once an EngineState becomes unreachable. The map is only touched inside the
	 * synchronized selected().
	 */
	private static final java.util.WeakHashMap<EngineState, ProfileNode> nodes =
		new java.util.WeakHashMap<EngineState, ProfileNode>();
	/**
	 * Allows one reset at a time. Every exit path of resetFactory sets it back to false.
	 */
	private static final AtomicBoolean resetInFlight = new AtomicBoolean();
	/**
	 * Holds the most recently attached editor weakly, so a closed editor can be collected. After a
	 * reset it is reloaded in preference to the view that was clicked.
	 */
	private static java.lang.ref.WeakReference<View> activeEditor =
		new java.lang.ref.WeakReference<View>(null);

	/**
	 * A configuration whose data already holds CONFIG_REVISION under CONFIG_MARKER counts as
	 * migrated and is left alone.
	 */
	private static final String CONFIG_MARKER = "gasp_factory_sensitivity_revision";
	private static final String CONFIG_REVISION = "gasp_test11_factory_x3_v1";
	private static final String PERCENT_KEY = "recoil_value_coefficient";

	/**
	 * Migrates a configuration once. If saving fails, the old data map is put back and the failure
	 * is rethrown, so the in-memory configuration never keeps an unsaved migration.
	 */
	public static void prepareConfiguration(SensitivityConfig config) {
		if (config == null || config.data == null || CONFIG_REVISION.equals(config.data.get(CONFIG_MARKER))) return;
		Map<String, Object> previous = config.data;
		// The new map is swapped in before save() and restored in the catch. That order is what
		// lets a failed save undo the change.
		config.data = factoryConfiguration(previous);
		try { config.save(); }
		catch (Exception e) { config.data = previous; throw new IllegalStateException("Factory sensitivity migration could not be saved", e); }
	}

	/** Builds a configuration from the defaults with every recoil value tripled, keeping the current coefficients. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> factoryConfiguration(Map<String, Object> legacy) {
		// The copy keeps every unrelated key of the current data and leaves the caller's map
		// untouched.
		Map<String, Object> result = new HashMap<String, Object>(legacy);
		// These default records are edited in place. Each record must hold a list under "v" whose
		// scopes hold "recoilValue" pairs, or the casts throw.
		List<Map<String, Object>> defaults =
			(List<Map<String, Object>>) SensitivityConfig.defaults().get("recoil_data");
		// Missing or non-list recoil_data means no current coefficients are carried over.
		List<?> current = legacy.get("recoil_data") instanceof List
			? (List<?>) legacy.get("recoil_data")
			: Collections.emptyList();
		for (int i = 0; i < defaults.size(); i++) {
			Map<String, Object> record = defaults.get(i);
			// Records are matched by index. If the current list is shorter, the remaining defaults
			// keep their own coefficients, and only list-valued coefficients are copied.
			if (i < current.size() && current.get(i) instanceof Map) {
				Object coefficients = ((Map<String, Object>) current.get(i)).get("coefficients");
				if (coefficients instanceof List)
					record.put("coefficients", coefficients);
			}
			for (Map<String, Object> scope :
				(List<Map<String, Object>>) record.get("v"))
				for (List<?> point :
					(List<List<?>>) scope.get("recoilValue")) {
					// Only element 1 of each pair is tripled; element 0 is left as is. Going
					// through the decimal string avoids binary error: 0.1 becomes exactly 0.3
					// rather than 0.30000000000000004.
					Number value = (Number) point.get(1);
					((List<Number>) point).set(1,
						new BigDecimal(value.toString())
						.multiply(BigDecimal.valueOf(3L)).doubleValue());
				}
		}
		result.put("recoil_data", defaults);
		result.put(PERCENT_KEY, 100); // Neutral 100%.
		// The marker is written last, so the next prepareConfiguration call returns at once.
		result.put(CONFIG_MARKER, CONFIG_REVISION);
		return result;
	}

	/**
	 * Returns the stored coefficient only when it is a finite Number within 40 to 200 inclusive,
	 * and 100 otherwise. For example, 250 or the string "150" both yield 100.0.
	 */
	private static double percentage(SensitivityConfig config) {
		Object value = config.data == null ? null : config.data.get(PERCENT_KEY);
		if (!(value instanceof Number)) return 100.0;
		double percent = ((Number) value).doubleValue();
		return FactoryCore.finite(percent) && percent >= 40.0 && percent <= 200.0
			? percent : 100.0;
	}

	/**
	 * A null context returns null without latching a failure, so a later call can still succeed.
	 * The application context is used so the store holds no activity.
	 */
	private static synchronized Store getStore(Context context) {
		if (store != null) return store;
		if (failed || context == null) return null;
		try { store = new Store(context.getApplicationContext()); return store; }
		catch (Exception e) {
			failed = true;
			Log.e(TAG, "Factory data unavailable; legacy configuration retained", e);
			return null;
		}
	}

	/**
	 * Any exception while obtaining App's context is treated as "no store".
	 */
	private static Store getStore() {
		try { return getStore(App.getContext()); }
		catch (Exception e) { return null; }
	}

	/**
	 * Forces the asset parse early. The returned store is discarded.
	 */
	public static void initialize(Context context) { getStore(context); }

	public static SensitivityConfig.SensitivityNode node(EngineState engine,
		SensitivityConfig.SensitivityNode fallback) {
		// Returns the fallback unless a factory profile matches the engine's current context;
		// playback and general follow the same rule.
		ProfileNode node = selected(engine); return node != null ? node : fallback;
	}

	public static SensitivityConfig.CurveNode playback(EngineState engine,
		SensitivityConfig.CurveNode fallback) {
		// Returns the head of the motor curve's linked list, as built by linked().
		ProfileNode node = selected(engine); return node != null ? node.motor() : fallback;
	}

	public static double general(EngineState engine, double original) {
		ProfileNode node = selected(engine); return node != null ? node.profile.general : original;
	}

	public static boolean isManaged(SensitivityConfig.SensitivityNode node) {
		return node instanceof ProfileNode;
	}

	/**
	 * Nodes that are not managed pass the requested value straight through. On success the
	 * returned value is the general from withGeneral. On failure the node reloads from the store,
	 * discarding any partial change, and the previous general is returned.
	 */
	public static float setGeneral(SensitivityConfig.SensitivityNode node, float requested) {
		if (!(node instanceof ProfileNode)) return requested;
		ProfileNode pro = (ProfileNode) node; double old = pro.profile.general;
		try {
			FactoryCore.Profile next = pro.profile.withGeneral(requested);
			pro.saveEffective(next); pro.notifyChanged();
			return (float) next.general;
		} catch (Exception e) {
			pro.load(); toast("De\u011fer kaydedilemedi. Genel de\u011fer 1\u20131200 aral\u0131\u011f\u0131nda olmal\u0131; y\u00fczde 100 kar\u015f\u0131l\u0131\u011f\u0131nda genel en fazla 600, noktalar en fazla 2400 olabilir.");
			Log.w(TAG, "General change rejected", e);
			return (float) old;
		}
	}

	public static boolean adjust(EngineState engine, int delta) {
		// Returns false only when no managed node exists. A change that setGeneral rejects still
		// returns true.
		ProfileNode node = selected(engine); if (node == null) return false;
		setGeneral(node, (float) (node.profile.general + delta));
		return true;
	}

	/* ---------------------------------------------------------------- exact factory context */

	private static synchronized ProfileNode selected(EngineState engine) {
		// Null means "use the engine's own node". That covers a missing or disabled store and a
		// missing engine.
		Store s = getStore(); if (s == null || !s.enabled || engine == null) return null;
		try {
			if (engine.config == null || engine.config.plugin == null || engine.weapon == null || engine.posture == null) return null;
			PubgPlugin plugin = engine.config.plugin; if (plugin.currentScope == null) return null;
			int scope = FactoryCore.scope(plugin.currentScope.name());
			String posture = FactoryCore.posture(engine.posture.name());
			// A negative scope index or a null posture from FactoryCore means this context has no
			// factory mapping.
			if (scope < 0 || posture == null) return null;
			String weapon = FactoryCore.weapon(engine.weapon.name());
			String key = FactoryCore.key(weapon, scope, plugin.scopeOpen, posture);
			// lookup may fall back to the closed scope-1 profile or to a flat legacy profile, so
			// base can differ from the exact key.
			FactoryCore.Profile base = s.lookup(key, weapon, scope, plugin.scopeOpen, posture);
			if (base == null) return null;
			// Missing attachments become "None", which keeps the context key stable.
			String muzzle = engine.muzzle == null ? "None" : engine.muzzle.name();
			String grip = engine.grip == null ? "None" : engine.grip.name();
			String accessory = engine.accessory == null ? "None" : engine.accessory.name();
			double factor = FactoryCore.gearFactor(engine.weaponData == null ? null : engine.weaponData.coefficients, muzzle, grip, accessory);
			double percent = percentage(engine.config);
			// The context key is the factory key plus the three attachments plus the config name;
			// an unnamed config ends in "|cfg:". Overrides are stored under this key, so each
			// attachment combination in each config keeps its own override.
			String context = key + '|' + muzzle + '|' + grip + '|' + accessory + "|cfg:" +
				(engine.config.name == null ? "" : engine.config.name);
			// The cached node is reused only when context, store revision, factor and percent all
			// match. Comparing the long bits treats NaN as equal to NaN and 0.0 as different from
			// -0.0. Any store write bumps the revision, so every cached node rebuilds on its next
			// lookup.
			ProfileNode old = nodes.get(engine);
			if (old != null && old.contextKey.equals(context) && old.revision == s.revision &&
				Double.doubleToLongBits(old.factor) == Double.doubleToLongBits(factor) &&
				Double.doubleToLongBits(old.percent) == Double.doubleToLongBits(percent))
				return old;
			ProfileNode created = new ProfileNode(s, engine, key, context, base, factor, percent);
			nodes.put(engine, created); return created;
		} catch (Exception e) {
			Log.w(TAG, "Factory context unavailable; legacy context retained", e);
			return null;
		}
	}

	/**
	 * Builds a singly linked CurveNode chain in list order. Times are truncated by intValue, and
	 * an empty list gives null.
	 */
	private static SensitivityConfig.CurveNode linked(ArrayList<ArrayList<Double>> points) {
		SensitivityConfig.CurveNode out = null, tail = null;
		for (ArrayList<Double> p : points) {
			SensitivityConfig.CurveNode next =
				new SensitivityConfig.CurveNode(p.get(0).intValue(), p.get(1).doubleValue());
			if (out == null) { out = next; tail = next; }
			else { tail.next = next; tail = next; }
		}
		return out;
	}

	private static FactoryCore.Profile curve(FactoryCore.Profile old,
		ArrayList<ArrayList<Double>> raw) {
		// Accepts 1 to 10 points. Sensitivity values are passed on to withCurve, which does any
		// further checks.
		if (raw == null || raw.isEmpty() || raw.size() > 10)
			throw new IllegalArgumentException("A curve needs 1 to 10 points");
		// An unchanged flat profile comes back as a single [0, general] point. It is returned as
		// is, so saving it does not turn the profile into a dynamic one.
		if (!old.dynamic && raw.size() == 1 && raw.get(0).size() == 2 &&
			raw.get(0).get(0) == 0.0 && raw.get(0).get(1) == old.general) return old;
		List<FactoryCore.Point> points = new ArrayList<FactoryCore.Point>();
		for (ArrayList<Double> p : raw) {
			// Times must be finite whole numbers; 12.5, for example, is rejected.
			if (p == null || p.size() != 2 || !FactoryCore.finite(p.get(0)) ||
				p.get(0) != Math.rint(p.get(0)))
				throw new IllegalArgumentException("Invalid time");
			points.add(new FactoryCore.Point(p.get(0).intValue(), p.get(1)));
		}
		return old.withCurve(points);
	}

	/**
	 * A SensitivityNode backed by a factory profile. factory, factor and percent are fixed at
	 * creation. profile is the one currently displayed, and revision records the store revision at
	 * the last replace.
	 */
	public static final class ProfileNode extends SensitivityConfig.SensitivityNode {
		final Store ownerStore; final EngineState engine;
		final String factoryKey, contextKey; final FactoryCore.Profile factory;
		final double factor, percent;
		FactoryCore.Profile profile; long revision;
		SensitivityConfig.CurveNode generalNode, motorNode;

		ProfileNode(Store ownerStore, EngineState engine, String factoryKey,
			String contextKey, FactoryCore.Profile factory, double factor,
			double percent) {
			// SensitivityNode is an inner class, so the qualified super call binds this node to
			// the engine's configuration as its enclosing instance.
			engine.config.super();
			this.ownerStore = ownerStore; this.engine = engine;
			this.factoryKey = factoryKey; this.contextKey = contextKey;
			this.factory = factory; this.factor = factor; this.percent = percent;
			// All six engine selections must be non-null here. A null one throws, and selected()
			// then falls back.
			postureIndex = (short) engine.posture.ordinal(); scopeIndex = (short) engine.scope.ordinal();
			muzzleIndex = (short) engine.muzzle.ordinal(); gripIndex = (short) engine.grip.ordinal();
			accessoryIndex = (short) engine.accessory.ordinal(); weaponIndex = (short) engine.weapon.ordinal();
			// load() runs last because replace() fills profile, the curve nodes and the point
			// lists that the node exposes.
			editActions = new EditActions(engine.config, this); load();
		}

		synchronized void load() {
			// A saved override is already neutral and includes the gear factor. Only the factory
			// profile needs scaling by factor. Both are then shown at the current percent.
			FactoryCore.Profile custom = ownerStore.overrides.get(contextKey);
			FactoryCore.Profile base = custom != null ? custom
				: factory.scale(factor, contextKey);
			replace(base.scaleRatio(percent, 100.0, contextKey));
		}

		/** Stores the profile at neutral 100% and shows it at the current percentage. */
		synchronized void saveEffective(FactoryCore.Profile effective) throws IOException {
			// The neutral form uses scaleRatio with arguments mirrored from load(). The 600 and
			// 2400 limits apply to this neutral form, not to the displayed values.
			FactoryCore.Profile neutral =
				effective.scaleRatio(100.0, percent, contextKey);
			if (neutral.general > 600.0)
				throw new IllegalArgumentException("Neutral general exceeds 600");
			for (FactoryCore.Point point : neutral.points)
				if (point.decimal.compareTo(BigDecimal.valueOf(2400L)) > 0)
					throw new IllegalArgumentException("Neutral point exceeds 2400");
			// The store is written first, and the display changes only after a successful commit.
			// A failed write leaves the shown profile intact.
			ownerStore.apply(contextKey, neutral); replace(effective);
		}

		/**
		 * Each call creates fresh curve nodes and two separate point lists, and resets the editor
		 * to the general node with no pending edits.
		 */
		synchronized void replace(FactoryCore.Profile next) {
			profile = next; revision = ownerStore.revision;
			generalNode = new SensitivityConfig.CurveNode(0, next.general);
			motorNode = linked(next.motorPoints());
			points = next.editablePoints(); originalPoints = next.editablePoints();
			activeNode = generalNode; dirty = false;
		}

		synchronized SensitivityConfig.CurveNode motor() { return motorNode; }

		@Override public synchronized SensitivityConfig.CurveNode getGeneralNode() {
			return generalNode;
		}

		@Override public synchronized ArrayList<ArrayList<Double>> editablePoints() {
			return profile.editablePoints();
		}

		/**
		 * Re-applies the current profile, which drops unsaved point edits.
		 */
		@Override public synchronized void revert() { if (profile != null) replace(profile); }

		/**
		 * Refresh failures are only logged, so a save that was already persisted is never reported
		 * as failed.
		 */
		void notifyChanged() { try { engine.config.plugin.refresh(); } catch (Exception e) { Log.w(TAG, "UI update deferred", e); } }
	}

	/**
	 * Routes the editor's callbacks to the store entry under this node's context key.
	 */
	private static final class EditActions extends SensitivityConfig.EditCallbacks {
		final ProfileNode node;
		EditActions(SensitivityConfig config, ProfileNode node) {
			config.super(); this.node = node;
		}
		@Override public boolean hasOverride() {
			return node.ownerStore.overrides.containsKey(node.contextKey);
		}
		@Override public void resetOverride() {
			// Removing the key is persisted first. The node reloads only after that write
			// succeeds.
			try { node.ownerStore.apply(node.contextKey, null); node.load(); node.notifyChanged(); }
			catch (IOException e) { toast("S\u0131f\u0131rlama kaydedilemedi; \u00f6nceki ayar korundu."); }
		}
		@Override public void persistOverrides() throws IOException { node.ownerStore.persist(); }
		/**
		 * Always returns null after the toast, so extra coefficients cannot be edited for managed
		 * nodes.
		 */
		@Override public Map<String, Number> extraCoefficients() {
			toast("Ek par\u00e7a katsay\u0131lar\u0131 bu panelden d\u00fczenlenmiyor. Pro duru\u015f de\u011ferleri ba\u011f\u0131ms\u0131zd\u0131r."); return null;
		}
		@Override public void saveCurve(ArrayList<ArrayList<Double>> raw) {
			try { node.saveEffective(curve(node.profile, raw)); node.notifyChanged(); }
			catch (Exception e) { toast("Kaydedilmedi. En fazla 10 nokta; ilk zaman 0, s\u00fcreler artan ve en fazla 5000 ms olmal\u0131. Y\u00fczde 100 kar\u015f\u0131l\u0131\u011f\u0131nda noktalar en fazla 2400 olabilir."); }
		}
		@Override public void refresh() { node.load(); node.notifyChanged(); }
	}

	/* ---------------------------------------------------------------- editor integration */

	public static boolean saveEditor(View view) {
		// Returns false when node does not hold a ProfileNode, leaving the save to the caller. It
		// returns true once it has handled the save, even if the curve read from points was rejected
		// and the node reloaded.
		try {
			Object current = view.getClass().getField("node").get(view);
			if (!(current instanceof ProfileNode)) return false;
			ProfileNode node = (ProfileNode) current;
			@SuppressWarnings("unchecked")
			ArrayList<ArrayList<Double>> raw = (ArrayList<ArrayList<Double>>)
				view.getClass().getField("points").get(view);
			try { node.saveEffective(curve(node.profile, raw)); node.notifyChanged(); toast("Dinamik ayar kaydedildi."); }
			catch (Exception e) {
				node.load(); toast("Kaydedilmedi. En fazla 10 nokta; s\u00fcreler artan, ilk zaman 0 ve son zaman en fazla 5000 ms olmal\u0131.");
				Log.w(TAG, "Editor update rejected", e);
			}
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Editor adapter unavailable", e); return false;
		}
	}

	/**
	 * Attaching again replaces the tagged row and status rather than duplicating them. Nothing is
	 * added when the store is unavailable or the first child is not a LinearLayout.
	 */
	public static void attach(final View view) {
		final Store s = getStore(view.getContext());
		if (s == null || !(view instanceof ViewGroup)) return;
		try {
			// activeEditor is updated before the layout checks, so even a view without the
			// expected header becomes the reload target.
			activeEditor = new java.lang.ref.WeakReference<View>(view);
			ViewGroup root = (ViewGroup) view;
			if (root.getChildCount() == 0 || !(root.getChildAt(0) instanceof LinearLayout)) return;
			final LinearLayout header = (LinearLayout) root.getChildAt(0);
			View oldRow = header.findViewWithTag("gasp_pro_factory_toolbar");
			View oldStatus = header.findViewWithTag("gasp_pro_factory_status");
			if (oldRow != null) header.removeView(oldRow);
			if (oldStatus != null) header.removeView(oldStatus);

			LinearLayout row = new LinearLayout(view.getContext());
			row.setTag("gasp_pro_factory_toolbar"); row.setOrientation(LinearLayout.HORIZONTAL);
			TextView reset = button(view.getContext(), "GASP2 ↻ RESET");
			reset.setContentDescription("GASP2 ↻ RESET");
			row.addView(reset, new LinearLayout.LayoutParams(0, dp(view, 44), 1.0f));
			// The row is inserted just after the first header child and the status just after the
			// row. With a one-child header, for example, they land at indices 1 and 2.
			header.addView(row, Math.min(1, header.getChildCount()),
				new LinearLayout.LayoutParams(-1, dp(view, 44)));

			final TextView status = new TextView(view.getContext());
			status.setTag("gasp_pro_factory_status");
			status.setTextColor(0xffffffff); status.setTextSize(11.0f);
			status.setPadding(dp(view, 5), 0, dp(view, 5), 0); status.setMaxLines(2);
			header.addView(status, Math.min(2, header.getChildCount()),
				new LinearLayout.LayoutParams(-1, dp(view, 36)));

			reset.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View clicked) { resetFactory(view, reset, status, s); }
			});
			// Polls the editor every 500 ms while the status line is attached.
			status.post(new Runnable() {
				@Override public void run() {
					// Returning without reposting ends the polling loop once the status view is
					// detached.
					if (!status.isAttachedToWindow()) return;
					try {
						Object current = view.getClass().getField("node").get(view);
						if (current instanceof ProfileNode) {
							ProfileNode active = (ProfileNode) current;
							// If the engine now reports a different ProfileNode, the editor is
							// reloaded and reloadEditor writes the status itself. The text here is
							// set only when no reload is needed or the reload fails.
							SensitivityConfig.SensitivityNode fresh = active.engine.currentNode();
							if (active == fresh || !(fresh instanceof ProfileNode) ||
								!reloadEditor(view))
								status.setText(label(active.factoryKey) + " \u00b7 Genel: " +
									format(active.profile.general) + (active.profile.dynamic
									? " \u00b7 Dinamik" : " \u00b7 Sabit"));
						} else status.setText("Bu e\u015fle\u015fme Pro verisinde yok; mevcut GASP 2 ayar\u0131 kullan\u0131l\u0131yor.");
					} catch (Exception e) { status.setText("GASP Pro fabrika verisi: 512 kay\u0131t"); }
					// Reposting happens after the catch too, so one failing tick does not stop the
					// loop.
					status.postDelayed(this, 500L);
				}
			});
		} catch (Exception e) { Log.w(TAG, "Factory selector could not attach", e); }
	}

	/**
	 * Captures the active configuration on the main thread and runs the reset on a worker thread.
	 * It then posts back to reload the editor, restore the button and clear resetInFlight.
	 */
	private static void resetFactory(final View view, final TextView button,
		final TextView status, final Store store) {
		if (!resetInFlight.compareAndSet(false, true)) { toast("Fabrika s\u0131f\u0131rlamas\u0131 s\u00fcr\u00fcyor."); return; }
		final SensitivityConfig activeConfig;
		try {
			// A ProfileNode supplies its engine's configuration. Otherwise field config of the node value
			// is read, and a null node throws and is reported below.
			Object current = view.getClass().getField("node").get(view);
			activeConfig = current instanceof ProfileNode
				? ((ProfileNode) current).engine.config
				: (SensitivityConfig) current.getClass().getField("config").get(current);
			if (activeConfig == null || activeConfig.plugin == null || activeConfig.name == null ||
				activeConfig.data == null)
				throw new IllegalStateException("Active sensitivity configuration unavailable");
		} catch (Exception e) {
			resetInFlight.set(false);
			Log.w(TAG, "Factory reset could not start", e);
			toast("Fabrika s\u0131f\u0131rlamas\u0131 ba\u015flat\u0131lamad\u0131.");
			return;
		}
		button.setEnabled(false); button.setText("S\u0131f\u0131rlan\u0131yor\u2026");
		status.setText("Fabrika hassasiyetleri y\u00fckleniyor\u2026");
		try {
			// The native write and reload run off the main thread. All view work happens in the
			// posted runnable, whose finally always restores the button and the flag.
			new Thread(new Runnable() { @Override public void run() {
				String failureMessage = null;
				try { resetNativeAndPro(activeConfig, store); }
				catch (Exception e) {
					Log.w(TAG, "Factory reset incomplete", e);
					failureMessage = "Fabrika s\u0131f\u0131rlamas\u0131 tamamlanamad\u0131. Yeniden dene.";
				}
				final String finalFailure = failureMessage;
				new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
					try {
						if (finalFailure != null) { toast(finalFailure); return; }
						View target = activeEditor.get();
						// Prefers the most recently attached editor and falls back to the clicked
						// view. If neither is attached, the success toast is shown without a
						// reload.
						if (target == null || !target.isAttachedToWindow()) target = view;
						if (target.isAttachedToWindow() && !reloadEditor(target))
							toast("Fabrika de\u011ferleri kaydedildi; a\u00e7\u0131k grafik yenilenemedi.");
						else toast("Fabrika hassasiyetleri ve dinamik noktalar geri y\u00fcklendi. Y\u00fczde 100.");
					} finally {
						button.setText("GASP2 ↻ RESET"); button.setEnabled(true);
						resetInFlight.set(false);
					}
				}});
			}}, "GaspFactoryReset").start();
		} catch (RuntimeException e) {
			button.setText("GASP2 ↻ RESET"); button.setEnabled(true); resetInFlight.set(false);
			Log.w(TAG, "Factory reset worker unavailable", e);
			toast("Fabrika s\u0131f\u0131rlamas\u0131 ba\u015flat\u0131lamad\u0131.");
		}
	}

	/**
	 * Holds the plugin's lock for the whole sequence. Before writing, it checks that the engine
	 * held in engine still uses a configuration of this plugin with the name captured when the reset
	 * was clicked.
	 */
	private static void resetNativeAndPro(SensitivityConfig config, Store store) throws Exception {
		PubgPlugin plugin = config.plugin;
		synchronized (plugin) {
			Field engineField = plugin.getClass().getField("engine");
			Field configField = plugin.getClass().getField("config");
			EngineState engine = (EngineState) engineField.get(plugin);
			if (engine == null || engine.config == null)
				throw new IOException("Active engine unavailable");
			SensitivityConfig current = engine.config;
			if (current.plugin != plugin || current.name == null || current.data == null)
				throw new IOException("Active configuration unavailable");
			if (!current.name.equals(config.name))
				throw new IOException("Active configuration changed before reset");
			PubgTypes.Scope scope; PubgTypes.AccessoryType accessory;
			PubgTypes.Grip grip; PubgTypes.Muzzle muzzle;
			PubgTypes.Posture posture; PubgTypes.Optic weapon;
			// The engine's selections are snapshotted under its own lock so they can be carried
			// over to the engine that follows the reload.
			synchronized (engine) {
				scope = engine.scope; accessory = engine.accessory; grip = engine.grip;
				muzzle = engine.muzzle; posture = engine.posture; weapon = engine.weapon;
			}

			// The copy is the rollback image if writeConfiguration or the store reset fails.
			HashMap<String, Object> original = new HashMap<String, Object>(current.data);
			Map<String, Object> restored = factoryConfiguration(original);
			Method write = plugin.getClass().getMethod("writeConfiguration", String.class, Map.class);
			// If resetAll fails after writeConfiguration succeeded, the original data is written back through writeConfiguration
			// as well. A failed recovery write is logged and the first exception is rethrown.
			try {
				write.invoke(plugin, current.name, restored);
				store.resetAll();
			} catch (Exception e) {
				try { write.invoke(plugin, current.name, original); }
				catch (Exception recovery) {
					Log.e(TAG, "Native configuration recovery write failed", recovery);
				}
				throw e;
			}

			// Reload the native configuration, then carry the active selection over to the new engine.
			try {
				plugin.getClass().getMethod("loadConfiguration", PubgPlugin.class, String.class)
					.invoke(null, plugin, current.name);
				EngineState refreshed = (EngineState) engineField.get(plugin);
				SensitivityConfig refreshedConfig = (SensitivityConfig) configField.get(plugin);
				// The reload counts as done only when engine holds a new engine whose config is the
				// one in config, with the same name, and isLoaded() returns Boolean.TRUE.
				if (refreshed == null || refreshed == engine ||
					refreshed.config != refreshedConfig || refreshedConfig == null ||
					!current.name.equals(refreshedConfig.name) || !Boolean.TRUE.equals(
					refreshedConfig.getClass().getMethod("isLoaded").invoke(refreshedConfig)))
					throw new IOException("Native factory configuration did not reload");
				synchronized (refreshed) {
					refreshed.scope = scope; refreshed.accessory = accessory; refreshed.grip = grip;
					refreshed.muzzle = muzzle; refreshed.posture = posture; refreshed.weapon = weapon;
					refreshed.getClass().getMethod("applySelections").invoke(refreshed);
				}
				plugin.refresh();
			} catch (Exception e) {
				// config is restored only while engine still holds the old engine, so a newer engine is
				// never paired with the old configuration.
				if (engineField.get(plugin) == engine) configField.set(plugin, current);
				throw e;
			}
		}
	}

	/* ---------------------------------------------------------------- presentation helpers */

	private static String format(double value) {
		// Drops trailing zeros without scientific notation: 600.0 gives "600" and 1.50 gives
		// "1.5".
		return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static String label(String key) {
		// Expects a key with at least four "|" parts. Part 2 equal to "ADS" selects the open-scope
		// text. Any posture other than stand or crouch gets the third label.
		String[] parts = key.split("\\|");
		String posture = "stand".equals(parts[3]) ? "Ayakta" :
			"crouch".equals(parts[3]) ? "E\u011filerek" : "Yatarak";
		return parts[0] + " \u00b7 " + parts[1] + "X \u00b7 " +
			("ADS".equals(parts[2]) ? "D\u00fcrb\u00fcn a\u00e7\u0131k" : "D\u00fcrb\u00fcn kapal\u0131") +
			" \u00b7 " + posture;
	}

	private static int dp(View view, int value) {
		// Converts dp to pixels; for example, 44 at density 2.75 gives 121.
		return Math.round(value * view.getResources().getDisplayMetrics().density);
	}

	private static TextView button(Context context, String text) {
		TextView button = new TextView(context); button.setText(text); button.setTextSize(11.0f);
		button.setGravity(Gravity.CENTER); button.setTextColor(0xff000000);
		button.setBackgroundColor(0xffffcf3f); button.setPadding(4, 2, 4, 2);
		button.setMaxLines(2); button.setClickable(true); return button;
	}

	/**
	 * Invokes the private reload with accessibility forced, then refresh on the graph view, and relays out
	 * both views. Any failure returns false, and callers then show a toast or write the status
	 * themselves.
	 */
	private static boolean reloadEditor(View view) {
		try {
			Method reload = view.getClass().getDeclaredMethod("reload");
			reload.setAccessible(true); reload.invoke(view);
			Object graph = view.getClass().getField("graph").get(view);
			if (!(graph instanceof View)) throw new IllegalStateException("Active graph unavailable");
			graph.getClass().getMethod("refresh").invoke(graph);
			((View) graph).requestLayout(); ((View) graph).invalidate();
			View status = view.findViewWithTag("gasp_pro_factory_status");
			Object current = view.getClass().getField("node").get(view);
			if (status instanceof TextView && current instanceof ProfileNode) {
				ProfileNode active = (ProfileNode) current;
				((TextView) status).setText(label(active.factoryKey) + " \u00b7 Genel: " +
					format(active.profile.general) + (active.profile.dynamic
					? " \u00b7 Dinamik" : " \u00b7 Sabit"));
			} else if (status instanceof TextView)
				((TextView) status).setText("GASP 2 fabrika hassasiyetleri \u00b7 Y\u00fczde 100");
			view.requestLayout(); view.invalidate(); return true;
		} catch (Exception e) {
			Log.w(TAG, "Factory data restored but active graph refresh failed", e);
			return false;
		}
	}

	/**
	 * Posts to the main looper, so it can be called from the reset worker thread. Failures, such
	 * as a missing context, are swallowed.
	 */
	private static void toast(final String text) {
		try {
			final Context context = App.getContext();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() { Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); }
			});
		} catch (Exception ignored) {}
	}

	/* ---------------------------------------------------------------- persistent factory store */

	private static final class Store {
		/**
		 * A stored factory_revision that differs from this value starts a migration, and the old
		 * overrides are kept under FACTORY_BACKUP.
		 */
		static final String FACTORY_REVISION = "tablet_x3_test11_v1";
		static final String FACTORY_BACKUP = "before_factory_" + FACTORY_REVISION;
		final SharedPreferences prefs;
		/**
		 * Holds every factory profile already tripled, in asset order.
		 */
		final Map<String, FactoryCore.Profile> factory =
			new LinkedHashMap<String, FactoryCore.Profile>();
		final Map<String, int[]> legacy = new HashMap<String, int[]>();
		/**
		 * Concurrent, because hasOverride reads it without the store lock.
		 */
		final Map<String, FactoryCore.Profile> overrides =
			new ConcurrentHashMap<String, FactoryCore.Profile>();
		volatile boolean enabled; volatile long revision;
		/**
		 * Backups wait here until the next successful preference commit, which writes and clears
		 * them.
		 */
		String pendingRecoveryBackup, pendingBaselineBackup;

		/**
		 * Rejects the asset unless the schema matches, there are exactly 512 records, each key
		 * equals the key computed from its fields, and no key repeats. Any IOException leaves
		 * getStore latched as failed.
		 */
		Store(Context context) throws Exception {
			prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			JSONObject root = new JSONObject(read(context, ASSET));
			if (!"gasp2.pro_factory_data.v1".equals(root.getString("schema")))
				throw new IOException("Unexpected schema");
			JSONArray records = root.getJSONArray("records");
			if (records.length() != 512) throw new IOException("Incomplete factory dataset");
			int dynamic = 0, pointCount = 0;
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i); String key = record.getString("key");
				if (!key.equals(FactoryCore.key(record.getString("weapon"), record.getInt("scope"),
					record.getBoolean("scope_open"), record.getString("posture"))) ||
					factory.containsKey(key)) throw new IOException("Duplicate or malformed profile key");
				List<FactoryCore.Point> points = new ArrayList<FactoryCore.Point>();
				JSONArray rawPoints = record.getJSONArray("points");
				for (int p = 0; p < rawPoints.length(); p++) {
					JSONObject point = rawPoints.getJSONObject(p);
					points.add(new FactoryCore.Point(point.getInt("time_ms"),
						point.getString("sensitivity_decimal")));
				}
				FactoryCore.Profile raw = new FactoryCore.Profile(key, record.getDouble("general"),
					points, record.getBoolean("has_dynamic_curve"));
				// The profile is tripled on load. The unscaled raw profile is used only for the
				// dynamic and point counts.
				factory.put(key, raw.scale(3.0, key));
				if (raw.dynamic) dynamic++; pointCount += points.size();
			}
			// Both inventory counts must match exactly, or the whole store is refused.
			if (dynamic != 430 || pointCount != 2897) throw new IOException("Factory curve inventory mismatch");

			JSONObject legacyRoot = new JSONObject(read(context, "gasp2_pro_legacy_general_v244.json"));
			JSONArray rows = legacyRoot.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i); JSONArray raw = row.getJSONArray("raw_values");
				// Each of the 10 legacy weapons needs exactly 7 values; a later row for the same
				// weapon replaces an earlier one.
				if (raw.length() != 7) throw new IOException("Legacy matrix shape mismatch");
				int[] values = new int[7];
				for (int j = 0; j < values.length; j++) values[j] = raw.getInt(j);
				legacy.put(row.getString("weapon"), values);
			}
			if (legacy.size() != 10) throw new IOException("Legacy weapon inventory mismatch");
			enabled = true;
			// On a revision change, the old overrides string becomes the pending baseline backup
			// and the stored overrides are cleared. If that write fails, this session runs with no
			// overrides, keeps the backup pending and skips reload().
			if (!FACTORY_REVISION.equals(prefs.getString("factory_revision", "")))
			{
				pendingBaselineBackup = prefs.getString("overrides", "{}");
				try {
					writeOverrides("{}");
				} catch (IOException e) {
					overrides.clear();
					pendingRecoveryBackup = null;
					++revision;
					Log.w(TAG, "Factory x3 migration pending; current session uses the new baseline", e);
					return;
				}
			}
			else if (!prefs.getBoolean("initialized", false) || !prefs.getBoolean("enabled", false))
				if (!prefs.edit().putBoolean("initialized", true).putBoolean("enabled", true).commit())
					Log.w(TAG, "Pro selection flag could not be persisted; current session remains active");
			reload();
		}

		/** Exact profile, else the unscoped profile, else a flat profile from the legacy matrix. */
		synchronized FactoryCore.Profile lookup(String key, String weapon, int scope, boolean open, String posture) {
			FactoryCore.Profile exact = factory.get(key); if (exact != null) return exact;
			// Only a closed scope other than 1 may borrow the closed scope-1 profile for the same
			// weapon and posture.
			if (!open && scope != 1) {
				FactoryCore.Profile near = factory.get(FactoryCore.key(weapon, 1, false, posture));
				if (near != null) return near;
			}
			int[] values = legacy.get(weapon); if (values == null) return null;
			// Scopes 1, 2, 3, 4, 6 and 8 map to columns 1 through 6, and any other scope has no
			// legacy value. A closed scope always reads column 0, but only for one of those six
			// scopes.
			int column = scope == 1 ? 1 : scope == 2 ? 2 : scope == 3 ? 3 : scope == 4 ? 4 : scope == 6 ? 5 : scope == 8 ? 6 : -1;
			if (column < 0) return null;
			int raw = values[!open ? 0 : column];
			// A negative matrix value means no legacy entry.
			if (raw < 0) return null;
			// The posture factor is applied and rounded half-up to a whole number before tripling;
			// raw 50 with a factor of 0.85 gives 42.5, which becomes 43 and then 129.
			java.math.BigDecimal displayed = java.math.BigDecimal.valueOf(raw)
				.multiply(java.math.BigDecimal.valueOf(FactoryCore.postureFactor(posture)))
				.setScale(0, java.math.RoundingMode.HALF_UP);
			return new FactoryCore.Profile(key, displayed.doubleValue(), Collections.<FactoryCore.Point>emptyList(), false).scale(3.0, key);
		}

		/**
		 * A bad entry is skipped while the others are kept, and a string that cannot be parsed
		 * yields no overrides. Either way the unchanged raw string is kept for backup on the next
		 * successful write.
		 */
		synchronized void reload() {
			Map<String, FactoryCore.Profile> decoded = new HashMap<String, FactoryCore.Profile>();
			String raw = prefs.getString("overrides", "{}"); boolean malformedEntry = false;
			try {
				JSONObject obj = new JSONObject(raw); Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();
					try {
						JSONObject item = obj.getJSONObject(key);
						JSONArray rows = item.getJSONArray("points");
						List<FactoryCore.Point> points = new ArrayList<FactoryCore.Point>();
						for (int i = 0; i < rows.length(); i++) {
							JSONArray point = rows.getJSONArray(i);
							points.add(new FactoryCore.Point(point.getInt(0), point.getString(1)));
						}
						decoded.put(key, new FactoryCore.Profile(key, item.getDouble("general"), points, item.getBoolean("dynamic")));
					} catch (Exception e) {
						malformedEntry = true;
						Log.w(TAG, "Malformed saved profile skipped; other profiles retained: " + key, e);
					}
				}
			}
			catch (Exception e) {
				malformedEntry = true;
				Log.w(TAG, "Malformed Pro overrides; original preference bytes retained", e);
			}
			overrides.clear(); overrides.putAll(decoded);
			// The revision is bumped even when nothing changed, which forces every cached node to
			// rebuild.
			pendingRecoveryBackup = malformedEntry ? raw : null; ++revision;
		}

		/**
		 * Every overrides write also stamps the factory revision and both flags, and carries any
		 * pending backups.
		 */
		private SharedPreferences.Editor overrideEditor(String json) {
			SharedPreferences.Editor editor = prefs.edit()
				.putString("overrides", json).putString("factory_revision", FACTORY_REVISION)
				.putBoolean("initialized", true).putBoolean("enabled", true);
			if (pendingBaselineBackup != null)
				editor.putString(FACTORY_BACKUP, pendingBaselineBackup);
			if (pendingRecoveryBackup != null) editor.putString("before_override_recovery", pendingRecoveryBackup);
			return editor;
		}

		/**
		 * commit() is synchronous. Pending backups are cleared only after it reports success.
		 */
		private void writeOverrides(String json) throws IOException {
			if (!overrideEditor(json).commit()) throw new IOException("Preference write failed");
			pendingRecoveryBackup = null; pendingBaselineBackup = null;
		}

		/**
		 * Writes a modified copy first and swaps memory only after the commit. A failed write
		 * leaves overrides and revision unchanged, and a null profile removes the key.
		 */
		synchronized void apply(String key, FactoryCore.Profile profile) throws IOException {
			Map<String, FactoryCore.Profile> next = new HashMap<String, FactoryCore.Profile>(overrides);
			if (profile == null) next.remove(key); else next.put(key, profile);
			String encoded = encode(next);
			writeOverrides(encoded);
			overrides.clear(); overrides.putAll(next); ++revision;
		}

		synchronized void persist() throws IOException { writeOverrides(encode(overrides)); }

		/**
		 * Writes the shape that reload() reads: key to {general, dynamic, points:[[time,
		 * "decimal"]]}. Decimals are stored as plain strings so they reload exactly.
		 */
		private String encode(Map<String, FactoryCore.Profile> values) throws IOException {
			try {
				JSONObject root = new JSONObject();
				for (Map.Entry<String, FactoryCore.Profile> entry : values.entrySet()) {
					FactoryCore.Profile profile = entry.getValue();
					JSONObject item = new JSONObject(); item.put("general", profile.general);
					item.put("dynamic", profile.dynamic);
					JSONArray points = new JSONArray();
					for (FactoryCore.Point point : profile.points) {
						JSONArray pair = new JSONArray();
						pair.put(point.timeMs); pair.put(point.decimal.toPlainString());
						points.put(pair);
					}
					item.put("points", points); root.put(entry.getKey(), item);
				}
				return root.toString();
			} catch (Exception e) { throw new IOException("Unable to encode Pro overrides", e); }
		}

		/**
		 * Saves the previous overrides string under before_last_factory_reset, then clears all
		 * overrides and pending backups in a single commit.
		 */
		synchronized void resetAll() throws IOException {
			String before = prefs.getString("overrides", "{}");
			if (!overrideEditor("{}").putString("before_last_factory_reset", before).commit())
				throw new IOException("Reset write failed");
			enabled = true; overrides.clear(); pendingRecoveryBackup = null; pendingBaselineBackup = null; ++revision;
		}
	}

	/**
	 * Reads the whole asset as UTF-8. The 4,000,000-byte cap is checked after each chunk, and the
	 * stream is closed even on failure.
	 */
	private static String read(Context context, String name) throws IOException {
		InputStream input = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192]; int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
				if (output.size() > 4_000_000) throw new IOException("Factory asset too large");
			}
			return output.toString("UTF-8");
		} finally { input.close(); }
	}
}
