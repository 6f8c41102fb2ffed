// Stand-in for Google's com.google.android.gms.maps.model.BitmapDescriptor, for this project's
// tests and start example: names the picture of a marker (a drawable resource id).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
