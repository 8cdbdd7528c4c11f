/*
 * Shows the CSV files inside one folder. The folder is set from outside before the fragment is
 * shown and is kept across recreation through the saved state. onCreateView lists the folder with
 * CsvFileFilter and hands the result to an ExcelAdapter, whose rows open files in a
 * CsvDataFragment. On start, the folder name goes into the host's title and the fragment reports
 * itself to the host.
 */
package app.filebrowser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dravevik.eciv1.R;
import com.dravevik.v1.fileutil.FileActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExcelFragment extends Fragment {
    public Activity activity;
    public BackHandledInterface host;
    public ExcelAdapter adapter;
    public File file;

    public ExcelFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storing the host as BackHandledInterface makes any other activity fail here at once;
        // onStart also casts it to FileActivity.
        if (!(getActivity() instanceof BackHandledInterface)) {
            throw new ClassCastException(
                    "Hosting Activity must implement BackHandledInterface");
        }else{
            this.host = (BackHandledInterface) getActivity();
        }
        activity = getActivity();
        adapter = new ExcelAdapter(activity);
        // A recreated screen restores this fragment through the empty constructor; the file
        // comes back from the saved state.
        if (savedInstanceState != null) file = (File) savedInstanceState.getSerializable("file");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("file", file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.excel_view, container, false);
        ListView listView = view.findViewById(R.id.excel_lv);
        listView.setAdapter(adapter);
        // Without a folder, or when the folder no longer exists, the adapter's current list is
        // left as it is.
        if (file != null) {
            List<File> list = null;
            if (file != null && file.exists()) {
                // listFiles returns null if the folder cannot be read, which is listed as empty.
                File files[] = file.listFiles(new CsvFileFilter());
                List<File> filefilter = new ArrayList<>();
                // Collections.addAll returns false when nothing was added, so when no entry passes
                // the filter, list stays null and the adapter keeps its current files instead of
                // being cleared.
                if (files != null && Collections.addAll(filefilter, files)) {
                    list = filefilter;
                }
            }
            if (list != null) {
                // Cleared first because onCreateView runs again on return from the back stack,
                // while the adapter is the same one; adding again would list each file twice.
                adapter.files.clear();
                adapter.files.addAll(list);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        // After super, the title shows the folder's name, so file must be set and the host must be
        // a FileActivity.
        super.onStart();
        ((FileActivity)activity).titleText.setText(file.getName());
        host.setSelectedFragment(this);
    }

}
