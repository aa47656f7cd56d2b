/*
 * Answers JavaScript queries for app and device details through a promise selected by a key
 * string. "appIdentifier" and "appDisplayName" resolve to strings. "appInfo" resolves to a map
 * that combines fixed version and build values with OS, device, locale, SIM and carrier data and
 * the advertising ID.
 */
package com.elsaren.elsaren;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.Locale;

public class RCTInfo extends ReactContextBaseJavaModule {
  public RCTInfo(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "Info";
  }

  @ReactMethod
  public void get(String key, Promise promise) {
    // A key other than the three handled below leaves the promise unsettled.
    if (key.equals("appIdentifier")) {
      promise.resolve("com.elsaren.Elsaren");
    }
    else if (key.equals("appDisplayName")) {
      promise.resolve(this.getReactApplicationContext().getString(R.string.app_name));
    }
    else if (key.equals("appInfo")) {
      WritableMap info = new WritableNativeMap();

      // Country and language come from the app's resource configuration; a Korean locale gives
      // languageCode "ko" and countryCode "KR".
      Locale locale = this.getReactApplicationContext().getResources().getConfiguration().locale;
      String countryCode = locale.getCountry();
      String languageCode = locale.getLanguage();

      TelephonyManager tm = (TelephonyManager) this.getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

      String simCountryCode = tm.getSimCountryIso();
      String networkOperator = tm.getNetworkOperatorName();

      info.putString("version", "5.2.4");
      info.putInt("build", 802);
      info.putString("os", "android");
      info.putString("osVersion", Build.VERSION.RELEASE);
      info.putString("manufacturer", Build.MANUFACTURER);
      info.putString("model", Build.MODEL);
      info.putString("languageCode", languageCode);
      info.putString("countryCode", countryCode);
      // Empty strings from the telephony service, as on a device without a SIM, are sent as null
      // instead.
      info.putString("simCountryCode", simCountryCode.isEmpty()?null:simCountryCode);
      info.putString("carrierName", networkOperator.isEmpty()?null:networkOperator);

      // The lookup blocks while it queries Google Play services; if it throws either caught
      // exception, advertisingId is sent as an empty string.
      AdvertisingIdClient.Info adInfo = null;
      try {
        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.getReactApplicationContext());
      }
      catch(IOException e) {}
      catch(GooglePlayServicesNotAvailableException e) {}

      info.putString("advertisingId", adInfo != null ? adInfo.getId() : "");

      promise.resolve(info);
    }

  }
}
