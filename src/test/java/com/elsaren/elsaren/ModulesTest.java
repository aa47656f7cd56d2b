package com.elsaren.elsaren;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    @Test
    public void packageRegistersTwelveModulesAndThreeViewManagers() {
        Js js = new Js();
        MainApplication app = (MainApplication) js.activity.getApplication();
        List modules = app.getPackages().get(0).createNativeModules(js.activity.getReactContext());
        List<ViewManager> managers = app.getPackages().get(0).createViewManagers(js.activity.getReactContext());
        Set<String> names = new HashSet<>();
        for (Object m : modules) names.add(((NativeModule) m).getName());
        Set<String> managerNames = new HashSet<>();
        for (ViewManager m : managers) managerNames.add(m.getName());
        assertEquals(12, names.size());
        assertEquals(12, modules.size());
        assertEquals(3, managerNames.size());
        assertTrue(names.contains("Info") && names.contains("NaverMapViewManager"));
    }

    @Test
    public void infoAnswersIdentifierNameAndAppInfo() {
        Js js = new Js();
        RCTInfo info = js.module(RCTInfo.class);
        Js.Result id = new Js.Result();
        info.get("appIdentifier", id);
        assertEquals("com.elsaren.Elsaren", id.value);
        Js.Result name = new Js.Result();
        info.get("appDisplayName", name);
        assertEquals("Elsaren", name.value);
        Js.Result appInfo = new Js.Result();
        info.get("appInfo", appInfo);
        ReadableMap map = (ReadableMap) appInfo.value;
        assertEquals("5.2.4", map.getString("version"));
        assertEquals(802, map.getInt("build"));
        assertEquals("android", map.getString("os"));
        assertEquals("", map.getString("advertisingId"));
        assertTrue(map.hasKey("carrierName"));
        assertNull(map.getString("carrierName"));
        assertEquals("en", map.getString("languageCode"));
    }
}
