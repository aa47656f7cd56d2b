/*
 * Gives React Native the app's native modules and views, all through one ElsarenPackage, in an
 * immutable single-element list.
 */
package com.elsaren.elsaren;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactApplication;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    @Override
    public List<ReactPackage> getPackages() {
        return Collections.<ReactPackage>singletonList(new ElsarenPackage());
    }
}
