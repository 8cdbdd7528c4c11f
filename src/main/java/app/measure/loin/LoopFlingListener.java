/*
 * Turns a fling on a LoopView into an inertia scroll. Any running scroll is cancelled, then a
 * FlingTask carrying the vertical velocity runs on the view's scheduler every 20 ms from now, and
 * the fling is reported as handled.
 */
package app.measure.loin;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dravevik.v1.LoopView;

import java.util.concurrent.TimeUnit;

public final class LoopFlingListener extends GestureDetector.SimpleOnGestureListener {
    public final LoopView loopView;

    public LoopFlingListener(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // restart the inertia scroll with the vertical fling velocity
        loopView.cancelScroll();
        loopView.scrollTask = loopView.scheduler.scheduleWithFixedDelay(new FlingTask(loopView, velocityY), 0L, 20L, TimeUnit.MILLISECONDS);
        return true;
    }
}
