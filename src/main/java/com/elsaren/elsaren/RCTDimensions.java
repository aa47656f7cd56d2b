/*
 * Exports to JavaScript, as constants of the Dimensions module, the system navigation bar's height
 * in density-independent units. The value is 0 when the platform reports no navigation bar or its
 * height resource cannot be found.
 */
package com.elsaren.elsaren;

import android.content.Context;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class RCTDimensions extends ReactContextBaseJavaModule {

    public RCTDimensions(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Dimensions";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> map = new HashMap<>();
        Context c = this.getReactApplicationContext();

        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        // getIdentifier returns 0 when a framework resource does not exist, so both lookups are
        // checked for a positive id before use.
        int resBottomID = c.getResources().getIdentifier("config_showNavigationBar", "bool", "android");

        float navigationBarHeight = 0.0f;
        if (resBottomID > 0 && c.getResources().getBoolean(resBottomID)) {
            int resID = c.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resID > 0) {
                // Pixels are divided by density to give dp; a 126 px bar at density 3.0 yields
                // 42.0.
                navigationBarHeight = c.getResources().getDimensionPixelSize(resID) / displayMetrics.density;
            }
        }

        map.put("navigationBarHeight", navigationBarHeight);

        return map;
    }
}
