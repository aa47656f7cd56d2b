// Stand-in for Play services' AdvertisingIdClient, an ad service that is not rebuilt: it answers
// as a device without Play services does, and invents no id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        // Always throws, while Play services' client returns the device's ad id wherever the
        // service is present.
        throw new GooglePlayServicesNotAvailableException(1);
    }
}
