package com.renbera.modules.expandedvideo;

import java.util.ArrayList;

/**
 * The series of an expanded video module; a fresh one has none.
 */
public class ExpandedVideoInfo {

    private ArrayList<VideoSeries> seriesList = new ArrayList<VideoSeries>();

    public ArrayList<VideoSeries> getSeriesList() {
        return seriesList;
    }

    public void setSeriesList(ArrayList<VideoSeries> seriesList) {
        // Replaces the list as given, so passing null makes getSeriesList return null.
        this.seriesList = seriesList;
    }
}
