/*
 * Test harness acting as the JavaScript side. It starts MainActivity under Robolectric and
 * replaces the React context's event emitter modules with lambdas that record every event name and
 * payload, then offers lookups over that record. Static helpers drive the main looper, poll for
 * conditions, fake promises and callbacks, and turn JSON strings into bridge maps and arrays as
 * JavaScript would send them.
 */
package com.elsaren.elsaren;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The JavaScript side of the tests: launches the app and records what reaches JavaScript. */
public class Js {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Each entry is {name, payload}. The list is synchronized because events can arrive from other
     * threads, and readers also lock it while iterating, as a synchronized list requires.
     */
    public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

    public Js() {
        this(null);
    }

    public Js(android.content.Intent launchIntent) {
        // setup takes the activity through create, start, resume and visible, so the React context
        // exists before the emitters are replaced.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        // With both emitters replaced, view events and device events land in the same list; the
        // view tag is dropped.
        activity.getReactContext().setJSModule(RCTEventEmitter.class,
                (tag, name, event) -> events.add(new Object[]{name, event}));
        activity.getReactContext().setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(new Object[]{name, data}));
    }

    public <T extends com.facebook.react.bridge.NativeModule> T module(Class<T> type) {
        return activity.getReactContext().getNativeModule(type);
    }

    /** The last event of that name, or null. */
    public WritableMap event(String name) {
        synchronized (events) {
            // Scans backwards so the newest matching event wins.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i)[0].equals(name)) {
                    return (WritableMap) events.get(i)[1];
                }
            }
        }
        return null;
    }

    public int count(String name) {
        int n = 0;
        synchronized (events) {
            for (Object[] e : events) {
                if (e[0].equals(name)) n++;
            }
        }
        return n;
    }

    public static void idle() {
        // Runs every task queued on the paused main looper, so posted work and callbacks finish
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, for at most the given time. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms between idles. When time runs out it idles and checks once more, so a
        // condition met in the last interval still counts.
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** A promise as JavaScript holds it. */
    public static class Result implements Promise, Callback {
        /**
         * Volatile because a module can settle the result on another thread while await polls
         * settled.
         */
        public volatile Object value;
        public volatile Object[] args;
        public volatile String code;
        public volatile boolean settled;

        @Override public void resolve(Object v) { value = v; settled = true; }
        /**
         * Rejections keep only the code; the message is dropped.
         */
        @Override public void reject(String c, String message) { code = c; settled = true; }
        @Override public void reject(String c, Throwable t) { code = c; settled = true; }
        /**
         * With no code given, the throwable's simple class name is recorded as the code.
         */
        @Override public void reject(Throwable t) { code = t.getClass().getSimpleName(); settled = true; }
        /**
         * As a Callback the arguments are kept whole, so tests read args[0] for the first one.
         */
        @Override public void invoke(Object... a) { args = a; settled = true; }
    }

    /** A bridge map from JSON, as JavaScript would send it. */
    public static ReadableMap map(String json) {
        try {
            // Nested JSON objects and arrays become Maps and Lists first, and Arguments then
            // copies them into native bridge types.
            return Arguments.makeNativeMap(toJava(new JSONObject(json)));
        } catch (Exception e) {
            // Malformed JSON fails the test with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public static com.facebook.react.bridge.ReadableArray array(String json) {
        try {
            return Arguments.makeNativeArray(toJava(new JSONArray(json)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Map<String, Object> toJava(JSONObject o) throws Exception {
        Map<String, Object> m = new HashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, convert(o.get(k)));
        }
        return m;
    }

    static List<Object> toJava(JSONArray a) throws Exception {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(convert(a.get(i)));
        return l;
    }

    static Object convert(Object v) throws Exception {
        if (v instanceof JSONObject) return toJava((JSONObject) v);
        if (v instanceof JSONArray) return toJava((JSONArray) v);
        // JSONObject.NULL becomes a real null, so a JSON null reaches the bridge map as a null
        // value.
        if (v == JSONObject.NULL) return null;
        return v;
    }
}
