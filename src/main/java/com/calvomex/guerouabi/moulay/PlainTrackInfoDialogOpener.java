/*
 * Runnable that, on the given activity, removes dialog 3, ends track-info loading, fills the
 * track-info fields from the item's title and description alone, refreshes the views and shows
 * dialog 2.
 */
package com.calvomex.guerouabi.moulay;

final class PlainTrackInfoDialogOpener implements Runnable
{
    final Audio502742 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.finishTrackInfoLoading();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Blanked rather than left alone, so the activity's shared fields keep no values from an
        // earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    PlainTrackInfoDialogOpener(Audio502742 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
