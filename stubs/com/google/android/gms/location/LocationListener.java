// Stand-in for Google Play services, which no machine here has: receives the fused location provider's fixes.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
