/*
 * A React Native native module with no methods of its own; JavaScript finds it by the name
 * FastImageView.
 */
package com.elsaren.elsaren.fastimage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class FastImageViewModule extends ReactContextBaseJavaModule {
    public FastImageViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FastImageView";
    }
}
