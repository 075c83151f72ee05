/*
 * First step of a two-page tutorial. After a 200 ms pause it builds a ShowcaseView over the
 * activity's content view that highlights the button_start_server view with the tutorialpage1
 * text, and stores it on the SelectFragment. Hiding that overlay runs TutorialPage2Task, which
 * shows the second page and hands off to NsdDiscoveryStarter; the TextPaint made here is reused
 * for both pages. Any failure while building is logged and the tutorial stops there.
 */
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

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public final class TutorialPage1Runnable implements Runnable {
    public final SelectFragment fragment;

    public TutorialPage1Runnable(SelectFragment f) {
        fragment = f;
    }

    @Override
    public final void run() {
        SelectFragment f = fragment;

        try {
            // An interrupt during the pause is ignored and building goes ahead.
            Thread.sleep(200);
        } catch (Exception eExp) {
        }

        try {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(f.getResources().getDimension(R.dimen.abc_text_size_body_1_material));
            textPaint.setColor(Color.WHITE);
            ViewTarget vTarget1 = new ViewTarget(f.getActivity().findViewById(R.id.button_start_server));
            FragmentActivity activity = f.getActivity();
            ShowcaseView.Builder multiShowcase1 = new ShowcaseView.Builder(activity);
            multiShowcase1.setTarget(Target.NONE);
            ViewGroup sCont1 = activity.findViewById(android.R.id.content);
            // Passing the current child count to setParent puts the overlay after the existing
            // children, so it is drawn above them.
            int sCounts1 = sCont1.getChildCount();
            multiShowcase1.withHoloShowcase();
            multiShowcase1.setStyle(R.style.CustomShowcaseTheme3);
            multiShowcase1.setTarget(vTarget1);
            multiShowcase1.setContentTitle(f.getString(R.string.tips));
            multiShowcase1.setContentTextPaint(textPaint);
            multiShowcase1.setContentText(f.getString(R.string.tutorialpage1));

            // Touches are kept from the screen underneath, and a tap outside the highlight hides
            // the overlay, which fires the page-two listener.
            multiShowcase1.blockAllTouches();
            multiShowcase1.hideOnTouchOutside();
            multiShowcase1.setShowcaseEventListener(new TutorialPage2Task(f, textPaint));
            // Added to sCont1 and shown unless already shot.
            f.showcaseView = multiShowcase1.setParent(sCont1, sCounts1).build();
            f.showcaseView.forceTextPosition(ShowcaseView.BELOW_SHOWCASE);
            f.showcaseView.show();

        } catch (Exception ex) {
            Log.e(f.logTag, "sv1 ERR:", ex);
        }
    }
}
