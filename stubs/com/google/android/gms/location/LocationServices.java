// Stand-in for Play services' LocationServices (the real client needs the Play services app).
package O4;

import android.content.Context;

public final class f_2 {
    private f_2() {
    }

    /** getFusedLocationProviderClient. */
    public static c_2 a(Context context) {
        return new c_2(context.getApplicationContext());
    }
}
