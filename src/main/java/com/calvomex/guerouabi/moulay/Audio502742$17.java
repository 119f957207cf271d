package com.calvomex.guerouabi.moulay;

/**
 * Fills the track-info fields for the captured item and shows dialog 2.
 */
final class Audio502742$17 implements TrackInfoLoadedListener {
    final Audio502742 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo itrackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.finishTrackInfoLoading();
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves the artist, album and year as empty strings rather than null.
        if (itrackinfo != null)
        {
            this$0.trackInfoArtist = itrackinfo.artist;
            this$0.trackInfoAlbum = itrackinfo.album;
            this$0.trackInfoYear = itrackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The views are refreshed before the dialog is prepared and shown, so it opens with the
        // new values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio502742$17(Audio502742 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
