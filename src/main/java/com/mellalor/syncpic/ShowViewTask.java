package com.mellalor.syncpic;

import android.view.View;

import ads.AdStateListener;

/**
 * Shows the activity's ad view once the ad reports ready. Does nothing when adView is null.
 */
public final class ShowViewTask extends AdStateListener
{
    public final MainActivity.MainActivityCallback owner;
    public ShowViewTask(MainActivity.MainActivityCallback ctx)
    {
        owner = ctx;
    }

    @Override
    public final void onReady()
    {
        if (owner.activity.adView != null)
            owner.activity.adView.setVisibility(View.VISIBLE);
    }
}
