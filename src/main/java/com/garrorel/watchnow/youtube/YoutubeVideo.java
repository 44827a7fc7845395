/*
 * Plain data holder for one video, which can also build the Cast media the receiver plays.
 */
package com.garrorel.watchnow.youtube;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

/**
 * A video of a category, played as a programme.
 */
public class YoutubeVideo {
    public String Id;
    public String Title;
    public String Thumbnail;

    /**
     * The video as Cast media: its id as content id, a buffered stream, and movie metadata with the
     * title and the thumbnail as its image.
     */
    public MediaInfo getMediaInfo() {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, Title);
        metadata.addImage(new WebImage(Uri.parse(Thumbnail)));
        // The content id is the bare video id, like the ids in the receiver's queue in the tests,
        // not a URL.
        return new MediaInfo.Builder(Id)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
    }
}
