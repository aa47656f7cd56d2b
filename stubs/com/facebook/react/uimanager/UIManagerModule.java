// Stand-in for React Native's UIManagerModule: creates views through their managers when
// JavaScript asks, and runs UI blocks on the UI thread against those views.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    private final NativeViewHierarchyManager viewHierarchyManager = new NativeViewHierarchyManager();
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> managers) {
        super(reactContext);
        for (ViewManager manager : managers) {
            viewManagers.put(manager.getName(), manager);
        }
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public ViewManager getViewManager(String className) {
        return viewManagers.get(className);
    }

    public View createView(int tag, String className) {
        ThemedReactContext themedContext = new ThemedReactContext(getReactApplicationContext(), getCurrentActivity());
        View view = viewManagers.get(className).createView(tag, themedContext);
        viewHierarchyManager.tagsToViews.put(tag, view);
        return view;
    }

    public void addUIBlock(UIBlock block) {
        // Each block is posted to the main thread at once here; React Native queues it until the
        // current batch of UI operations is dispatched.
        uiHandler.post(() -> block.execute(viewHierarchyManager));
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
}
