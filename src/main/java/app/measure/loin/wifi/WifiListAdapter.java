/*
 * Adapts a list of WifiItem rows for an Android list view: getCount and getItem read the current
 * items, and getView fills a row's three text views from the item at its position. getView
 * inflates layoutRes only when the list view offers no recycled row. setItems replaces the list
 * and asks the view to redraw.
 */
package app.measure.loin.wifi;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravevik.eciv1.R;
import com.dravevik.v1.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe list rows: SSID, connection status and signal level.
 */
public class WifiListAdapter extends BaseAdapter {
    public MainActivity activity;
    public int layoutRes;
    public List<WifiItem> items;

    public WifiListAdapter(MainActivity activity, int layoutRes, List<WifiItem> items) {
        this.activity = activity;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    /**
     * Keeps a copy, so the caller's list and the adapter's list are separate objects.
     */
    public void setItems(List<WifiItem> items) {
        this.items = new ArrayList<>(items);
        // Without this call the list view keeps its old count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after setItems the same id can name another item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(activity, layoutRes, null);
        }
        WifiItem item = items.get(position);
        // All three texts are set on every call, since a recycled row still shows the texts of the
        // row it last held.
        TextView ssidText = view.findViewById(R.id.wifibean_ssid);
        TextView statusText = view.findViewById(R.id.wifibean_status);
        TextView levelText = view.findViewById(R.id.wifibean_level);
        ssidText.setText(item.ssid);
        statusText.setText(item.status);
        levelText.setText(item.signalLevel);
        return view;
    }
}
