/*
 * Adapts the shared Vector of nodes to list rows, each showing a thumbnail, a name with a grey
 * size line, and either a delete icon or a download-status icon. getCount and getItem read nodes
 * directly rather than the ArrayAdapter's own storage, so rows reflect the vector's current
 * contents. viewMode 1 selects the delete icon; any other value shows the status icon. Taps on the
 * thumbnail and on the delete icon are forwarded to the ListView as item clicks through
 * ItemClickListener.
 */
package com.mellalor.syncpic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class FileListAdapter extends ArrayAdapter
{
    public Vector<Node> nodes;
    public String logTag = "_FileListAdapter";
    public Context context;

    /**
     * 1 shows the delete icon and makes it clickable. Any other value shows the download-status
     * icon instead.
     */
    public int viewMode = 1;

    @Override
    public int getCount()
    {
        // A null nodes makes size throw, so the list shows zero rows.
        try { return nodes.size(); }
        catch (Exception ex)
        {
            return 0;
        }
    }

    @Override
    public Object getItem(int position)
    {
        Node n = null;
        // An out-of-range position or a null list yields null instead of throwing.
        try { n =  nodes.get(position); }
        catch (Exception e) { }
        return n;
    }

    /**
     * The view handed to the list's item listener is the tapped child view, not the whole row.
     */
    public final void bindItemClick(View result, int position, ViewGroup parent)
    {
        result.setOnClickListener(new ItemClickListener(parent, position));
    }

    public FileListAdapter(Context context, Vector<Node> fileList)
    {
        // The ArrayAdapter itself holds no items. Counts and items come from nodes through the
        // overrides above.
        super(context, R.layout.listview);

        this.nodes = fileList;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            // Rows are recycled, so every piece of view state below is set again on each call,
            // including both icons' visibility.
            if (convertView == null)
            {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview, parent, false);
            }

            ImageView imgThumbnail = convertView.findViewById(R.id.img_thumbnail);
            TextView details = convertView.findViewById(R.id.tv_details);

            Node node = nodes.get(position);
            if (node == null)
                return null;

            RequestCreator picasso;

            // prefer to show from cached disk storage
            if (node.mTmpLocation != null && !node.mTmpLocation.isEmpty())
            {
                // mTmpLocation is set by the download step and blanked by the copy to the picked
                // folder, after which mUri points at the copied document.
                picasso = Picasso.get().load(Uri.fromFile(new File(node.mTmpLocation)));
                picasso.placeholder(R.drawable.fileicon);
                picasso.resize(230, 230);
            }
            else
            {
                picasso = Picasso.get().load(node.mUri);
                picasso.placeholder(R.drawable.fileicon);
                picasso.resize(230, 230);
            }

            // resize with centerInside scales the image to fit within 230 by 230 pixels, keeping
            // its aspect ratio.
            picasso.centerInside();
            picasso.into(imgThumbnail, null);
            ImageView imageDelete = convertView.findViewById(R.id.img_delete);
            TextView downloadStatus = convertView.findViewById(R.id.tv_download_status);
            ImageView imageDownloadStatus = convertView.findViewById(R.id.img_download_status);

            if (viewMode == 1)
            {
                picasso = Picasso.get().load(R.drawable.delete);
                picasso.resize(250, 250);
                picasso.centerInside();
                picasso.into(imageDelete, null);
    
                imageDelete.setVisibility(View.VISIBLE);
                imageDownloadStatus.setVisibility(View.GONE);
            }
            else
            {
                imageDelete.setVisibility(View.GONE);
                imageDownloadStatus.setVisibility(View.VISIBLE);

                Drawable icon = (node.mDownloadStatus == Node.DownloadStatus.DOWNLOADED ?
                    context.getResources().getDrawable(R.drawable.downloaded, null) :
                    context.getResources().getDrawable(R.drawable.downloading, null));
                imageDownloadStatus.setImageDrawable(icon);
            }

            // Example: for v1 a.jpg, both spans start at index 5, the newline, so the whole size
            // line is drawn at 90 percent size in grey.
            String v1 = node.mUrl;
            String newline = System.lineSeparator();
            String v2 = Helper.formatSize(node.mFileSize) + " " + context.getResources().getString(R.string.nbytes);
            SpannableString str2 = new SpannableString(v1 + newline + v2);
            str2.setSpan(new RelativeSizeSpan(0.9f), v1.length(), str2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set size
            str2.setSpan(new ForegroundColorSpan(Color.GRAY), v1.length(), str2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set color
            details.setTextSize(16);
            details.setText(str2, TextView.BufferType.SPANNABLE);

            // The delete icon is bound only in viewMode 1, when it is visible. The thumbnail is
            // bound in every mode.
            if (viewMode == 1)
                bindItemClick(imageDelete, position, parent);
            bindItemClick(imgThumbnail, position, parent);

            return convertView;
        }
        catch (Exception ex)
        {
            Log.e(logTag, "FileListAdapter Error:", ex);
        }

        // Any exception while building the row is logged, and null is returned.
        return null;
    }
}
