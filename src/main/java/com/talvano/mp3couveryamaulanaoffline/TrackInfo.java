/*
 * A plain value of three strings. The constructor with three arguments turns any null into "", so
 * readers never need null checks.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * Tags of an audio file. The fields are never null; a tag that is absent is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";

    public TrackInfo() {
    }

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
