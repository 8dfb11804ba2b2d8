// Plain stand-in for Google Maps (its renderer needs Google Play services, which the host has not), so that MapFragment runs.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
