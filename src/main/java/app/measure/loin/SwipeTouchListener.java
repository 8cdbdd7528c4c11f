/*
 * Shows a row's clear and edit buttons when the finger drags left across it, with the start point
 * kept on the adapter, which every row's listener shares. ACTION_DOWN records the start and hides
 * the buttons the adapter last remembered as open, so only one row stays open; ACTION_MOVE
 * compares horizontal travel with a 50-pixel threshold.
 */
package app.measure.loin;

import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    public final ItemAdapter.PregStateHolder holder;
    public final ItemAdapter adapter;

    public SwipeTouchListener(ItemAdapter adapter,ItemAdapter.PregStateHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is stored in downX and downY as the reference for the move
                // distance. Any row left open earlier is collapsed first.
                adapter.downX = motionEvent.getX();
                adapter.downY = motionEvent.getY();
                if(adapter.clearButton != null)
                    adapter.clearButton.setVisibility(View.GONE);
                if(adapter.editButton != null)
                    adapter.editButton.setVisibility(View.GONE);
                break;
            case MotionEvent.ACTION_MOVE:
                // a swipe to the left reveals the row's buttons
                float distance = motionEvent.getX() - adapter.downX;
                // Any travel above -50 pixels hides the buttons, for example -20 for a short left
                // drag or +100 for a right drag.
                if(distance > 50 || distance > -50){
                    holder.clearButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.GONE);
                }
                else if(distance < -50){
                    holder.clearButton.setVisibility(View.VISIBLE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    // The shown buttons are stored on the adapter so that the next ACTION_DOWN on
                    // any row can hide them.
                    adapter.clearButton = holder.editButton;
                    adapter.editButton = holder.clearButton;
                }
                else {
                    holder.clearButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.GONE);
                }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling, such as
        // clicks, still runs.
        return false;
    }
}
