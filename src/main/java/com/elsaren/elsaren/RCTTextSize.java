/*
 * Predicts for JavaScript how many lines each string in a list wraps to at a given width, font
 * size and font family. It lays the text out with Android's StaticLayout, so the count follows the
 * platform's own line breaking. The result array holds one count per input string, in the same
 * order, and the promise is rejected if measuring any entry fails.
 */
package com.elsaren.elsaren;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.uimanager.DisplayMetricsHolder;

public class RCTTextSize extends ReactContextBaseJavaModule {
    public RCTTextSize(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TextSize";
    }

    @ReactMethod
    public void flatLineCounts(final ReadableMap spec, final Promise promise) {
        // text is optional in the map; a missing array makes text.size() throw inside the try
        // below, so the promise is rejected.
        ReadableArray text = spec.hasKey("text") ? spec.getArray("text") : null;
        float density = DisplayMetricsHolder.getScreenDisplayMetrics().density;
        float width = (float) spec.getDouble("width");
        String fontFamily = spec.hasKey("fontFamily") ? spec.getString("fontFamily") : null;
        // fontSize is in dp and is multiplied by density below; without it the paint keeps its
        // default text size.
        Double fontSize = spec.hasKey("fontSize") ? spec.getDouble("fontSize") : null;

        WritableArray result = Arguments.createArray();

        // One builder is reused for every string, with its contents replaced on each pass.
        SpannableStringBuilder ssb = new SpannableStringBuilder(" ");
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (fontSize != null) {
            // For example, fontSize 14 at density 2.75 gives a paint size of 38.5 px.
            paint.setTextSize((float) (fontSize * density));
        }
        if (fontFamily != null) {
            paint.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
        }

        try {
            for(int i = 0; i < text.size(); i++) {
                String t = text.getString(i);
                int lineCount = 0;

                // An empty string counts as 0 lines and no layout is built for it.
                if(!t.isEmpty()) {
                    ssb.replace(0, ssb.length(), t);
                    // width is used as pixels without density scaling and is truncated, so 300.9
                    // becomes 300.
                    StaticLayout layout = StaticLayout.Builder.obtain(ssb, 0, ssb.length(), paint, (int)width)
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                            .build();
                    lineCount = layout.getLineCount();
                }

                result.pushInt(lineCount);
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }
}
