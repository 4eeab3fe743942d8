/*
 * Binds search results into rows with a name, a remote thumbnail, a favourite heart and a distance
 * label. It also lets the list reorder them by drag and drop through the DragSortListener
 * callbacks. The heart is a toggle: it registers or deregisters the device for the item with the
 * stored GCM token via the hosting MainDirectoryActivity, updates the stored favourites, flips the
 * item's flag and redraws. A drop moves one element within the list that also backs the
 * ArrayAdapter, then redraws.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.customview.SwipeDragListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * Search result adapter that also handles drag-to-reorder, saving the new order as the favourites
 * list when the rows are the favourites.
 */
public class SearchBarResultAdapter extends ArrayAdapter<SearchResult> implements SwipeDragListView.DragSortListener {
    /**
     * Child views of one row, found once on inflation and kept as the row's tag for reuse.
     */
    static class ViewHolder {
        private TextView tvName;
        private TextView tvDistance;
        private SimpleDraweeView thumbnail;
        private RelativeLayout holder;
        private ImageView ivFavourite;
    }

    private Context mContext = null;
    private ArrayList<SearchResult> mList = new ArrayList<SearchResult>();
    private LayoutInflater layoutInflater;
    private SharedPreferences sharedPref;
    /**
     * Fixed at construction and read only by drop.
     */
    private boolean isFromFavourites;

    public SearchBarResultAdapter(Context _context, int resource,
            ArrayList<SearchResult> _list, boolean isFromFavourites) {
        super(_context, resource, _list);
        mContext = _context;
        mList = _list;
        sharedPref = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        this.isFromFavourites = isFromFavourites;
        layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        final ViewHolder holder;
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.item_search_bar_result, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
            holder.tvDistance = (TextView) rowView.findViewById(R.id.tv_distance);
            holder.thumbnail = (SimpleDraweeView) rowView.findViewById(R.id.thumbnail);
            holder.holder = (RelativeLayout) rowView.findViewById(R.id.search_result_holder);
            holder.ivFavourite = (ImageView) rowView.findViewById(R.id.iv_favourite);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        
        // Final so the heart listener, which is replaced on every bind, acts on this position's
        // item and not on one a recycled row showed earlier.
        final SearchResult item = mList.get(position);
        holder.tvName.setText(item.getName());
        holder.thumbnail.setImageURI(Uri.parse(item.getIconUrl()));
        if (item.isFavourite())
            holder.ivFavourite.setImageResource(R.drawable.ic_heart);
        else
            holder.ivFavourite.setImageResource(R.drawable.ic_directory_unfavourite);

        holder.ivFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is null if none is stored. The context must be a MainDirectoryActivity
                // for the casts below. The flag is read before being changed so the server call,
                // the stored favourites and the flag stay in step, and notifyDataSetChanged then
                // redraws the heart.
                String gcmToken = sharedPref.getString(mContext.getString(R.string.pref_gcm_token), null);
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

        // Waits for layout, since the measured height is 0 until then. It sizes the distance icon
        // to half the height plus 4 px while keeping its aspect ratio: a 30 px tall view and a
        // 20x40 icon give 19 px high and 20*19/40 = 9 px wide after integer division. It removes
        // itself so it runs once per bind.
        holder.tvDistance.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Drawable d = mContext.getResources().getDrawable(R.drawable.ic_distance);
                d.setBounds(0, 0, (d.getIntrinsicWidth() * ((holder.tvDistance.getMeasuredHeight() / 2) + 4)) / d.getIntrinsicHeight(), (holder.tvDistance.getMeasuredHeight() / 2) + 4);
                holder.tvDistance.setCompoundDrawables(d, null, null, null);
                holder.tvDistance.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return rowView;
    }

    @Override
    public void remove(int position) {
    }

    @Override
    public void drop(int from, int to) {
        // Dropping a row on its own position changes nothing, so nothing is saved or redrawn.
        if (from != to) {
            // Shifts the elements between from and to one step toward from, then places the moved
            // item at to. For [A,B,C,D,E], from 1 to 3 gives [A,C,D,B,E] and from 3 to 1 gives
            // [A,D,B,C,E]. Both indexes must be in range, or get and set throw.
            SearchResult item = mList.get(from);
            int i = from;
            int dir = from < to ? 1 : -1;
            while (i != to) {
                mList.set(i, mList.get(i + dir));
                i += dir;
            }
            mList.set(to, item);
            // Only a list built from the favourites is saved back as the favourites in its new
            // order; reordering search results leaves the stored favourites alone.
            if (isFromFavourites)
                FavouritesHelper.saveFavourites(mContext, sharedPref, mList);
            // Redraws once the list, and any saved favourites, hold the new order.
            notifyDataSetChanged();
        }
    }

    @Override
    public void drag(int from, int to) {
    }

}
