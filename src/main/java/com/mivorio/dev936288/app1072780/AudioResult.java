/*
 * Holds the parsed fields of a stream server's status line as DataSource fills them in; unset
 * numbers stay zero and the song title stays empty.
 */
package com.mivorio.dev936288.app1072780;

/**
 * A stream server's status page (7.html): current listeners, status (0 offline), peak, max and
 * unique listeners, bitrate and the song playing. empty() is the one instance that means no
 * result, compared by reference.
 */
public class AudioResult {
    /**
     * DataSource.onPostExecute hands this instance to onResult after any failed read.
     */
    private static final AudioResult EMPTY = new AudioResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private so DataSource can set it; it starts as "", so a fresh result never returns a
     * null title.
     */
    String songTitle = "";

    public static AudioResult empty() {
        return EMPTY;
    }

    /** The song playing, "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
