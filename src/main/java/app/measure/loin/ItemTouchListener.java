/*
 * Reveals a row's edit and clear buttons on a leftward drag and stores them on the adapter. The
 * next touch-down on any row then hides the pair that was revealed before.
 */
package app.measure.loin;

import android.view.MotionEvent;
import android.view.View;

public class ItemTouchListener implements View.OnTouchListener {
    public final ItemAdapter adapter;
    public final ItemAdapter.LoinHolder holder;

    public ItemTouchListener(ItemAdapter adapter, ItemAdapter.LoinHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                adapter.downX = event.getX();
                adapter.downY = event.getY();
                if (adapter.clearButton != null) {
                    adapter.clearButton.setVisibility(View.GONE);
                }
                if (adapter.editButton != null) {
                    adapter.editButton.setVisibility(View.GONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 只有向左滑动超过 50 才显示按钮
                if (event.getX()-adapter.downX<=50&&event.getX()-adapter.downX<-50) {
                    holder.clearButton.setVisibility(View.VISIBLE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    adapter.clearButton = holder.editButton;
                    adapter.editButton = holder.clearButton;
                }else {
                    holder.clearButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.GONE);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the row's click listeners still receive
        // it.
        return false;
    }
}
