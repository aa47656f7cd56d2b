// Stand-in for React Native's DisplayMetricsHolder: the screen's display metrics.
package com.facebook.react.uimanager;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayMetricsHolder {
    private static DisplayMetrics screenDisplayMetrics;

    private DisplayMetricsHolder() {
    }

    public static void initDisplayMetricsIfNotInitialized(Context context) {
        if (screenDisplayMetrics == null) {
            // This keeps the resources' own metrics object, whereas React Native copies it and
            // fills in the display's real size.
            screenDisplayMetrics = context.getResources().getDisplayMetrics();
        }
    }

    public static DisplayMetrics getScreenDisplayMetrics() {
        return screenDisplayMetrics;
    }
}
