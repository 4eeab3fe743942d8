/*
 * Supplies ViewPager pages for a list of apps. Each page is inflated fresh in instantiateItem and
 * removed in destroyItem, and the page view itself is the key object. A page shows the name, the
 * icon, a favourite toggle, and like and place labels whose icons are sized once laid out. The
 * toggle registers or deregisters through the hosting MainDirectoryActivity, updates
 * FavouritesHelper and the item's flag, then calls notifyDataSetChanged. Because getItemPosition
 * answers POSITION_NONE, that call makes the pager rebuild its pages with the new icons, and
 * updateList triggers the same rebuild after reloading the flags.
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

public class HottestTodayAdapter extends PagerAdapter {
    /**
     * Must be a MainDirectoryActivity, since the click handlers cast it to one.
     */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Kept by reference, so getCount and the pages follow any change made to the caller's list.
     */
    private ArrayList<SearchResult> mList;
    private SharedPreferences sharedPref;

    /**
     * Reporting every page as gone makes notifyDataSetChanged destroy and re-create all current
     * pages rather than keep them, and that is how the favourite icons are refreshed.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public HottestTodayAdapter(Context mContext, ArrayList<SearchResult> list, SharedPreferences sharedPref) {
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
        // Inflated without attaching, because the page is added to the pager by hand at the end of
        // this method.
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

        // The position comes from the pager and stays below getCount, so it indexes within mList.
        final SearchResult item = mList.get(position);

        if (item.isFavourite()) {
            ivFavourite.setImageResource(R.drawable.ic_heart);
        } else {
            ivFavourite.setImageResource(R.drawable.ic_directory_unfavourite);
        }

        // The flag is read before it is flipped, and the token is null if nothing was stored under
        // that key.
        ivFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // With POSITION_NONE this rebuilds the page, so the heart or the outline is chosen
                // again from the flipped flag.
                notifyDataSetChanged();
            }
        });

        tvName.setText(item.getName());
        thumbnail.setImageURI(Uri.parse(item.getIconUrl()));

        // Measured height is zero before layout, so sizing waits for the first global layout and
        // the listener then removes itself. A 40 px label gets a heart 24 px high, with the width
        // scaled by the icon's aspect.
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

        // Same one-shot sizing, with the pin on the place label.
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

        // The click on holder_layout only asks the activity to open the item, and nothing is
        // reloaded here afterwards.
        View v = itemView.findViewById(R.id.holder_layout);
        v.setOnClickListener(new OnControlledClickListener() {
            @Override public void onControlledClick(View v) {
                ((MainDirectoryActivity) mContext).goToAppAndAddToRecentAndHistory(item);
            }
        });
        ((ViewPager) container).addView(itemView);

        // The returned view is the key object, and isViewFromObject compares it by identity.
        return itemView;
    }

    /**
     * The object is the view returned by instantiateItem, and the cast requires the inflated
     * layout's root to be a LinearLayout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    /**
     * Sets each flag from the stored favourites, then rebuilds every page through POSITION_NONE;
     * an empty list only notifies.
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
