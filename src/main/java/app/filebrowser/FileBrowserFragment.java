/*
 * First screen of the browser: it lists the entries that FolderFilter accepts inside the SmartVUS
 * folder of external storage. The list is built once in onCreate and given to a FileAdapter, whose
 * rows open an entry in an ExcelFragment. onCreateView only attaches that adapter, so the entries
 * are not read again when the view is rebuilt on return from the back stack. On start, the title
 * shows the browser's name and the fragment reports itself to the host.
 */
package app.filebrowser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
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

public class FileBrowserFragment extends Fragment {
    public Activity activity;
    public FileAdapter adapter;
    public BackHandledInterface host;

    public FileBrowserFragment(){

    }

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

        adapter = new FileAdapter(activity);

        File directory;
        // The folder is SmartVUS at the root of shared external storage; when it does not exist,
        // the list starts empty.
        String path = Environment.getExternalStorageDirectory() + "/SmartVUS";
        List<File> list = null;
        if (!TextUtils.isEmpty(path)) {
            directory = new File(path);
            if (directory != null && directory.exists()) {
                if (directory != null
                        && directory.exists()) {
                    // listFiles gives null on an unreadable folder, which is listed as empty.
                    File files[] = directory.listFiles(new FolderFilter());
                    List<File> filefilter = new ArrayList<>();
                    if (files != null && Collections.addAll(filefilter, files)) {
                        list = filefilter;
                    }
                }
            }
        }
        // list stays null when the folder is missing or unreadable, or when no entry passes the
        // filter; the adapter then starts empty.
        if (list != null) {
            adapter.files.clear();
            adapter.files.addAll(list);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_view, container, false);
        ListView listView = view.findViewById(R.id.file_lv);
        // The adapter built in onCreate is reused for each new view, so it keeps its entries,
        // including removals made through the delete buttons.
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FileActivity)activity).titleText.setText(getString(R.string.file_browser));
        // Each fragment reports itself when it starts, so the host's selected fragment is the one
        // that started last.
        host.setSelectedFragment(this);
    }

}
