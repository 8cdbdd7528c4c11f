/*
 * Lists the CSV files of one folder and lets each be opened or deleted by touch. getView binds a
 * file name to a recycled row. A left swipe of more than 100 pixels shows that row's delete
 * button, and a right swipe of more than 100 hides it. A touch lifted less than 100 pixels
 * sideways from where it went down opens the file in the one CsvDataFragment this adapter owns.
 * downX, downY and openButton are shared by all rows: they hold the last touch-down point and the
 * last delete button shown.
 */
package app.filebrowser;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dravevik.eciv1.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExcelAdapter extends BaseAdapter {
    public List<File> files = new ArrayList<>();
    /**
     * Created with the adapter and reused for every file opened; only its file field changes
     * between openings.
     */
    public CsvDataFragment csvFragment;

    public Context context;
    public float downX=0.0f;
    public float downY;
    public Button openButton;

    public class ExcelViewHolder {
        public TextView nameView;
        public Button deleteButton;
        public int position;
    }

    public ExcelAdapter(Context context){ this.context = context; csvFragment = new CsvDataFragment();}

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ExcelViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ExcelViewHolder();
            view = View.inflate(context, R.layout.excel_item, null);
            viewHolder.nameView = view.findViewById(R.id.excel_name);
            viewHolder.deleteButton = view.findViewById(R.id.excel_btn_delete);
            // The listener is attached once per inflated view and reads the position the view
            // shows now from the holder, so after recycling it acts on the entry shown.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // deleteFile also removes folders with their contents; the entry is then
                    // removed by index and the list redrawn, so the rows below move up by one.
                    FileAdapter.deleteFile(files.get(viewHolder.position));
                    files.remove(viewHolder.position);
                    notifyDataSetChanged();
                    // The button is hidden because this recycled row now shows the entry that
                    // moved up into its position.
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
            });

            view.setTag(viewHolder);
        }else{
            viewHolder = (ExcelViewHolder) convertView.getTag();
        }

        viewHolder.position = position;
        viewHolder.nameView.setText(files.get(position).getName());
        view.setClickable(true);
        // a swipe to the left shows the delete button, a tap opens the file
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false does not consume the event, so the view's own touch handling
                // still runs for every action.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch on any row first hides the delete button shown last.
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        if (openButton != null) openButton.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only horizontal distance counts. Example: down at x=300 and up at x=250
                        // differ by 50, so the file opens; up at x=150 differs by 150, counts as a
                        // swipe and opens nothing.
                        if (Math.abs(downX - motionEvent.getX()) < 100) {
                            FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();
                            // The same fragment instance replaces the current screen each time;
                            // the back stack entry lets Back return to this file list.
                            transaction.replace(R.id.file_fragment_layout, csvFragment);
                            transaction.addToBackStack("");
                            transaction.commitAllowingStateLoss();
                            // The file is assigned after commit, but commitAllowingStateLoss only
                            // schedules the transaction on the main thread, so the fragment has
                            // its file before its onCreateView and onStart run.
                            csvFragment.file = files.get(position);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: from a touch-down at x=300, moving to x=410 hides this row's
                        // button; moving to x=190 shows it and records it as the last button
                        // shown.
                        if (motionEvent.getX() - downX > 100) {
                            viewHolder.deleteButton.setVisibility(View.GONE);
                        }
                        if (downX - motionEvent.getX() > 100) {
                            viewHolder.deleteButton.setVisibility(View.VISIBLE);
                            openButton = viewHolder.deleteButton;
                        }
                        break;
                }
                return false;
            }
        });
        return view;
    }
}
