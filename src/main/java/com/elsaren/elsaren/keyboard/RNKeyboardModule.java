/*
 * An empty React Native native module that only hands its context to the base class; JavaScript
 * looks it up as RNKeyboard.
 */
package com.elsaren.elsaren.keyboard;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNKeyboardModule extends ReactContextBaseJavaModule {
    public RNKeyboardModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "RNKeyboard";
    }
}
