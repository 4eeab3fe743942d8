package com.sydavia.seriousyaboutyfifabbhagj;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes on no second tap that comes within a second of the one before, so
 * a double tap does not open a screen or send a request twice.
 */
public abstract class OnControlledClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime;

    public abstract void onControlledClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onControlledClick(v);
    }
}
