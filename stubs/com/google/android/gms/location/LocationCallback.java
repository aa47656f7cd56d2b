// Stand-in for Play services' LocationCallback.
package O4;

import com.google.android.gms.location.LocationResult;

public abstract class e_2 {
    /** onLocationResult. */
    public abstract void b(LocationResult result);
}
