/*
 * Binds ranked apps to recycled rows that show the name, the icon, a favourite toggle, and like
 * and place labels whose icons are sized after layout. getView keeps a ViewHolder in each row's
 * tag and uses the item's favourite flag to choose the heart or the outline image. Tapping the
 * toggle registers or deregisters through the hosting MainDirectoryActivity, updates stored
 * favourites via FavouritesHelper, flips the flag and redraws. updateList reads stored favourites
 * again for every item so the flags match preferences.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HottestMonthAdapter extends ArrayAdapter<SearchResult> {

    /**
     * Must be a MainDirectoryActivity, because the favourite click casts it to one.
     */
    private Context mContext = null;
    /**
     * Shares the list given to the superclass, so the flag changes made by updateList land on the
     * items the adapter shows.
     */
    private ArrayList<SearchResult> mList = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private SharedPreferences sharedPref;

    public HottestMonthAdapter(Context context, int resource, ArrayList<SearchResult> list) {
        super(context, resource, list);
        mContext = context;
        mList = list;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflated only for a new row; otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_app_with_padding_top_bottom, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivFavourite = (ImageView) convertView.findViewById(R.id.iv_favourite);
            holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
            holder.tvLikes = (TextView) convertView.findViewById(R.id.tv_likes);
            holder.tvPlace = (TextView) convertView.findViewById(R.id.tv_place);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SearchResult item = mList.get(position);

        // The icon follows the item's in-memory flag, not preferences, and updateList is what
        // brings the two into line.
        if (item.isFavourite()) {
            holder.ivFavourite.setImageResource(R.drawable.ic_heart);
        } else {
            holder.ivFavourite.setImageResource(R.drawable.ic_directory_unfavourite);
        }

        // Each bind replaces the previous listener, so a recycled row acts on the item it now
        // shows.
        holder.ivFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is null when nothing is stored under that key, and it is passed on as
                // it is.
                String token = sharedPref.getString(mContext.getString(R.string.pref_gcm_token), null);
                // The branch is chosen from the flag before it is flipped: a favourite is
                // deregistered and removed, and any other item is registered and added.
                if (item.isFavourite()) {
                    ((MainDirectoryActivity) mContext).deregisterDevice(token, item);
                    FavouritesHelper.removeFromFavourites(mContext, sharedPref, item);
                    item.setFavourite(false);
                } else {
                    ((MainDirectoryActivity) mContext).registerWithSydaVia(token, item);
                    FavouritesHelper.addToFavourites(mContext, sharedPref, item);
                    item.setFavourite(true);
                }
                // Redraws so getView runs again and picks the icon that matches the new flag.
                notifyDataSetChanged();
            }
        });

        holder.tvName.setText(item.getName());
        holder.thumbnail.setImageURI(Uri.parse(item.getIconUrl()));

        // Sizing waits for layout because the measured height is zero before it. A 40 px label
        // gets a heart 24 px high, with the width scaled by the drawable's aspect using integer
        // division.
        holder.tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Drawable picture = mContext.getResources().getDrawable(R.drawable.ic_heart);
                    // Set the width and height according to your requirements as in the
                    // setBounds method
                    picture.setBounds(
                            0,
                            0,
                            picture.getIntrinsicWidth() * (holder.tvLikes.getMeasuredHeight() / 2 + 4) / picture.getIntrinsicHeight(),
                            holder.tvLikes.getMeasuredHeight() / 2 + 4);
                    holder.tvLikes.setCompoundDrawables(picture, null, null, null);
                    // Now remove the listener if any
                    holder.tvLikes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        // Same one-shot sizing, with the pin on the place label.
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
        return convertView;
    }

    /**
     * Sets each item's flag to whether its id is among the stored favourites, overwriting any flag
     * set earlier, then redraws once; an empty list only redraws.
     */
    public void updateList() {
        for (int i = 0; i < mList.size(); i++) {
            if (FavouritesHelper.isInFavourites(mList.get(i).getId(), sharedPref)) {
                mList.get(i).setFavourite(true);
            } else {
                mList.get(i).setFavourite(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holds one row's views in its tag.
     */
    static class ViewHolder {

        private TextView tvName, tvLikes, tvPlace;
        private ImageView ivFavourite;
        private SimpleDraweeView thumbnail;
    }

}
