/*
 * Lists entries of the app's storage folder and lets each be opened or deleted by touch. A left
 * swipe of more than 100 pixels shows a row's delete button and a right swipe of more than 100
 * hides it. A touch lifted less than 100 pixels sideways from where it went down opens the entry
 * in the one ExcelFragment this adapter owns. The static deleteFile removes a file or a whole
 * folder tree and is also used by ExcelAdapter. The last touch-down point and the last delete
 * button shown are shared by all rows.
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

public class FileAdapter extends BaseAdapter {
    public List<File> files = new ArrayList<>();
    /**
     * Created with the adapter and reused for every folder opened; only its file field changes
     * between openings.
     */
    public ExcelFragment excelFragment;

    public Context context;
    public float downX=0.0f;
    public float downY;
    public Button openButton;

    public class FileViewHolder {
        public TextView nameView;
        public Button deleteButton;
        public int position;
    }

    public FileAdapter(Context context){
        this.context = context; excelFragment = new ExcelFragment();
    }

    /**
     * Deletes a file, or a folder with its files and subfolders.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file, so a file goes straight to delete. Children are
        // removed first because File.delete does not remove a folder that still has entries.
        // Example: for folder A holding folder C with file d, d goes before C and C before A. The
        // result of delete is not checked.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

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
        FileViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new FileViewHolder();
            view = View.inflate(context, R.layout.file_item, null);
            viewHolder.nameView = view.findViewById(R.id.file_name);
            viewHolder.deleteButton = view.findViewById(R.id.file_btn_delete);
            // Set only on newly inflated views, so it reads the position the recycled view shows
            // now from the holder.
            viewHolder.deleteButton.setOnClickListener(view1 -> {
                // The entry at the holder's current position is deleted from disk, then removed
                // from the list by index, and the list is redrawn so the rows below move up by
                // one.
                deleteFile(files.get(viewHolder.position));
                files.remove(viewHolder.position);
                notifyDataSetChanged();
                // Hidden because this row now shows the entry that moved up into its position.
                viewHolder.deleteButton.setVisibility(View.GONE);
            });

            view.setTag(viewHolder);
        }else{
            viewHolder = (FileViewHolder) convertView.getTag();
        }

        viewHolder.position = position;
        viewHolder.nameView.setText(files.get(position).getName());
        view.setClickable(true);
        // a swipe to the left shows the delete button, a tap opens the folder
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        // A new touch on any row first hides the delete button shown last.
                        if (openButton!=null) openButton.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only horizontal distance counts. Example: down at x=300 and up at x=260
                        // differ by 40, so the folder opens; up at x=120 differs by 180, counts as
                        // a swipe and opens nothing.
                        if (Math.abs(downX - motionEvent.getX())<100){
                            FragmentTransaction transaction = ((Activity) context).getFragmentManager().beginTransaction();
                            // The same fragment instance replaces the current screen; the back
                            // stack entry lets Back return to the folder list.
                            transaction.replace(R.id.file_fragment_layout, excelFragment);
                            transaction.addToBackStack("");
                            transaction.commitAllowingStateLoss();
                            // Assigned after commit, which only schedules the transaction on the
                            // main thread, so the fragment has its folder before its onCreateView
                            // and onStart run.
                            excelFragment.file = files.get(position);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: from a touch-down at x=300, moving to x=420 hides this row's
                        // button; moving to x=180 shows it and records it as the last button
                        // shown.
                        if (motionEvent.getX() - downX>100){
                            viewHolder.deleteButton.setVisibility(View.GONE);
                        }
                        if (downX - motionEvent.getX()>100){
                            viewHolder.deleteButton.setVisibility(View.VISIBLE);
                            openButton = viewHolder.deleteButton;
                        }
                        break;
                }
                // Returning false does not consume the event, so the view's own touch handling
                // still runs.
                return false;
            }
        });
        return view;
    }
}
