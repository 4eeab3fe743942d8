/*
 * Shows the stored favourite apps as rows with a close icon, name, icon and scaled likes/place
 * labels, and filters them by name. mList is the caller's list, shared with the ArrayAdapter.
 * mTempList is the filter source: first a copy of the constructor list, then replaced by the
 * favourites read from SharedPreferences each time setList runs. Both setList and filter finish by
 * setting the empty-state text on the fragment tagged "FavouritesFragment" and then notifying the
 * view. A tap on a row's close icon hands the live list and that row's position to the activity's
 * delete alert.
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
import com.sydavia.seriousyaboutyfifabbhagj.OnControlledClickListener;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.FavouritesFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class FavouritesAdapter extends ArrayAdapter<SearchResult> {

	private Context mContext = null;
	private ArrayList<SearchResult> mList = new ArrayList<SearchResult>();
	/**
	 * The source that filter() copies from; it does not track later changes to mList.
	 */
	private ArrayList<SearchResult> mTempList = new ArrayList<SearchResult>();
	private LayoutInflater layoutInflater;
	private SharedPreferences sharedPref;

	public FavouritesAdapter(Context context, int resource,
			ArrayList<SearchResult> list) {
		super(context, resource, list);
		mContext = context;
		// Shared with the superclass, so in-place changes to mList are what the list view counts.
		mList = list;
		mTempList.addAll(mList);
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	static class ViewHolder {
		private TextView tvName;
		private ImageView ivClose;
		private SimpleDraweeView thumbnail;
		private TextView tvLikes;
		private TextView tvPlace;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_favourite, null);

			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.ivClose = (ImageView) convertView
					.findViewById(R.id.iv_close);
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
		// position is captured at bind time and indexes the current, possibly filtered, mList,
		// which is the list the alert receives.
		viewHolder.ivClose.setOnClickListener(new OnControlledClickListener() {
			@Override
			public void onControlledClick(View v) {
				((MainDirectoryActivity) mContext).showDeleteAlert(mList, position);
			}
		});
		viewHolder.thumbnail.setImageURI(Uri.parse(item.getIconUrl()));
		viewHolder.tvName.setText(item.getName());

		// changing the size of the drawable
		final ViewHolder holder = viewHolder;
		// Waits for layout so the label height is known, and removes itself after the first call.
		viewHolder.tvLikes.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Drawable drawable = mContext.getResources()
								.getDrawable(R.drawable.ic_heart);
						// For a 30px label the icon height is 30/2+4 = 19; a 36x24 icon then gets
						// width 19*36/24 = 28, since integer division drops the .5.
						drawable.setBounds(
								0,
								0,
								(((holder.tvLikes.getMeasuredHeight() / 2) + 4)
										* drawable.getIntrinsicWidth())
										/ drawable.getIntrinsicHeight(),
								((holder.tvLikes.getMeasuredHeight() / 2) + 4));
						holder.tvLikes.setCompoundDrawables(drawable, null,
								null, null);

						holder.tvLikes.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});

		// changing the size of the drawable
		viewHolder.tvPlace.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Drawable drawable = mContext.getResources()
								.getDrawable(R.drawable.ic_pin);
						// Same rule as the heart, applied to the pin icon.
						drawable.setBounds(
								0,
								0,
								(((holder.tvPlace.getMeasuredHeight() / 2) + 4)
										* drawable.getIntrinsicWidth())
										/ drawable.getIntrinsicHeight(),
								((holder.tvPlace.getMeasuredHeight() / 2) + 4));
						holder.tvPlace.setCompoundDrawables(drawable, null,
								null, null);

						holder.tvPlace.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});

		return convertView;
	}

	/**
	 * Replaces the displayed rows with those of list, in the list the base adapter counts, and
	 * reloads the filter source from SharedPreferences, so filter() draws from the stored
	 * favourites rather than from the list passed in.
	 */
	public void setList(ArrayList<SearchResult> list) {
		// The rows are copied first because list may be mList itself, and clearing mList before
		// addAll would then empty both.
		ArrayList<SearchResult> rows = new ArrayList<SearchResult>(list);
		mList.clear();
		mList.addAll(rows);
		// The filter source is reloaded from stored favourites, not taken from list.
		mTempList = FavouritesHelper.getFavourites(sharedPref);
		setInfoText();
		notifyDataSetChanged();
	}

	public void filter(String charText) {		
		// As elsewhere, matching is lowercase substring on the name; an empty string shows every
		// item in mTempList.
		charText = charText.toLowerCase();
		// mList is cleared in place, so the list the caller passed to the constructor is emptied
		// and refilled here.
		mList.clear();
		if (charText.length() == 0)
			mList.addAll(mTempList);
		else {
			for (SearchResult item : mTempList) {
				if (item.getName().toLowerCase().contains(charText))
					mList.add(item);
			}
		}
		setInfoText();
		notifyDataSetChanged();
	}
	
	/**
	 * Shows "No apps found" when mList is empty and clears the text otherwise; the fragment must
	 * be attached under this tag, since the lookup result is not null-checked.
	 */
	private void setInfoText() {
		FavouritesFragment fragment = (FavouritesFragment) ((MainDirectoryActivity) mContext).getSupportFragmentManager()
				.findFragmentByTag("FavouritesFragment");
		if(mList.size() == 0) {
			fragment.setInfoText("No apps found");
		}
		else {
			fragment.setInfoText("");
		}
	}
}
