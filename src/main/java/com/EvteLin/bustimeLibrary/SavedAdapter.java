/*
 * Binds a list of saved items to rows of the saved_item layout, showing each item's title in its
 * savedName text view.
 */
package com.EvteLin.bustimeLibrary;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SavedAdapter extends ArrayAdapter<SavedItem> {

    SavedItem[] data = null;
    private LayoutInflater inflater;

    public SavedAdapter(Context context, int textViewResourceId, List<SavedItem> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row carries its holder in the tag, so findViewById runs only when a row is
        // first inflated. A row passed in must have been built here, or the tag cast fails.
        View row = convertView;
        SavedItemHolder holder = null;
        SavedItem item = getItem(position);

        if(row != null)
        {
            holder = (SavedItemHolder) row.getTag();

        } else {
            row = inflater.inflate(R.layout.saved_item, parent, false);
            holder = new SavedItemHolder();
            holder.labelView = (TextView) row.findViewById(R.id.savedName);
            row.setTag(holder);
        }



        Log.d("test", String.valueOf(item.title));

        // The text is set on every call because a recycled row may still show another item's
        // title.
        holder.labelView.setText(item.title);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }


    private static class SavedItemHolder {
        private TextView labelView;
    }


}
