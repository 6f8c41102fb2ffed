// Stand-in for Google's com.google.android.gms.maps.OnMapReadyCallback, for this project's tests
// and start example: told by SupportMapFragment.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
