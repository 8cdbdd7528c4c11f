/*
 * Handles a click on a row's action button. It deletes the database record at the position fixed
 * when the listener was made, reloads the activity's saved records, refreshes the measure adapter
 * and hides the row's edit and clear buttons.
 */
package app.measure.loin;

import android.view.View;

public class ItemActionListener implements View.OnClickListener {
    public final ItemAdapter adapter;
    public final int position;
    public final ItemAdapter.LoinHolder holder;

    public ItemActionListener(ItemAdapter adapter, int position, ItemAdapter.LoinHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(final View v) {
        adapter.activity.databaseHelper.deleteAt(position);
        adapter.activity.savedRecords = adapter.activity.databaseHelper.loadPatients();
        adapter.activity.measureAdapter.notifyDataSetChanged();
        holder.editButton.setVisibility(View.GONE);
        holder.clearButton.setVisibility(View.GONE);
    }
}
