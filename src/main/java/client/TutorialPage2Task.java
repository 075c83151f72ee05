/*
 * Shows the second tutorial page once the first overlay is hidden. It places a ShowcaseView over
 * the activity content view that highlights the button_start_client view with the tutorialpage2
 * text, drawn with the TextPaint passed from page one. Its listener is an NsdDiscoveryStarter
 * holding this task, through which it reaches the same SelectFragment to begin service discovery
 * when this page closes. Errors while building are logged, and then neither the page nor discovery
 * happens.
 */
package client;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.mellalor.syncpic.R;
import com.mellalor.syncpic.SelectFragment;


public final class TutorialPage2Task extends SimpleShowcaseEventListener {
    public final SelectFragment fragment;
    public final TextPaint paint;

    @Override
    public final void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        try {
            ViewTarget vTarget2 = new ViewTarget(fragment.getActivity().findViewById(R.id.button_start_client));
            FragmentActivity activity = fragment.getActivity();
            ShowcaseView.Builder ms = new ShowcaseView.Builder(activity);
            ms.setTarget(Target.NONE);
            ViewGroup sCont = activity.findViewById(android.R.id.content);
            // As on page one, the child count makes the overlay the topmost child; unlike page
            // one, the built view is not stored on the fragment.
            int sCounts = sCont.getChildCount();
            ms.withNewStyleShowcase();

            ms.setTarget(vTarget2);
            ms.setStyle(R.style.CustomShowcaseTheme4);
            ms.setContentTitle(fragment.getString(R.string.tips));
            ms.setContentTextPaint(paint);
            ms.setContentText(fragment.getString(R.string.tutorialpage2));

            ms.setShowcaseEventListener(new NsdDiscoveryStarter(this));
            ms.blockAllTouches();
            ms.hideOnTouchOutside();
            // Added to sCont and shown unless already shot.
            ms.setParent(sCont, sCounts).build().show();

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
