/*
 * Shows history entries as recycled rows with the name, the icon, how long ago each was last used,
 * and like and place labels with sized icons. getView reuses a ViewHolder kept in each row's tag
 * and fills it from mList. It also attaches one-shot layout listeners that size the label icons
 * once the labels are measured. Tapping a row asks the hosting MainDirectoryActivity to open the
 * item, then reloads history from preferences through resetList, which refills mList in reverse
 * and redraws.
 */
package com.sydavia.seriousyaboutyfifabbhagj.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.HistoryHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.OnControlledClickListener;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.TimeAgo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryAdapter extends ArrayAdapter<SearchResult> {

    /**
     * Must be a MainDirectoryActivity, since row clicks cast it to one.
     */
    private Context mContext = null;
    /**
     * This is the same list object handed to the ArrayAdapter superclass, so clearing or filling
     * it here changes what the adapter counts and shows.
     */
    private ArrayList<SearchResult> mList = new ArrayList<>();
    private LayoutInflater layoutInflater;
    /**
     * Default shared preferences, read again on each row click to load the history.
     */
    private SharedPreferences sharedPref;

    public HistoryAdapter(Context context, int resource, ArrayList<SearchResult> list) {
        super(context, resource, list);
        mContext = context;
        mList = list;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A row is inflated only when there is no recycled one, and its views are looked up once
        // and kept in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_history, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvLastUsed = (TextView) convertView.findViewById(R.id.tv_last_used);
            holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
            holder.tvLikes = (TextView) convertView.findViewById(R.id.tv_likes);
            holder.tvPlace = (TextView) convertView.findViewById(R.id.tv_place);
            holder.holderLayout = (LinearLayout) convertView.findViewById(R.id.holder_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SearchResult item = mList.get(position);
        holder.tvName.setText(item.getName());
        holder.thumbnail.setImageURI(Uri.parse(item.getIconUrl()));
        // The label spans two lines, with the relative time from TimeAgo under the heading.
        holder.tvLastUsed.setText("Last used:\n" + TimeAgo.getTimeAgo(item.getLastUsed()));

        // Measured height is zero until layout runs, so the heart is sized in a global layout
        // callback. A recycled row gets a new listener on each bind, and each listener removes
        // itself after its first call.
        holder.tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Height is half the label's measured height plus 4 px, and width keeps the
                    // drawable's aspect by multiplying before the integer division: a 40 px label
                    // and a 36x48 icon give height 24 and width 36*24/48 = 18.
                    Drawable picture = mContext.getResources().getDrawable(R.drawable.ic_heart);
                    // Set the width and height according to your requirements as in the
                    // setBounds method
                    picture.setBounds(
                            0,
                            0,
                            picture.getIntrinsicWidth() * (holder.tvLikes.getMeasuredHeight() / 2 + 4) / picture.getIntrinsicHeight(),
                            holder.tvLikes.getMeasuredHeight() / 2 + 4);
                    // setCompoundDrawables uses the bounds just set, not the intrinsic size, so
                    // the icon takes the computed size.
                    holder.tvLikes.setCompoundDrawables(picture, null, null, null);
                    // Now remove the listener if any
                    holder.tvLikes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        // Same sizing as the likes label, with the pin icon on the place label.
        holder.tvPlace.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Drawable picture = mContext.getResources().getDrawable(R.drawable.ic_pin);
                    // Set the width and height according to your requirements as in the
                    // setBounds method
                    picture.setBounds(
                            0,
                            0,
                            picture.getIntrinsicWidth() * (holder.tvPlace.getMeasuredHeight() / 2 + 4) / picture.getIntrinsicHeight(),
                            holder.tvPlace.getMeasuredHeight() / 2 + 4);
                    holder.tvPlace.setCompoundDrawables(picture, null, null, null);
                    // Now remove the listener if any
                    holder.tvPlace.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        // The item is opened first and history is reloaded after, so the rebuilt list picks up any
        // history change that call made.
        holder.holderLayout.setOnClickListener(new OnControlledClickListener() {
            @Override public void onControlledClick(View v) {
                ((MainDirectoryActivity) mContext).goToAppAndAddToRecentAndHistory(item);
                resetList(HistoryHelper.getHistory(sharedPref));
            }
        });
        return convertView;
    }

    /**
     * Copies the given list into mList instead of keeping it, reverses it so its last entry shows
     * at the top, then redraws; an empty list leaves the adapter empty.
     */
    public void resetList(ArrayList<SearchResult> list) {
        mList.clear();
        mList.addAll(list);
        Collections.reverse(mList);
        notifyDataSetChanged();
    }

    /**
     * Holds one row's views in its tag, so a recycled row is refilled without new lookups.
     */
    static class ViewHolder {

        private TextView tvName, tvLastUsed, tvLikes, tvPlace;
        private SimpleDraweeView thumbnail;
        private LinearLayout holderLayout;
    }

}
