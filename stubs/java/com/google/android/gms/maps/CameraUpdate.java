// Stand-in for Google's com.google.android.gms.maps.CameraUpdate, for this project's tests and
// start example: a camera move made by CameraUpdateFactory, either to a position or to fit a box
// (with padding in pixels); GoogleMap works out the fitting when it moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
