/*
 * Inflates fragment_second and keeps its root and the pick-directory button, looked up once by id.
 * With attachToParent true, LayoutInflater returns parent rather than the inflated view, so root
 * is parent in that case.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellalor.syncpic.R;

/**
 * View binding of layout fragment_second (the receive screen).
 */
public final class FragmentSecondBinding {
    public final View root;
    public final Button buttonPickDirectory;

    private FragmentSecondBinding(View root) {
        this.root = root;
        this.buttonPickDirectory = root.findViewById(R.id.button_pick_directory);
    }

    public static FragmentSecondBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentSecondBinding(inflater.inflate(R.layout.fragment_second, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
