package com.dravevik.v1.fileutil;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.filebrowser.BackHandledInterface;
import app.filebrowser.FileBrowserFragment;

import com.dravevik.eciv1.R;

import java.io.File;

/**
 * File browser screen: SmartVUS folders, then a folder's CSV files, then a CSV file's rows. Each
 * level is a fragment in file_fragment_layout; back returns one level and closes from the first.
 */
public class FileActivity extends Activity implements BackHandledInterface, View.OnClickListener {
    public TextView titleText;
    public ImageView backButton;
    /**
     * Shares currentFile; CsvDataFragment shows it while a CSV file is open.
     */
    public ImageView csvActionView;
    public File currentFile;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_file);
        titleText = findViewById(R.id.file_title);
        backButton = findViewById(R.id.file_back);
        backButton.setImageResource(R.mipmap.file_back);
        backButton.setOnClickListener(this);
        csvActionView = findViewById(R.id.file_share);
        csvActionView.setImageResource(R.mipmap.share);
        csvActionView.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps its space, so the title row does not shift when it
        // appears.
        csvActionView.setVisibility(View.INVISIBLE);
        // The first level is not put on the back stack, so back from it closes the screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.file_fragment_layout, new FileBrowserFragment())
                .commit();
    }

    @Override
    public void setSelectedFragment(Fragment backHandledFragment) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.file_back:
                // Pops one fragment level, or finishes when none is left.
                onBackPressed();
                break;
            case R.id.file_share:
                // Nothing to share until a CSV file has been set as currentFile.
                if (currentFile != null) {
                    // The authority must match a FileProvider declared for the app; getUriForFile
                    // throws IllegalArgumentException for a file outside its configured paths.
                    Uri uri = FileProvider.getUriForFile(this, "com.dravevik.v1.fileprovider", currentFile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/csv");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content URI without storage permission of
                    // its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser is shown every time, rather than a remembered default app.
                    startActivity(Intent.createChooser(intent, getString(R.string.share_file)));
                }
                break;
        }
    }
}
