package com.bradavik.avengedsevenfold;

import java.util.List;

/**
 * The streams a .pls or .m3u stream list names, in the order the list gives them.
 */
public class PlaylistData {
    public final List<String> streams;

    PlaylistData(List<String> streams) {
        this.streams = streams;
    }
}
