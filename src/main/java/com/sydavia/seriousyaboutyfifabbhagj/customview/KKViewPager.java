package com.sydavia.seriousyaboutyfifabbhagj.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.sydavia.seriousyaboutyfifabbhagj.DepthPageTransformer;

/**
 * A ViewPager whose page change can be animated with DepthPageTransformer and whose pages can fade
 * while they scroll: a page one whole page away from the middle has its alpha lowered by the fade
 * factor.
 */
public class KKViewPager extends ViewPager {
    private boolean fadeEnabled;
    private float fadeFactor;

    public KKViewPager(Context context) {
        super(context);
    }

    public KKViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationEnabled(boolean enabled) {
        setPageTransformer(false, enabled ? new DepthPageTransformer() : null);
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setFadeFactor(float factor) {
        fadeFactor = factor;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (!fadeEnabled || width == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            if (!((LayoutParams) page.getLayoutParams()).isDecor) {
                float distance = Math.min(1, Math.abs((page.getLeft() - getScrollX() - getPaddingLeft()) / (float) width));
                page.setAlpha(1 - fadeFactor * distance);
            }
        }
    }
}
