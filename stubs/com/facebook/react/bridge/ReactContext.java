// Stand-in for React Native's ReactContext: the modules, the current activity, the lifecycle
// listeners and the JavaScript modules, which the JavaScript side (a test, the example) sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, NativeModule> nativeModules = new HashMap<>();
    private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getClass(), module);
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        return moduleClass.cast(nativeModules.get(moduleClass));
    }

    /** The JavaScript side registers the receiver of a JavaScript module's calls. */
    public <T extends JavaScriptModule> void setJSModule(Class<T> moduleClass, T receiver) {
        jsModules.put(moduleClass, receiver);
    }

    /** Calls on the returned module reach the receiver JavaScript has set; without one they are dropped. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleClass) {
        // A call made while no receiver is set does nothing and returns null here, whereas React
        // Native passes every call on to JavaScript.
        return moduleClass.cast(Proxy.newProxyInstance(moduleClass.getClassLoader(), new Class<?>[]{moduleClass},
                (proxy, method, args) -> {
                    JavaScriptModule receiver = jsModules.get(moduleClass);
                    return receiver == null ? null : method.invoke(receiver, args);
                }));
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Adding a listener while the host is already resumed does not call its onHostResume here;
     * React Native calls it at once in that case.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
        currentActivity = new WeakReference<>(null);
    }
}
