/*
 * Holds only the SearchState enum with its three constants: EMPTY, SUCCESS and ERROR.
 */
package com.j.android.ezt.fragments;

public class SearchTorrentActivityFragment {

    public enum SearchState {
        EMPTY,
        SUCCESS,
        ERROR
    }
}
