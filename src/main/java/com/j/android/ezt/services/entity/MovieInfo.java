/*
 * Gson maps JSON keys to fields by name, so these field names, capitals included, must match the
 * API's keys.
 */
package com.j.android.ezt.services.entity;

/**
 * Movie details as the API gives them, OMDb style: a missing value may be "N/A".
 */
public class MovieInfo {
    public String Title;
    public String Year;
    public String Runtime;
    public String Genre;
    public String Plot;
    public String Poster;
    public String imdbRating;
}
