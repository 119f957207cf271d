package com.calvomex.guerouabi.moulay;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorToast implements Runnable
{
    final Audio502742 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorToast(Audio502742 activity)
    {
        this.activity = activity;
    }
}
