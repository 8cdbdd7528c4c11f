/*
 * Handles a row's delete button. It deletes the stored record at the row's position, reloads
 * savedRecords from the database, asks measureAdapter to redraw, then hides the row's clear and
 * edit buttons.
 */
package app.measure.loin;

import android.view.View;

public class RemoveClickListener implements View.OnClickListener {
    public final int position;
    public final ItemAdapter.PregStateHolder holder;
    public final ItemAdapter adapter;

    public RemoveClickListener(ItemAdapter adapter,int position, ItemAdapter.PregStateHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The position is fixed when the listener is built and is passed unchanged to deleteAt.
        adapter.activity.databaseHelper.deleteAt(position);
        adapter.activity.savedRecords = adapter.activity.databaseHelper.loadPatients();
        adapter.activity.measureAdapter.notifyDataSetChanged();
        holder.clearButton.setVisibility(View.GONE);
        holder.editButton.setVisibility(View.GONE);
    }
}
