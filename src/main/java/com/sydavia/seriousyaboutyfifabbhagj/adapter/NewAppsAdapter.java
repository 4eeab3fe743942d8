/*
 * Binds a list of search results into rows showing a name, a remote thumbnail, a favourite heart,
 * and likes and place labels whose icons are scaled to the text. Tapping the heart flips the
 * item's favourite state. It asks the hosting MainDirectoryActivity to register or deregister the
 * device for that item with the stored GCM token, updates the stored favourites through
 * FavouritesHelper, sets the item's flag and redraws. updateList rereads the stored favourites and
 * resets each item's flag, for when they changed outside this adapter.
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

public class NewAppsAdapter extends ArrayAdapter<SearchResult> {
    /**
     * Child views of one row, found once on inflation and kept as the row's tag for reuse.
     */
    static class ViewHolder {
        private TextView tvName;
        private ImageView ivFavourite;
        private SimpleDraweeView thumbnail;
        private TextView tvLikes;
        private TextView tvPlace;
    }

    private Context mContext = null;
    private LayoutInflater layoutInflater;
    private ArrayList<SearchResult> mList = new ArrayList<SearchResult>();
    private SharedPreferences sharedPref;

    public NewAppsAdapter(Context _context, int resource,
            ArrayList<SearchResult> _list) {
        super(_context, resource, _list);
        mContext = _context;
        mList = _list;
        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        final ViewHolder holder;
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.item_app_with_padding_top_bottom, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
            holder.ivFavourite = (ImageView) rowView.findViewById(R.id.iv_favourite);
            holder.thumbnail = (SimpleDraweeView) rowView.findViewById(R.id.thumbnail);
            holder.tvLikes = (TextView) rowView.findViewById(R.id.tv_likes);
            holder.tvPlace = (TextView) rowView.findViewById(R.id.tv_place);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Final so the click listener below acts on this position's result. The listener is
        // replaced on every bind, so a recycled row never toggles the result it showed earlier.
        final SearchResult item = mList.get(position);

        if (item.isFavourite())
            holder.ivFavourite.setImageResource(R.drawable.ic_heart);
        else
            holder.ivFavourite.setImageResource(R.drawable.ic_directory_unfavourite);

        holder.ivFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is null when none has been stored under this key, and it is passed on
                // as is. The casts need the adapter to be built with a MainDirectoryActivity, or
                // they throw.
                String gcmToken = sharedPref.getString(mContext.getString(R.string.pref_gcm_token), null);
                // Checks the flag before changing it: a favourite is deregistered and removed, and
                // anything else is registered and added. The flag is flipped last, so the redraw
                // shows the new heart.
                if (item.isFavourite()) {
                    ((MainDirectoryActivity) mContext).deregisterDevice(
                            gcmToken, item);
                    FavouritesHelper.removeFromFavourites(mContext, sharedPref,
                            item);
                    item.setFavourite(false);
                } else {
                    ((MainDirectoryActivity) mContext).registerWithSydaVia(
                            gcmToken, item);
                    FavouritesHelper.addToFavourites(mContext, sharedPref,
                            item);
                    item.setFavourite(true);
                }
                notifyDataSetChanged();
            }
        });

        holder.tvName.setText(item.getName());
        holder.thumbnail.setImageURI(Uri.parse(item.getIconUrl()));

        // Sizing waits for a layout pass because the measured height is 0 before one.
        holder.tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Drawable d = mContext.getResources().getDrawable(R.drawable.ic_heart);
                // The icon is half the text view's measured height plus 4 px tall, and its width
                // keeps the drawable's aspect ratio using integer division. For example, a 40 px
                // tall view and a 48x48 icon give 24 px high and 48*24/48 = 24 px wide.
                d.setBounds(0, 0, (d.getIntrinsicWidth() * ((holder.tvLikes.getMeasuredHeight()/2)+4)) / d.getIntrinsicHeight(), (holder.tvLikes.getMeasuredHeight()/2)+4);
                holder.tvLikes.setCompoundDrawables(d, null, null, null);
                // Removes itself after the first run so the icon is not rebuilt on every later
                // layout pass.
                holder.tvLikes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        holder.tvPlace.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Same sizing as the likes icon, using the pin drawable for the place label.
                Drawable d = mContext.getResources().getDrawable(R.drawable.ic_pin);
                d.setBounds(0, 0, (d.getIntrinsicWidth() * ((holder.tvPlace.getMeasuredHeight()/2)+4)) / d.getIntrinsicHeight(), (holder.tvPlace.getMeasuredHeight()/2)+4);
                holder.tvPlace.setCompoundDrawables(d, null, null, null);
                holder.tvPlace.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return rowView;
    }

    public void updateList() {
        // Sets each flag to true or false from the stored favourites by id. This way both newly
        // added and newly removed favourites show correctly after the redraw.
        for (int i = 0; i < mList.size(); i++) {
            if (FavouritesHelper.isInFavourites(mList.get(i).getId(),
                    sharedPref))
                mList.get(i).setFavourite(true);
            else
                mList.get(i).setFavourite(false);
        }
        notifyDataSetChanged();
    }
}
