/*
 * Holds the views of a start screen with client and server buttons: the root ConstraintLayout, two
 * buttons and two text views are set once by the constructor into final public fields, and nothing
 * here inflates, finds or checks them, so callers must pass exactly the views they want bound.
 */
package views;

import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * View binding of layout fragment_zero (the start screen), built by SelectFragment.
 */
public final class FragmentSelectBinding {
    public final ConstraintLayout root;
    public final Button buttonStartClient;
    public final Button buttonStartServer;
    public final TextView textviewSeparator;
    public final TextView textviewZeroWifiName;

    public FragmentSelectBinding(ConstraintLayout root, Button buttonStartClient, Button buttonStartServer,
                                 TextView textviewSeparator, TextView textviewZeroWifiName) {
        this.root = root;
        this.buttonStartClient = buttonStartClient;
        this.buttonStartServer = buttonStartServer;
        this.textviewSeparator = textviewSeparator;
        this.textviewZeroWifiName = textviewZeroWifiName;
    }
}
