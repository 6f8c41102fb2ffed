// Stand-in for Google's com.google.android.gms.maps.model.LatLngBounds, for this project's tests
// and start example: the box between a south-west and a north-east corner. A south-west corner
// north of the north-east one is refused.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
