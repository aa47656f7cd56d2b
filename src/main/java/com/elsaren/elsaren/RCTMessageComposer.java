/*
 * Opens the device's messaging app with prefilled text for JavaScript, using an sms: view intent
 * whose sms_body extra carries params.messageText.
 */
package com.elsaren.elsaren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RCTMessageComposer extends ReactContextBaseJavaModule {
  private ReactApplicationContext context;

  public RCTMessageComposer(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }

  @Override
  public String getName() {
    return "MessageComposer";
  }

  @ReactMethod
  public void composeMessageWithArgs(ReadableMap params, final Callback callback) {
    String body = params.getString("messageText");
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // The bare sms: URI names no recipient, so the user picks one in the messaging app.
    intent.setData(Uri.parse("sms:"));
    intent.putExtra("sms_body", body);

    // With no activity attached or no app for sms: links, the callback is told "failed".
    Activity activity = this.context.getCurrentActivity();
    if (activity == null) {
      callback.invoke("failed");
      return;
    }
    try {
      // When the activity starts, the callback is not invoked at all; the callback hears back only
      // in the two failure cases.
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      callback.invoke("failed");
    }
  }
}
