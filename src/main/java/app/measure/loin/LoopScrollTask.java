/*
 * Steps a LoopView scroll from a timer: each run adds a tenth of the remaining distance, at least
 * one unit, to loopView.scrollOffset and posts 1000 to its handler, then cancels and posts 3000 at
 * zero.
 */
package app.measure.loin;

import com.dravevik.v1.LoopView;

import java.util.TimerTask;

public final class LoopScrollTask extends TimerTask {
    /**
     * MAX_VALUE marks a task that has not run yet.
     */
    public int remaining = Integer.MAX_VALUE;

    public int distance;

    public final LoopView loopView;

    public LoopScrollTask(LoopView loopView, int distance) {
        this.loopView = loopView;
        this.distance = distance;
    }

    @Override
    public final void run() {
        if (remaining == Integer.MAX_VALUE)
            remaining = distance;

        // The cast truncates toward zero; for example, remaining 25 gives a step of 2, and any
        // remaining under 10 gives ±1.
        int step = (int) (remaining * 0.1f);
        if (step == 0) {
            step = remaining < 0 ? -1 : 1;
        }

        // Since the step never overshoots, remaining reaches exactly 0. The task then cancels
        // itself and sends 3000.
        if (Math.abs(remaining) <= 0) {
            this.loopView.cancelScroll();
            this.loopView.handler.sendEmptyMessage(3000);
            return;
        }

        this.loopView.scrollOffset += step;
        this.loopView.handler.sendEmptyMessage(1000);
        this.remaining -= step;
    }

}
