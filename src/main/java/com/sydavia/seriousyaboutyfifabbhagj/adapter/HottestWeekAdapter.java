/*
 * Supplies ViewPager pages for a list of apps, inflating each page in instantiateItem and removing
 * it in destroyItem, with the page view as its own key object. Every page shows the name, the
 * icon, a favourite toggle, and like and place labels whose icons are sized after the first
 * layout. The toggle goes through the hosting MainDirectoryActivity and FavouritesHelper, flips
 * the item's flag and notifies. getItemPosition returns POSITION_NONE, so each notify rebuilds the
 * pages and the icons follow the flags, which updateList reloads from stored favourites.
 */
package com.sydavia.seriousyaboutyfifabbhagj.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.OnControlledClickListener;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;

import java.util.ArrayList;

public class HottestWeekAdapter extends PagerAdapter {
    /**
     * Must be a MainDirectoryActivity, since both click handlers cast it to one.
     */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference, so the count and the pages track changes the caller makes to this list.
     */
    private ArrayList<SearchResult> mList;
    private SharedPreferences sharedPref;

    public HottestWeekAdapter(Context mContext, ArrayList<SearchResult> list, SharedPreferences sharedPref) {
        this.mContext = mContext;
        this.sharedPref = sharedPref;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // attachToRoot is false because the page is added to the pager explicitly just before
        // returning.
        View itemView = inflater.inflate(R.layout.item_app_with_padding_all, container, false);

        final TextView tvName;
        final ImageView ivFavourite;
        final ImageView thumbnail;
        final TextView tvLikes, tvPlace;
        tvName = (TextView) itemView.findViewById(R.id.tv_name);
        ivFavourite = (ImageView) itemView.findViewById(R.id.iv_favourite);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        tvLikes = (TextView) itemView.findViewById(R.id.tv_likes);
        tvPlace = (TextView) itemView.findViewById(R.id.tv_place);

        // The pager only passes positions below getCount, so the index stays inside mList.
        final SearchResult item = mList.get(position);

        if (item.isFavourite()) {
            ivFavourite.setImageResource(R.drawable.ic_heart);
        } else {
            ivFavourite.setImageResource(R.drawable.ic_directory_unfavourite);
        }

        // Decides from the current flag, then flips it: a favourite is deregistered and removed,
        // and any other item is registered and added.
        ivFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when nothing is stored under that preference key, and it is passed to the
                // activity unchanged.
                String token = sharedPref.getString(mContext.getString(R.string.pref_gcm_token), null);
                if (item.isFavourite()) {
                    ((MainDirectoryActivity) mContext).deregisterDevice(token, item);
                    FavouritesHelper.removeFromFavourites(mContext, sharedPref, item);
                    item.setFavourite(false);
                } else {
                    ((MainDirectoryActivity) mContext).registerWithSydaVia(token, item);
                    FavouritesHelper.addToFavourites(mContext, sharedPref, item);
                    item.setFavourite(true);
                }
                // Together with POSITION_NONE, this re-creates the page so the toggle image is
                // chosen from the new flag.
                notifyDataSetChanged();
            }
        });

        tvName.setText(item.getName());
        thumbnail.setImageURI(Uri.parse(item.getIconUrl()));

        // The heart is sized once the label has a measured height, at half of it plus 4 px; for
        // example a 30 px label gives 19 px, with the width scaled to keep the icon's aspect.
        tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Drawable picture = mContext.getResources().getDrawable(R.drawable.ic_heart);
                    // Set the width and height according to your requirements as in the
                    // setBounds method
                    picture.setBounds(
                            0,
                            0,
                            picture.getIntrinsicWidth() * (tvLikes.getMeasuredHeight() / 2 + 4) / picture.getIntrinsicHeight(),
                            tvLikes.getMeasuredHeight() / 2 + 4);
                    tvLikes.setCompoundDrawables(picture, null, null, null);
                    // Now remove the listener if any
                    tvLikes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        // The pin on the place label is sized the same way, once.
        tvPlace.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Drawable picture = mContext.getResources().getDrawable(R.drawable.ic_pin);
                    // Set the width and height according to your requirements as in the
                    // setBounds method
                    picture.setBounds(
                            0,
                            0,
                            picture.getIntrinsicWidth() * (tvPlace.getMeasuredHeight() / 2 + 4) / picture.getIntrinsicHeight(),
                            tvPlace.getMeasuredHeight() / 2 + 4);
                    tvPlace.setCompoundDrawables(picture, null, null, null);
                    // Now remove the listener if any
                    tvPlace.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        // Only opens the item through the activity, and no list reload follows.
        View v = itemView.findViewById(R.id.holder_layout);
        v.setOnClickListener(new OnControlledClickListener() {
            @Override public void onControlledClick(View v) {
                ((MainDirectoryActivity) mContext).goToAppAndAddToRecentAndHistory(item);
            }
        });
        ((ViewPager) container).addView(itemView);

        // The view itself is the key object, matched by identity in isViewFromObject.
        return itemView;
    }

    /**
     * The cast expects the item layout's root to be a LinearLayout, the view that instantiateItem
     * returned.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity suffices because instantiateItem returns the page view itself.
        return view == object;
    }

    /**
     * POSITION_NONE makes every existing page count as changed, so notifyDataSetChanged destroys
     * and re-creates them all.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Overwrites each item's flag with whether its id is in the stored favourites, then triggers
     * one full page rebuild; with an empty list only the notify happens.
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
}
