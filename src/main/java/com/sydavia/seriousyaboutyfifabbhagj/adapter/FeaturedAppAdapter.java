/*
 * ViewPager adapter that builds one page per featured app, showing its name, icon, a favourite
 * heart and likes/place labels with scaled icons. A heart tap follows the same path as the browse
 * list: device registration change, stored favourites update, flag flip, redraw. A page tap opens
 * the app through the activity and then refreshes the recent app on the fragment tagged
 * "NewMainScreenFragment". updateList re-reads every item's flag from SharedPreferences, and
 * because getItemPosition always answers POSITION_NONE, each notifyDataSetChanged rebuilds every
 * page so the new flags show. The context must be a MainDirectoryActivity for the casts in the
 * click handlers.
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
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.NewMainScreenFragment;

import java.util.ArrayList;

public class FeaturedAppAdapter extends PagerAdapter {

	private Context mContext;
	private SharedPreferences sharedPref;
	private LayoutInflater inflater;
	/**
	 * Held by reference; getCount reads its size on each call.
	 */
	private ArrayList<SearchResult> mList;

	public FeaturedAppAdapter(Context context, ArrayList<SearchResult> list, SharedPreferences sharedPref) {
		mContext = context;
		this.sharedPref = sharedPref;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity check is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching so the layout params come from the container; the view is
		// added to the pager explicitly before returning.
		View itemView = inflater.inflate(R.layout.item_app_with_padding_all,
				container, false);

		TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
		final ImageView ivFavourite = (ImageView) itemView
				.findViewById(R.id.iv_favourite);
		ImageView thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
		final TextView tvLikes = (TextView) itemView.findViewById(R.id.tv_likes);
		final TextView tvPlace = (TextView) itemView.findViewById(R.id.tv_place);

		final SearchResult item = mList.get(position);
		if(item.isFavourite())
			ivFavourite.setImageResource(R.drawable.ic_heart);
		else
			ivFavourite
					.setImageResource(R.drawable.ic_directory_unfavourite);

		// The listener captures this page's item; notifyDataSetChanged here rebuilds pages through
		// POSITION_NONE so the heart redraws.
		ivFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String gcmToken = sharedPref.getString(
						mContext.getString(R.string.pref_gcm_token), null);
				if (item.isFavourite()) {
					((MainDirectoryActivity) mContext).deregisterDevice(gcmToken,
							item);
					FavouritesHelper
							.removeFromFavourites(mContext, sharedPref, item);
					item.setFavourite(false);
				} else {
					((MainDirectoryActivity) mContext).registerWithSydaVia(
							gcmToken, item);
					FavouritesHelper
							.addToFavourites(mContext, sharedPref, item);
					item.setFavourite(true);
				}
				notifyDataSetChanged();
			}
		});

		tvName.setText(item.getName());
		thumbnail.setImageURI(Uri.parse(item.getIconUrl()));

		// changing the size of the drawable
		tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Drawable drawable = mContext.getResources()
								.getDrawable(R.drawable.ic_heart);
						// Icon height is half the label height plus 4, and the width keeps the
						// aspect ratio: a 36px label and a 48x48 heart give 22x22.
						drawable.setBounds(
								0,
								0,
								(((tvLikes.getMeasuredHeight() / 2) + 4)
										* drawable.getIntrinsicWidth())
										/ drawable.getIntrinsicHeight(),
								((tvLikes.getMeasuredHeight() / 2) + 4));
						tvLikes.setCompoundDrawables(drawable, null,
								null, null);

						tvLikes.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});

		// changing the size of the drawable
		tvPlace.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Drawable drawable = mContext.getResources()
								.getDrawable(R.drawable.ic_pin);
						// Same sizing rule for the pin icon on the place label.
						drawable.setBounds(
								0,
								0,
								(((tvPlace.getMeasuredHeight() / 2) + 4)
										* drawable.getIntrinsicWidth())
										/ drawable.getIntrinsicHeight(),
								((tvPlace.getMeasuredHeight() / 2) + 4));
						tvPlace.setCompoundDrawables(drawable, null,
								null, null);

						tvPlace.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});

		// Opening the app must come before setRecentApp so the fragment reads the newly recorded
		// app; the fragment lookup is not null-checked.
		itemView.findViewById(R.id.holder_layout).setOnClickListener(new OnControlledClickListener() {
			@Override
			public void onControlledClick(View v) {
				((MainDirectoryActivity) mContext).goToAppAndAddToRecentAndHistory(item);
				NewMainScreenFragment fragment = (NewMainScreenFragment) ((MainDirectoryActivity) mContext).getSupportFragmentManager().findFragmentByTag("NewMainScreenFragment");
				fragment.setRecentApp();
			}
		});
		
		((ViewPager) container).addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((LinearLayout) object);
	}
	
	/**
	 * Sets each item's flag true exactly when its id is in the stored favourites, so a favourite
	 * added on another screen shows a heart here after this call.
	 */
	public void updateList() {
		for (int i = 0; i < mList.size(); i++) {
			if (FavouritesHelper.isInFavourites(mList.get(i).getId(),
					sharedPref))
				mList.get(i).setFavourite(true);
			else
				mList.get(i).setFavourite(false);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // Makes the pager treat every page as gone on notifyDataSetChanged, destroying and
	    // re-creating them, which is how changed flags reach pages already built.
	    return PagerAdapter.POSITION_NONE;
	}
}
