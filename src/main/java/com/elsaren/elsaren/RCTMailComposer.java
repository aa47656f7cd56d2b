/*
 * A native module registered with JavaScript under the name MailComposer, keeping the React
 * application context passed to its superclass.
 */
package com.elsaren.elsaren;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RCTMailComposer extends ReactContextBaseJavaModule {
    public RCTMailComposer(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "MailComposer";
    }
}
