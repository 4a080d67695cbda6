/*
 * Checked exception carrying the id of an album found empty; toString reports that id.
 */
package com.jaldetec.babycard_free;

@SuppressWarnings("serial")
public class EmptyAlbumException extends Exception {
    private int mAlbumId;
    
    public EmptyAlbumException(int albumId) {
        mAlbumId = albumId;
    }

    public String toString() {
        return "album is empty(id:" + mAlbumId + ")";
    }

}
