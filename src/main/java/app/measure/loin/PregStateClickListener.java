/*
 * Handles a tap on a record row. It logs whether MainActivity has a displayed record, asks the
 * adapter's activity to select the item at this row's position, then hides the row's clear and
 * edit buttons.
 */
package app.measure.loin;

import android.util.Log;
import android.view.View;

import com.dravevik.v1.MainActivity;

public class PregStateClickListener implements View.OnClickListener {
    public final int position;
    public final ItemAdapter.PregStateHolder holder;
    public final ItemAdapter adapter;

    public PregStateClickListener(ItemAdapter adapter,int position, ItemAdapter.PregStateHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
       Log.d("ttt", "onClick: "+(MainActivity.displayedRecord==null));
       adapter.activity.selectRecord(adapter.items.get(position), position);
       holder.clearButton.setVisibility(View.GONE);
       holder.editButton.setVisibility(View.GONE);
    }

}
