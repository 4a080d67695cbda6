/*
 * Describes one album by id and name, reading its cover id from the database once at construction
 * and its card count afresh on each call.
 */
package com.jaldetec.babycard_free;

import com.jaldetec.babycard_free.utils.Utils;

public class CurrentAlbum {
    private int mAlbumId;
    private String mAlbumName;
    private int mCoverId;

    public CurrentAlbum(int albumid, String albumName) {
        mAlbumId = albumid;
        mAlbumName = albumName;  

        mCoverId = Utils.getDBAdapter().getAlbumCoverBorder(albumid);
        // A stored cover value of 0 is replaced by 1, so getCoverId never returns 0.
        if (mCoverId == 0) {
        	mCoverId = 1;
        }
    }

    public int getAlbumId() {
        return mAlbumId;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public int getCardCount() {
        return Utils.getDBAdapter().getPageCount(mAlbumId);
    }

    public int getCoverId() {
        return mCoverId;
    }
}
