/*
 * Holds the artist, album and year texts that TrackInfoTask.readTags fills in.
 */
package com.mivorio.dev936288.app1072780;

/**
 * Tags read from an audio file; a tag the file lacks is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
