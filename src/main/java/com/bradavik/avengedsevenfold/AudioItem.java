package com.bradavik.avengedsevenfold;

import android.net.Uri;

/**
 * One track of a playlist. The type is "audio" for a file played through the download cache, or
 * "playlist" for a .pls or .m3u stream list.
 */
public class AudioItem {
    public String title;

    public String description;

    public String location;

    /**
     * The last path segment of the location.
     */
    public String fileName;

    public String type;

    public AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
        this.fileName = location != null ? Uri.parse(location).getLastPathSegment() : null;
    }
}
