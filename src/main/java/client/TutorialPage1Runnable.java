package client;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.mellalor.syncpic.R;
import com.mellalor.syncpic.SelectFragment;

import p2.f_2;
import p2.n_2;
import p2.p;
import q2.a_2;
import q2.b_2;

/**
 * First tutorial step: highlights the start-server button. Its listener chains to
 * TutorialPage2Task for the start-client button.
 */
public final class TutorialPage1Runnable implements Runnable {
    public final SelectFragment fragment;

    public TutorialPage1Runnable(SelectFragment f) {
        fragment = f;
    }

    @Override
    public final void run() {
        SelectFragment f = fragment;

        try {
            // Waits 200 ms before building the overlay; an interruption only cuts the wait short.
            Thread.sleep(200);
        } catch (Exception eExp) {
        }

        // Any exception during setup is logged, and the tutorial then does not appear.
        try {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(f.getResources().getDimension(R.dimen.abc_text_size_body_1_material));
            textPaint.setColor(Color.WHITE);
            b_2 vTarget1 = new b_2(f.k().findViewById(R.id.button_start_server));
            FragmentActivity activity = f.k();
            n_2 multiShowcase1 = new n_2(activity);
            multiShowcase1.setTarget(a_2.i);
            ViewGroup sCont1 = (ViewGroup) activity.findViewById(android.R.id.content);
            // The child count is taken before adding, so the overlay is appended last and drawn
            // above existing content.
            int sCounts1 = sCont1.getChildCount();
            n_2.b(multiShowcase1, new f_2(activity.getResources(), activity.getTheme()));
            multiShowcase1.setStyle(R.style.CustomShowcaseTheme3);
            multiShowcase1.setTarget(vTarget1);
            multiShowcase1.setContentTitle(f.getString(R.string.tips));
            n_2.a(multiShowcase1, textPaint);
            multiShowcase1.setContentText(f.getString(R.string.tutorialpage1));

            multiShowcase1.setBlocksTouches(true);
            multiShowcase1.setHideOnTouchOutside(true);
            // The next page receives this same text paint, so both pages share text size and
            // colour.
            multiShowcase1.setOnShowcaseEventListener(new TutorialPage2Task(f, textPaint));
            int aniDur = n_2.P;
            sCont1.addView(multiShowcase1, sCounts1);
            if (!multiShowcase1.x.a()) {
                multiShowcase1.g();
            } else {
                multiShowcase1.setVisibility(View.GONE);
            }

            f.helper = multiShowcase1;
            p profile = multiShowcase1.t;
            profile.p = 3;
            multiShowcase1.E = true;
            multiShowcase1.invalidate();
            f.helper.g();

        } catch (Exception ex) {
            Log.e(f.logTag, "sv1 ERR:", ex);
        }
    }
}
