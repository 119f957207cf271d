/*
 * Swaps dialog 3 for dialog 2 once a track's tags are read, filling the activity's track-info
 * fields first. Title and description come from the item and the shoutcast field is cleared. All
 * fields are set before updateTrackInfoViews, prepareTrackInfoDialog and showDialog(2) run.
 */
package com.calvomex.guerouabi.moulay;

final class TrackTagsDialogOpener implements TrackInfoLoadedListener {
    final Audio502742 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.finishTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // A null result means the tags could not be read, so artist, album and year become empty
        // strings and never keep an earlier track's values.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    TrackTagsDialogOpener(Audio502742 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
