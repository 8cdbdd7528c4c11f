/*
 * Routes LoopView messages by code: 1000 redraws, 2000 starts a fling-mode scroll, and 3000 posts
 * a SelectionUpdater 200 ms later, but only when the view has a listener. Other codes do nothing.
 */
package app.measure.loin;

import android.os.Handler;
import android.os.Message;

import com.dravevik.v1.LoopView;

public final class LoopHandler extends Handler {
    public final LoopView loopView;

    public LoopHandler(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            loopView.invalidate();
            break;
        case 2000:
            loopView.startScroll(LoopView.ScrollMode.FLING);
            break;
        case 3000:
            if (loopView.listener != null) {
                loopView.postDelayed(new SelectionUpdater(loopView), 200L);
            }
            break;
        }
    }
}
