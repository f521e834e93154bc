/*
 * Immutable record of one torrent file: its path, its position in the torrent's file list, and its
 * length in bytes. It is Serializable so that FileListDialogFragment can carry a list of these in
 * its arguments Bundle.
 */
package com.j.android.ezt.core;

import java.io.Serializable;

/**
 * One file of a torrent; a multi-file torrent's paths start with its name.
 */
public class BencodeFileItem implements Serializable {

    private final String path;
    private final int index;
    private final long length;

    public BencodeFileItem(String path, int index, long length) {
        this.path = path;
        this.index = index;
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    public int getIndex() {
        return index;
    }

    public long getLength() {
        return length;
    }
}
