/*
 * Holds the root view of activity_main and its toolbar and fab, each looked up once when the
 * layout is inflated. A view missing from the layout leaves its field null.
 */
package com.mellalor.syncpic.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellalor.syncpic.R;

/**
 * View binding of layout activity_main.
 */
public final class ActivityMainBinding {
    public final View root;
    public final Toolbar toolbar;
    public final FloatingActionButton fab;

    private ActivityMainBinding(View root) {
        this.root = root;
        this.toolbar = root.findViewById(R.id.toolbar);
        this.fab = root.findViewById(R.id.fab);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root comes back unattached and the caller has to place
        // it, for example as the content view.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return root;
    }
}
