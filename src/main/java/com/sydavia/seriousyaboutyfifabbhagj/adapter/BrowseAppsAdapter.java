/*
 * Binds app search results into browse rows with name, icon, a favourite heart and likes/place
 * labels whose leading icons are scaled to the label height. Tapping the heart flips the favourite
 * state in three places, in this order: the activity's device registration for that app, the
 * favourites stored in SharedPreferences through FavouritesHelper, and the item's own flag. It
 * then redraws the list. Rows reuse their child views through a ViewHolder stored as the row's
 * tag. The click handler casts the context to MainDirectoryActivity, so the adapter must be built
 * with that activity.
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

public class BrowseAppsAdapter extends ArrayAdapter<SearchResult> {

	private Context mContext = null;
	private ArrayList<SearchResult> mList = new ArrayList<SearchResult>();
	private LayoutInflater layoutInflater;
	private SharedPreferences sharedPref;

	public BrowseAppsAdapter(Context context, int resource,
			ArrayList<SearchResult> list) {
		super(context, resource, list);
		mContext = context;
		// Kept by reference and shared with the superclass, so changes to item flags show up on
		// the next redraw.
		mList = list;
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	static class ViewHolder {
		private TextView tvName;
		private ImageView ivFavourite;
		private SimpleDraweeView thumbnail;
		private TextView tvLikes;
		private TextView tvPlace;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_browse_apps,
					null);

			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.ivFavourite = (ImageView) convertView
					.findViewById(R.id.iv_favourite);
			viewHolder.thumbnail = (SimpleDraweeView) convertView
					.findViewById(R.id.thumbnail);
			viewHolder.tvLikes = (TextView) convertView
					.findViewById(R.id.tv_likes);
			viewHolder.tvPlace = (TextView) convertView
					.findViewById(R.id.tv_place);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}		

		final SearchResult item = mList.get(position);
		// The icon is set on every bind because a recycled row may still show the previous item's
		// heart.
		if(item.isFavourite())
			viewHolder.ivFavourite.setImageResource(R.drawable.ic_heart);
		else
			viewHolder.ivFavourite
					.setImageResource(R.drawable.ic_directory_unfavourite);

		// A new listener is set on each bind so it captures this row's item and replaces the one
		// left by a recycled row.
		viewHolder.ivFavourite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//getting the string from shared preference
				String gcmToken = sharedPref.getString(
						mContext.getString(R.string.pref_gcm_token), null);
				// The branch is picked from the item's current flag, so a second tap undoes the
				// first; the token may be null if none is stored, and it is passed on as is.
				if (item.isFavourite()) {
					((MainDirectoryActivity) mContext).deregisterDevice(gcmToken, item);
					FavouritesHelper.removeFromFavourites(mContext, sharedPref, item);
					item.setFavourite(false);
				} else {
					((MainDirectoryActivity) mContext).registerWithSydaVia(gcmToken, item);
					FavouritesHelper.addToFavourites(mContext, sharedPref, item);
					item.setFavourite(true);
				}
				// Redraws so the heart icon reflects the flag just changed.
				notifyDataSetChanged();
			}
		});
		
		viewHolder.tvName.setText(item.getName());
		viewHolder.thumbnail
				.setImageURI(Uri.parse(item.getIconUrl()));
		
		//changing the size of the drawable
		final ViewHolder holder = viewHolder;
		// Waits for layout so the label has a measured height, then removes itself so the icon is
		// sized once per registration.
		viewHolder.tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
		            Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_heart);
		            // Height is half the label height plus 4 and width keeps the icon's aspect
		            // ratio, in integer math: a 40px label and a 48x48 icon give 24x24, and a
		            // 32x48 icon gives 16x24. setCompoundDrawables uses these bounds as set.
		            drawable.setBounds(
		                    0, 0,
		                    (((holder.tvLikes.getMeasuredHeight() / 2) + 4)
		                            * drawable.getIntrinsicWidth())
		                            / drawable.getIntrinsicHeight(), ((holder.tvLikes
		                            .getMeasuredHeight() / 2) + 4));
					holder.tvLikes.setCompoundDrawables(drawable, null, null, null);

					holder.tvLikes.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				}
	        });
		
		//changing the size of the drawable
		viewHolder.tvPlace.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Same sizing rule as the heart, applied to the pin icon on the place label.
					Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_pin);
		            drawable.setBounds(
		                    0, 0,
		                    (((holder.tvPlace.getMeasuredHeight() / 2) + 4)
		                            * drawable.getIntrinsicWidth())
		                            / drawable.getIntrinsicHeight(), ((holder.tvPlace
		                            .getMeasuredHeight() / 2) + 4));
					holder.tvPlace.setCompoundDrawables(drawable, null, null, null);

					holder.tvPlace.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				}
	        });
		
		return convertView;
	}
	
}
