// Stand-in for Google's com.google.android.gms.maps.model.BitmapDescriptorFactory, for this
// project's tests and start example: makes a marker picture from a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
