/*
 * Handles a row click. It passes the adapter's item at the bound position, together with that
 * position, to the activity's selectRecord, then hides the row's edit and clear buttons.
 */
package app.measure.loin;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {
    public final ItemAdapter adapter;
    public final int position;
    public final ItemAdapter.LoinHolder holder;

    public ItemClickListener(ItemAdapter adapter, int position, ItemAdapter.LoinHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.selectRecord(adapter.items.get(position), position);
        holder.editButton.setVisibility(View.GONE);
        holder.clearButton.setVisibility(View.GONE);
    }
}
