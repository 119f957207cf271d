package com.calvomex.guerouabi.moulay;

/**
 * Receives the track-details result for one captured item.
 */
final class Audio502742$16 implements TrackDetailsLoader.Listener {
    final Audio502742 this$0;

    final AudioItem val$item;

    @Override
    public final void onLoadResult(StreamMetadata details)
    {
        this$0.showTrackInfo(val$item, details);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 record the URL as lastFailedUrl. Every other error code is ignored.
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            this$0.lastFailedUrl = s;
            break;
        }
    }

    Audio502742$16(Audio502742 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
