// Stand-in for Google's com.google.android.gms.maps.GoogleMap, for this project's tests and start
// example: a map that records its camera, markers and listeners and calls them as the real one
// would. Camera moves take effect at once and then tell the camera listener. On the view that
// SupportMapFragment shows, a tap tells the click listener the point under the finger and a drag
// pans the camera (Web Mercator, 256 px tiles scaled by 2^zoom around the camera target at the
// view's centre) and tells the camera listener on release. Nothing is drawn.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private static final float MAX_ZOOM = 21;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private boolean myLocationEnabled;
    private final int[] padding = new int[4];
    private View view;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position != null ? update.position : fit(update.bounds, update.padding);
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** SupportMapFragment shows the map on this view, which turns its touches into gestures. */
    void attach(View view) {
        this.view = view;
        view.setOnTouchListener(touchListener);
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downX, downY;
        private CameraPosition downCamera;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    downCamera = camera;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
                        dragging = true;
                    if (dragging)
                        pan(dx, dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        pan(dx, dy);
                        if (cameraChangeListener != null)
                            cameraChangeListener.onCameraChange(camera);
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(pointAt(camera, event.getX() - width() / 2.0, event.getY() - height() / 2.0));
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging && cameraChangeListener != null)
                        cameraChangeListener.onCameraChange(camera);
                    return true;
            }
            return true;
        }

        // the map follows the finger, so the camera target goes the other way
        private void pan(float dx, float dy) {
            camera = new CameraPosition.Builder().target(pointAt(downCamera, -dx, -dy)).zoom(downCamera.zoom).build();
        }
    };

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 256;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 256;
    }

    // Web Mercator: x and y as fractions (0..1) of the world, which is 256 * 2^zoom pixels wide

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static LatLng fromMercator(double x, double y) {
        x = x - Math.floor(x);
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** The point the given number of pixels away from the camera target. */
    private static LatLng pointAt(CameraPosition camera, double dxPixels, double dyPixels) {
        double world = 256 * Math.pow(2, camera.zoom);
        return fromMercator(mercatorX(camera.target.longitude) + dxPixels / world,
                mercatorY(camera.target.latitude) + dyPixels / world);
    }

    /** The camera that shows the bounds, less the padding on each side, as close as they fit. */
    private CameraPosition fit(LatLngBounds bounds, int pad) {
        double west = mercatorX(bounds.southwest.longitude);
        double east = mercatorX(bounds.northeast.longitude);
        if (east < west)
            east += 1;
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double spanX = Math.max(east - west, 1e-12);
        double spanY = Math.max(south - north, 1e-12);
        double fitX = Math.max(1, width() - 2 * pad) / (256 * spanX);
        double fitY = Math.max(1, height() - 2 * pad) / (256 * spanY);
        double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
        zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition.Builder().target(fromMercator((west + east) / 2, (north + south) / 2)).zoom((float) zoom).build();
    }
}
