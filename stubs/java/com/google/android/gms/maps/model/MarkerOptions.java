// Stand-in for Google's com.google.android.gms.maps.model.MarkerOptions, for this project's tests
// and start example: the place and picture of a marker to add. GoogleMap.addMarker copies them,
// so one MarkerOptions can be changed and added again.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
