/*
 * Builds the rows of a menu list, each showing an item's label and icon, with one row marked as
 * checked and an optional red notification dot on one row. The host sets the checked row and the
 * dot through the two setters. Each setter stores the value and calls notifyDataSetChanged, so
 * every visible row is bound again through getView.
 */
package com.sydavia.seriousyaboutyfifabbhagj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.model.ItemMenu;

import java.util.ArrayList;

public class ItemMenuListAdapter extends ArrayAdapter<ItemMenu> {
    /**
     * Holds a row's child views. They are found once when the row is inflated and kept as the
     * row's tag, so a recycled row skips the lookups.
     */
    static class ViewHolder {
        private TextView option;
        private ImageView image;
        private ImageView indicator;
        private ImageView imageIndicator;
    }

    private Context mContext;
    private LayoutInflater layoutInflater;
    private ArrayList<ItemMenu> mList;
    private boolean isShowIndicator;
    /**
     * Starts at 0, so the first row is drawn as checked until setCheckedItem is called.
     */
    private int checkedItem;

    public ItemMenuListAdapter(Context _context, int resource,
            ArrayList<ItemMenu> _list) {
        super(_context, resource, _list);
        mContext = _context;
        mList = _list;
        layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        ViewHolder holder;
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.item_menu, null);
            holder = new ViewHolder();
            holder.option = (TextView) rowView.findViewById(R.id.text);
            holder.image = (ImageView) rowView.findViewById(R.id.image);
            holder.indicator = (ImageView) rowView.findViewById(R.id.indicator);
            holder.imageIndicator = (ImageView) rowView.findViewById(R.id.image_indicator);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        ItemMenu item = mList.get(position);
        holder.option.setText(item.getMenuString());
        holder.image.setImageResource(item.getMenuIcon());

        // Both branches set both filters because a recycled row may still carry the other state's
        // tint. The checked row tints its icon with the main color and clears the indicator's
        // tint; every other row clears the icon tint and paints the indicator white.
        if (checkedItem == position) {
            holder.image.setColorFilter(mContext.getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);
            holder.indicator.setColorFilter(null);
        } else {
            holder.image.setColorFilter(null);
            holder.indicator.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        
        // A new drawable is set on every bind, so a row reused at another position drops any dot
        // it showed before. Only position 4 gets the red oval with a white 4 px stroke, and only
        // while the flag is on.
        GradientDrawable indicator = new GradientDrawable();
        if(position == 4 && isShowNotificationIndicator()) {
            indicator.setShape(GradientDrawable.OVAL);
            indicator.setColor(Color.rgb(255, 0, 0));
            indicator.setCornerRadius(5);
            indicator.setStroke(4, Color.rgb(255, 255, 255));
        }
        holder.imageIndicator.setImageDrawable(indicator);

        return rowView;
    }
    
    public boolean isShowNotificationIndicator(){
        return isShowIndicator;
    }
    
    public void setNotificationIndicator(boolean showIndicator){
        isShowIndicator = showIndicator;
        notifyDataSetChanged();
    }

    public void setCheckedItem(int _position) {
        checkedItem = _position;
        notifyDataSetChanged();
    }
}
