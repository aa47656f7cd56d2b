// Stand-in for the Naver Maps SDK's MapView (a renderer, not rebuilt): it owns the NaverMap,
// hands it to getMapAsync callbacks on the UI thread, and turns a drag into camera scrolls and a
// tap into a map click.
package com.naver.maps.map;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final NaverMapOptions options;
    private NaverMap naverMap;
    private boolean resumed;
    private float lastX;
    private float lastY;
    private boolean dragged;

    public MapView(Context context, NaverMapOptions options) {
        super(context);
        this.options = options;
    }

    public void onCreate(Bundle savedInstanceState) {
        naverMap = new NaverMap(this, options);
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Posts at once, so a call before onCreate hands the callback null. The SDK waits until
        // the map is ready.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(naverMap));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (naverMap == null || !resumed) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged = true;
                // Handles one finger only. Pinch zoom, rotation and fling are not handled, unlike
                // the SDK's gestures.
                naverMap.scrollByGesture(lastX - event.getX(), lastY - event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    naverMap.gestureEnded();
                } else {
                    naverMap.tap(new PointF(event.getX(), event.getY()));
                }
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
