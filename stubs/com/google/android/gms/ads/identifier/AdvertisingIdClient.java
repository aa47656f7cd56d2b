// Stand-in for Play services' AdvertisingIdClient, an ad service that is not rebuilt: it answers
// as a device without Play services does, and invents no id.
package j4;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public final class a_2 {
    private a_2() {
    }

    /** AdvertisingIdClient.Info. */
    public static final class a_3 {
        private final String id;

        a_3(String id) {
            this.id = id;
        }

        /** getId. */
        public String a() {
            return id;
        }
    }

    /** getAdvertisingIdInfo. */
    public static a_3 a(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(1);
    }
}
