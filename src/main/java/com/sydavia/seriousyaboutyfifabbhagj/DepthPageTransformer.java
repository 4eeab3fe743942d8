package com.sydavia.seriousyaboutyfifabbhagj;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The current page slides left normally while the next page stays in place, fading in and growing
 * from MIN_SCALE.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // Off-screen pages only get alpha 0; their scale and translation keep whatever was last
        // set.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);
        } else if (position <= 0) { // [-1,0]
            // The full reset is needed because the same view may still carry the shrunk, shifted
            // state from the right-hand branch.
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
            // At position 0.5: alpha is 0.5, translation is minus half the width, and scale is
            // 0.75 + 0.25 × 0.5 = 0.875. At position 1, scale is MIN_SCALE and alpha is 0.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
