// Plain stand-in for Google Maps (its renderer needs Google Play services, which the host has not), so that MapFragment runs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
