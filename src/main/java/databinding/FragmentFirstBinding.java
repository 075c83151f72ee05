/*
 * Inflates fragment_first and keeps its root and the start-share button, found once by id. parent
 * and attachToParent go straight to LayoutInflater, so when attachToParent is true, inflate
 * returns parent itself and root is then parent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellalor.syncpic.R;

/**
 * View binding of layout fragment_first (the send screen).
 */
public final class FragmentFirstBinding {
    public final View root;
    public final Button buttonStartShare;

    private FragmentFirstBinding(View root) {
        this.root = root;
        this.buttonStartShare = root.findViewById(R.id.button_start_share);
    }

    public static FragmentFirstBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentFirstBinding(inflater.inflate(R.layout.fragment_first, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
