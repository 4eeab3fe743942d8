/*
 * Binds About entries to R.layout.item_about rows, setting each row's heading and body from the
 * entry at its position. The inflater is fetched once in the constructor and used only for rows
 * the list has not handed back for reuse.
 */
package com.sydavia.seriousyaboutyfifabbhagj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.model.About;

import java.util.ArrayList;

/**
 * List adapter for the About screen, one heading and body per row.
 */
public class AboutAdapter extends ArrayAdapter<About> {
    private LayoutInflater layoutInflater;

    public AboutAdapter(Context context, int resource, ArrayList<About> list) {
        super(context, resource, list);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps its views, and both texts are overwritten below, so no text from its
        // earlier position remains.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_about, parent, false);
        }
        About item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_heading)).setText(item.getHeading());
        ((TextView) convertView.findViewById(R.id.tv_body)).setText(item.getBody());
        return convertView;
    }
}
