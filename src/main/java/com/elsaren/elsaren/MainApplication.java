package com.elsaren.elsaren;

import android.app.Application;

import com.facebook.react.M_2;
import com.facebook.react.ReactApplication;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    @Override
    public List<M_2> getPackages() {
        return Collections.<M_2>singletonList(new ElsarenPackage());
    }
}
