package com.calvomex.guerouabi.moulay;

/**
 * Shows the track-info dialog using only the item's title and description. The artist, album, year
 * and shoutcast fields are left empty.
 */
final class Audio502742$18 implements Runnable
{
    final Audio502742 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoading();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio502742$18(Audio502742 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
