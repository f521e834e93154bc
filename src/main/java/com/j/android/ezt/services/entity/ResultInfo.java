/*
 * One API search result with read-only getters: id, name, category, seed count, movie details and
 * torrent metadata. Gson sets the private fields, and for metaInfo it skips TorrentMetaInfo's
 * transient parser state.
 */
package com.j.android.ezt.services.entity;

import com.j.android.ezt.core.TorrentMetaInfo;

public class ResultInfo {

    private String id;
    private String name;
    private String category1;
    private long seeds;
    private MovieInfo movieInfo;
    private TorrentMetaInfo metaInfo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory1() {
        return category1;
    }

    public long getSeeds() {
        return seeds;
    }

    public MovieInfo getMovieInfo() {
        return movieInfo;
    }

    public TorrentMetaInfo getMetaInfo() {
        return metaInfo;
    }
}
