/*
 * Shows the parsed lines of one CSV file as list rows. Each entry of rows is one line already
 * split into fields, and getView puts up to the first five fields into the five text views of a
 * row layout. The fragment that reads the file fills rows; the list view then asks for count,
 * items and views. An item's id is its position.
 */
package app.filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravevik.eciv1.R;

import java.util.ArrayList;
import java.util.List;

public class CsvDataAdapter extends BaseAdapter {
    /**
     * Filled from outside before the list is drawn; each inner list holds one line's fields in
     * file order, and nothing here checks or copies them.
     */
    public List<List<String>> rows = new ArrayList<List<String>>();
    public Context context;

    public class CsvViewHolder {
        public TextView idView;
        public TextView breedView;
        public TextView pregnancyView;
        public TextView dateView;
        public TextView noteView;
    }

    public CsvDataAdapter(Context context){ this.context = context; }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CsvDataAdapter.CsvViewHolder viewHolder;

        // A new row is inflated and its five views are looked up once, then stored in the holder
        // as the view's tag; a recycled row gets them back from that tag instead.
        if(convertView == null){
            viewHolder = new CsvViewHolder();
            view = View.inflate(context, R.layout.csvdata_item, null);
            viewHolder.idView = view.findViewById(R.id.csv_id);
            viewHolder.breedView = view.findViewById(R.id.csv_breed);
            viewHolder.pregnancyView = view.findViewById(R.id.csv_pregnancy);
            viewHolder.dateView = view.findViewById(R.id.csv_date);
            viewHolder.noteView = view.findViewById(R.id.csv_note);

            view.setTag(viewHolder);
        }else{
            viewHolder = (CsvViewHolder) convertView.getTag();
        }
        
        // The order here is the field order: field 0 goes to the id view and field 4 to the note
        // view.
        ArrayList<TextView> viewList = new ArrayList<>();
        viewList.add(viewHolder.idView);
        viewList.add(viewHolder.breedView);
        viewList.add(viewHolder.pregnancyView);
        viewList.add(viewHolder.dateView);
        viewList.add(viewHolder.noteView);

        // A line with more than five fields (the loin export) shows its first five; with fewer,
        // the trailing views are emptied, so a recycled row keeps no text from the row before.
        for (int i=0; i<viewList.size();i++){
            viewList.get(i).setText(i<rows.get(position).size() ? rows.get(position).get(i) : "");
        }

        return view;
    }
}
