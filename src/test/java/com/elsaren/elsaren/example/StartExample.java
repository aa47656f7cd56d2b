/*
 * Launches MainActivity through setup, which runs create, start and resume. It then asks the Info
 * module for appInfo with a Promise whose every outcome is printed to standard output. The test
 * asserts nothing, so it passes unless something throws, and the result is visible only in the
 * test log.
 */
package com.elsaren.elsaren.example;

import com.elsaren.elsaren.MainActivity;
import com.elsaren.elsaren.RCTInfo;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric launches MainActivity) and does the JavaScript side's
 * part: it calls Info.get("appInfo") and prints what resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RCTInfo info = activity.getReactContext().getNativeModule(RCTInfo.class);
        info.get("appInfo", new Promise() {
            @Override public void resolve(Object value) { System.out.println("Info.get(\"appInfo\") resolved: " + value); }
            @Override public void reject(String code, String message) { System.out.println("rejected: " + code + " " + message); }
            @Override public void reject(String code, Throwable throwable) { System.out.println("rejected: " + code + " " + throwable); }
            @Override public void reject(Throwable throwable) { System.out.println("rejected: " + throwable); }
        });
    }
}
