/*
 * Three-page walkthrough. It fills a custom pager with three images, binds a circle indicator to
 * it and turns on the pager's fade animation. As the user swipes, it swaps a title and description
 * to match the page index. A skip button navigates the host activity to its main screen, and the
 * header is set to "Walkthrough" with the search bar hidden.
 */
package com.sydavia.seriousyaboutyfifabbhagj.fragments.directory;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.seriousyaboutyfifabbhagj.MainDirectoryActivity;
import com.sydavia.seriousyaboutyfifabbhagj.OnControlledClickListener;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.adapter.WalkthroughAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.customview.KKViewPager;

import me.relex.circleindicator.CircleIndicator;

public class WalkthroughFragment extends Fragment {

    private View rootView;
    private Activity act;

    private KKViewPager viewPager;
    /**
     * Drawable ids for the pages. The switch in onPageScrolled has text only for indexes 0 to 2,
     * so it must change along with this array.
     */
    private int[] list = new int[] {R.drawable.walkthrough_1, R.drawable.walkthrough_2, R.drawable.walkthrough_3};

    public WalkthroughFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_directory_walkthrough, container, false);
        act = getActivity();
        ((MainDirectoryActivity) act).setHeaderPlaceHolder(0);
        ((MainDirectoryActivity) act).setHeaderTitle("Walkthrough");
        ((MainDirectoryActivity) act).hideSearchBar();

        viewPager = (KKViewPager) rootView.findViewById(R.id.viewpager);
        CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);

        final TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        final TextView tvInfo = (TextView) rootView.findViewById(R.id.tv_info);

        // Pages come from the adapter built on the three drawables above.
        viewPager.setAdapter(new WalkthroughAdapter(act, list));

        viewPager.setAnimationEnabled(true);
        viewPager.setFadeEnabled(true);
        viewPager.setFadeFactor(0.6f);

        // Bound after setAdapter, so the pager already holds its pages when the indicator
        // attaches.
        indicator.setViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The text is set in onPageScrolled, not onPageSelected, so it updates while a
                // drag is still in progress. Position is the leftmost visible page, so dragging
                // from page 1 toward page 2 keeps page 1's text until page 2 fully takes the left
                // slot. Any position outside 0 to 2 leaves the previous text in place.
                switch (position){
                    case 0:
                        tvTitle.setText("Step 1: Find an App");
                        tvInfo.setText("Search for your specific app via the search-bar or browse the collection to find the app you're after.");
                        break;
                    case 1:
                        tvTitle.setText("Step 2: Set an App as Favorite");
                        tvInfo.setText("Press the heart icon to add an app to your favourites list. This allows you to have better access to that app, and receive Push Notifications for that app too.");
                        break;
                    case 2:
                        tvTitle.setText("Step 3: Where to Open an App");
                        tvInfo.setText("You can find your favourites list in the Directory main menu. Here you'll find your collection of selected apps for easy repeat access.");
                        break;
                }
            }
        });

        // Skip leaves the walkthrough at once and goes straight to the main screen, whatever page
        // is showing.
        rootView.findViewById(R.id.tv_skip).setOnClickListener(new OnControlledClickListener() {
            @Override
            public void onControlledClick(View v) {
                ((MainDirectoryActivity) act).navigate(MainDirectoryActivity.NEW_MAIN_SCREEN);
            }
        });

        return rootView;
    }

}
