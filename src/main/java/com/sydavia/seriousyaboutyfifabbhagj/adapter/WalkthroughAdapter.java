/*
 * Shows a fixed array of image resources as ViewPager pages. It inflates one walkthrough page per
 * position and uses the page view itself as that page's key.
 */
package com.sydavia.seriousyaboutyfifabbhagj.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sydavia.seriousyaboutyfifabbhagj.R;

public class WalkthroughAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private int[] list;

    public WalkthroughAdapter(Context c, int[] list) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so the layout params come from the container, then added to
        // the pager by hand below.
        View view = inflater.inflate(R.layout.item_walkthrough, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.iv_image);
        image.setImageResource(list[position]);
        ((ViewPager) container).addView(view);
        return view;
    }

    /**
     * The cast needs the walkthrough layout's root to be a RelativeLayout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
        // rebuilds all pages.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view as its key.
        return view == object;
    }

}
