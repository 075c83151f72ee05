/*
 * Makes the activity's ad view visible once an ad has loaded, reaching it through the callback's
 * activity field.
 */
package com.mellalor.syncpic;

import android.view.View;

import com.google.android.gms.ads.AdListener;

public final class ShowViewTask extends AdListener
{
    public final MainActivity.MainActivityCallback owner;
    public ShowViewTask(MainActivity.MainActivityCallback ctx)
    {
        owner = ctx;
    }

    @Override
    public final void onAdLoaded()
    {
        if (owner.activity.adView != null)
            owner.activity.adView.setVisibility(View.VISIBLE);
    }
}
