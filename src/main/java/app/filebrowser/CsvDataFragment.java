/*
 * Shows the content of one CSV file as a list. The file is set from outside before the fragment is
 * shown, and it is saved and restored across recreation. onCreateView reads the file line by line,
 * splits each line into fields and hands the rows to a CsvDataAdapter. While started, the fragment
 * puts the file name in the host's title, marks the file as the host's current file and shows the
 * CSV action view; onStop clears both.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvDataFragment extends Fragment {
    public Activity activity;
    public BackHandledInterface host;
    public CsvDataAdapter adapter;
    public File file;

    public CsvDataFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is stored only as BackHandledInterface, so any other activity fails here at
        // once; onStart also relies on the activity being a FileActivity.
        if (!(getActivity() instanceof BackHandledInterface)) {
            throw new ClassCastException(
                    "Hosting Activity must implement BackHandledInterface");
        }else{
            this.host = (BackHandledInterface) getActivity();
        }
        activity = getActivity();
        adapter = new CsvDataAdapter(activity);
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
        View view = inflater.inflate(R.layout.csvdata_view, container, false);
        ListView listView = view.findViewById(R.id.csv_data_lv);
        listView.setAdapter(adapter);
        // Without a file no rows are loaded, and the list stays empty.
        if (file != null) {
            List<List<String>> list = new ArrayList<>();
            try{
                InputStreamReader inputStream = new InputStreamReader(new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(inputStream);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // fall back to ';' when the line is not comma separated
                    List<String> data = Arrays.asList(line.split(","));
                    // Example: "12;Angus;yes" has no comma, so the first split gives one field and
                    // the second gives three. An empty line still gives one empty field and shows
                    // as a blank row. split drops trailing empty fields, so "a,b,," gives two
                    // fields.
                    if(data.size()<=1) data = Arrays.asList(line.split(";"));
                    list.add(data);
                }
                inputStream.close();
                bufferedReader.close();
            }catch (IOException e){
                e.printStackTrace();
            }
            // The rows are replaced, not appended, because onCreate runs once but onCreateView
            // runs again when returning from the back stack; appending would show every line
            // twice.
            adapter.rows.clear();
            adapter.rows.addAll(list);
        }
        return view;
    }

    @Override
    public void onStart() {
        // This needs file to be set before the fragment starts, because its name is read at once.
        super.onStart();
        ((FileActivity)activity).titleText.setText(file.getName());
        ((FileActivity)activity).currentFile = file;
        ((FileActivity)activity).csvActionView.setVisibility(View.VISIBLE);
        host.setSelectedFragment(this);
    }

    @Override
    public void onStop() {
        ((FileActivity)activity).currentFile = null;
        ((FileActivity)activity).csvActionView.setVisibility(View.INVISIBLE);
        // The current file and the action view are cleared before super.onStop, so the host shows
        // neither once this screen is no longer started.
        super.onStop();
    }
}
