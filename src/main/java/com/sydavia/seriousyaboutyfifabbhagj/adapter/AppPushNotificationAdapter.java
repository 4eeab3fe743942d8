/*
 * Binds a list of push notifications into rows that show the sending app's icon and name, the
 * message and a relative sent time, and filters those rows by app name. The constructor keeps the
 * caller's list as the live list that the ArrayAdapter counts, and copies its contents into a
 * second list that serves as the filter source. filter() rebuilds the live list from that copy,
 * then sets or clears an empty-state message on the fragment tagged "NotificationsFragment" before
 * notifying the view. filter() casts the context to MainDirectoryActivity, so the adapter must be
 * built with that activity.
 */
package com.sydavia.seriousyaboutyfifabbhagj.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.OnControlledClickListener;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.TimeAgo;
import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.NotificationsFragment;
import com.sydavia.seriousyaboutyfifabbhagj.model.AppPushNotification;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AppPushNotificationAdapter extends ArrayAdapter<AppPushNotification>{

	private Context mContext = null;
	private ArrayList<AppPushNotification> mList = new ArrayList<AppPushNotification>();
	/**
	 * Filled only in the constructor, so items added to the live list later are never searched by
	 * filter().
	 */
	private ArrayList<AppPushNotification> mTempList = new ArrayList<AppPushNotification>();
	private LayoutInflater layoutInflater;
	private SharedPreferences sharedPref;
	
	public AppPushNotificationAdapter(Context context, int resource, ArrayList<AppPushNotification> list) {
		super(context, resource, list);		
		mContext = context;
		// The same list object is handed to the superclass, so clearing or refilling mList changes
		// the count the ArrayAdapter reports.
		mList = list;
		mTempList.addAll(mList);
		sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Holds the row's child views, looked up once per inflated row and kept as the row's tag so
	 * recycled rows skip findViewById.
	 */
	static class ViewHolder {	
		private TextView tvName;
		private ImageView ivClose;
		private SimpleDraweeView thumbnail;
		private TextView tvSent;
		private TextView tvMessage;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.item_app_push_notification, null);

			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.ivClose = (ImageView) convertView.findViewById(R.id.iv_close);
			viewHolder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
			viewHolder.tvSent = (TextView) convertView.findViewById(R.id.tv_sent);
			viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final AppPushNotification item = mList.get(position);
		// The close icon is hidden on every bind, including recycled rows.
		viewHolder.ivClose.setVisibility(View.GONE);
		viewHolder.ivClose.setOnClickListener(new OnControlledClickListener() {
			@Override
			public void onControlledClick(View arg0) {
			}
		});
				
		viewHolder.thumbnail.setImageURI(Uri.parse(item.getItem().getIconUrl()));
		viewHolder.tvName.setText(item.getItem().getName());
		viewHolder.tvMessage.setText(item.getMessage());
		// sentOn is a string, so it is turned into milliseconds first and then into a relative
		// phrase.
		viewHolder.tvSent.setText(TimeAgo.getTimeAgo(TimeAgo.convertStringToMillis(item.getSentOn())));

		return convertView;
	}
	
	/**
	 * Matching is a case-insensitive substring test on the app name, so "ma" matches "Maps"; an
	 * empty string restores every snapshot item. charText must not be null.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase();
		mList.clear();
		if (charText.length() == 0)
			mList.addAll(mTempList);
		else {
			for (AppPushNotification item : mTempList) {
				if (item.getItem().getName().toLowerCase().contains(charText))
					mList.add(item);
			}
		}
		// The fragment must be attached under this tag, since its lookup result is used without a
		// null check.
		NotificationsFragment fragment = (NotificationsFragment) ((MainDirectoryActivity) mContext).getSupportFragmentManager()
				.findFragmentByTag("NotificationsFragment");
		if(mList.size() == 0) {
			fragment.setInfoText("No apps found");
		}
		else {
			fragment.setInfoText("");
		}
		// Needed after mutating mList so the list view re-reads the count and rebinds visible
		// rows.
		notifyDataSetChanged();
	}
	
	/**
	 * Indexes the current, possibly filtered, list, so the position matches the row on screen.
	 */
	public SearchResult getSearchResultItem(int position) {
		return mList.get(position).getItem();
	}
}
