/*
 * Passes track-details results to the activity. A successful result is shown for the captured
 * item, error codes -1 and -3 record the failing URL in lastFailedUrl, and any other code is
 * ignored.
 */
package com.calvomex.guerouabi.moulay;

final class TrackDetailsListener implements TrackDetailsLoader.Listener {
    final Audio502742 activity;

    final AudioItem item;

    @Override
    public final void onLoadResult(StreamMetadata details)
    {
        activity.showTrackInfo(item, details);
    }

    @Override
    public final void onLoadError(String url, int code)
    {
        switch (code)
        {
        default:
            return;

        case -3:
        case -1:
            activity.lastFailedUrl = url;
            break;
        }
    }

    TrackDetailsListener(Audio502742 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
