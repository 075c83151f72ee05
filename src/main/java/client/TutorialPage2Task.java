package client;

import a5.m0_2;

import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.mellalor.syncpic.R;
import com.mellalor.syncpic.SelectFragment;

import p2.n_2;
import p2.o_2;
import q2.a_2;
import q2.b_2;

/**
 * Second tutorial step, created by the first page's listener. It highlights the start-client
 * button and attaches NsdDiscoveryStarter as its listener.
 */
public final class TutorialPage2Task extends m0_2 {
    public final SelectFragment fragment;
    public final TextPaint paint;

    @Override
    public final void f() {
        try {
            b_2 vTarget2 = new b_2(fragment.k().findViewById(R.id.button_start_client));
            FragmentActivity activity = fragment.k();
            n_2 ms = new n_2(activity);
            ms.setTarget(a_2.i);
            ViewGroup sCont = (ViewGroup) activity.findViewById(android.R.id.content);
            // As on the first page, the index equals the child count, so the overlay is appended
            // on top.
            int sCounts = sCont.getChildCount();
            n_2.b(ms, new o_2(activity.getResources(), activity.getTheme()));

            ms.setTarget(vTarget2);
            ms.setStyle(R.style.CustomShowcaseTheme4);
            ms.setContentTitle(fragment.getString(R.string.tips));
            n_2.a(ms, paint);
            ms.setContentText(fragment.getString(R.string.tutorialpage2));

            // Discovery starts only through this listener, not when the page is built.
            ms.setOnShowcaseEventListener(new NsdDiscoveryStarter(this));
            ms.setBlocksTouches(true);
            ms.setHideOnTouchOutside(true);
            int aniDur = n_2.P;
            sCont.addView(ms, sCounts);
            if (!ms.x.a()) {
                ms.g();
            } else {
                ms.setVisibility(View.GONE);
            }
            ms.g();

        } catch (Exception ex) {
            Log.e(fragment.logTag, "sv2 error:", ex);
        }
    }

    public TutorialPage2Task(SelectFragment f, TextPaint p) {
        super();
        fragment = f;
        paint = p;
    }
}
