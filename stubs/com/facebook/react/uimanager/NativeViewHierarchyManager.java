// Stand-in for React Native's NativeViewHierarchyManager: the views the host created, by tag.
package com.facebook.react.uimanager;

import android.util.SparseArray;
import android.view.View;

public class NativeViewHierarchyManager {
    final SparseArray<View> tagsToViews = new SparseArray<>();

    public View resolveView(int tag) {
        View view = tagsToViews.get(tag);
        if (view == null) {
            // IllegalArgumentException here; React Native throws IllegalViewOperationException.
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
