/*
 * Relays a click on a row's child view to the parent ListView as an item click for the stored
 * position, passing 0 as the row id. If the parent is not a ListView, the cast throws and the
 * click is ignored.
 */
package com.mellalor.syncpic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public final class ItemClickListener implements View.OnClickListener
{
    private final ViewGroup parent;
    private final int position;

    public ItemClickListener(ViewGroup parent, int position)
    {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            ListView listView = (ListView) parent;
            listView.performItemClick(view, position, 0);
        }
        catch (Exception ex)
        {
        
        }
    }
}
