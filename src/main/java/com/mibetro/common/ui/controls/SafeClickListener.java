/*
 * Click listener base that runs handle() only when enough time has passed since the last handled
 * click, dropping rapid repeat taps. The timing fields are static, so one window is shared by
 * every SafeClickListener, not kept per view.
 */
package com.mibetro.common.ui.controls;

import android.view.View;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Log;

import java.util.Locale;

public abstract class SafeClickListener implements View.OnClickListener {
    private static final String TAG = SafeClickListener.class.getSimpleName();
    private static final int DEFAULT_SAFE_DURATION = 500;
    private static final int MAX_DEFAULT_SAFE_DURATION = 5000;
    private static long _safeDuration = DEFAULT_SAFE_DURATION;
    private static long _lastClickTime;

    public abstract void handle();

    @Override
    final public void onClick(View v) {
        final long now = CurrentTimeProvider.currentLocalTime();
        // abs also lets a click through when the clock has gone backwards by more than the window.
        if (Math.abs(now - _lastClickTime) > _safeDuration) {
            handle();
            _lastClickTime = CurrentTimeProvider.currentLocalTime();
            final long actualDuration = _lastClickTime - now;
            _safeDuration = DEFAULT_SAFE_DURATION;
            if (actualDuration > 250) {
                Log.w(TAG, String.format(Locale.US, "Long click handler for view %s took %d", v, actualDuration));
                // The window grows with slow handlers: a 400 ms handler gives 500 + 600 = 1100 ms,
                // and any handler over 3000 ms reaches the 5000 ms cap.
                _safeDuration += (long) (actualDuration * 1.5);
            }
            if (_safeDuration > MAX_DEFAULT_SAFE_DURATION) {
                _safeDuration = MAX_DEFAULT_SAFE_DURATION;
            }
        } else {
            Log.i(TAG, String.format(Locale.US, "Skipping click at %s. Now = %d, lastClick = %d, dur = %d, minDur = %d", v, now, _lastClickTime, now - _lastClickTime,_safeDuration));
        }
    }
}
