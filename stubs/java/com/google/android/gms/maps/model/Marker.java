// Stand-in for Google's com.google.android.gms.maps.model.Marker, for this project's tests and
// start example: a marker on the stand-in GoogleMap. It keeps its position, visibility, title and
// snippet, and remove() takes it out of the map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private boolean visible = true;
    private String title;
    private String snippet;

    /** Made by the stand-in GoogleMap.addMarker: copies the options and joins the map's list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.position;
        map.add(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void remove() {
        map.remove(this);
    }
}
