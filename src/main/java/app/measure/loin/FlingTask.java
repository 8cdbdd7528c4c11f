/*
 * Timer task that animates a fling on a LoopView. Each run moves the view's scroll offset by the
 * current velocity, slows the velocity by 20 and asks the view's handler to redraw. Once the speed
 * is 20 or less, it cancels the scroll and sends a 2000 message instead.
 */
package app.measure.loin;

import com.dravevik.v1.LoopView;

import java.util.TimerTask;

public final class FlingTask extends TimerTask {
    public final LoopView view;
    public final float velocityY;
    // Integer.MAX_VALUE 表示速度尚未初始化
    public float velocity = Integer.MAX_VALUE;

    public FlingTask(LoopView view, float velocityY) {
        this.view = view;
        this.velocityY = velocityY;
    }

    public final void run() {
        // The first run clamps the start velocity to ±2000: 3500 becomes 2000, -2500 becomes
        // -2000, and 1200 is kept.
        if (velocity == Integer.MAX_VALUE) {
            if (Math.abs(velocityY) <= 2000F) velocity = velocityY;
            else if (velocityY > 0.0F) {
                velocity = 2000F;
            } else velocity = -2000F;
        }
        if (Math.abs(velocity) < 0.0F || Math.abs(velocity) > 20.0F) {
            // The step for each run is velocity/100, so a velocity of 2000 moves the offset by 20.
            int y = (int) (velocity * 10 / 1000.0F);
            view.scrollOffset -= y;
            float dY = view.itemSpacing * view.maxTextHeight;

            if (!view.cyclic) {
                // When the view is not cyclic, the offset is pinned at the first or last item and
                // the velocity is set to ±40, pointing back inward. After the decrement of 20
                // below, the next run sees 20 and ends the fling.
                if (view.scrollOffset <= (int) (-dY * view.initPosition)) {
                    velocity = 40.0F;
                    view.scrollOffset = (int) (-dY * view.initPosition);
                } else if (view.scrollOffset >= (int) (dY * (view.items.size() - 1 - view.initPosition))) {
                    view.scrollOffset = (int) (dY * (view.items.size() - 1 - view.initPosition));
                    velocity = -40.0F;
                }
            }
            if (velocity < 0.0F) velocity += 20.0F;
            else velocity -= 20.0F;
            view.handler.sendEmptyMessage(1000);
        } else {
            view.cancelScroll();
            view.handler.sendEmptyMessage(2000);
        }
    }
}
