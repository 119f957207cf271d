package com.calvomex.guerouabi.moulay;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio502742$19 implements Runnable
{
    final Audio502742 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio502742$19(Audio502742 audio)
    {
        this$0 = audio;
    }
}
