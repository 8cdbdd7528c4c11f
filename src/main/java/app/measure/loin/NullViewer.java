/*
 * Placeholder viewer shown when there is no frame. It inflates either the full or the phone
 * layout, fills the depth, gain, mode and count labels with empty values, and runs a timer once
 * per second. The handler turns each timer message into the current date and time on the time
 * label. bind does nothing.
 */
package app.measure.loin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import app.imaging.ScanFrame;

import com.dravevik.eciv1.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NullViewer extends ViewerBase {

    public Handler handler;
    public Timer mTimer;
    public TextView timeLabel;
    public static NullViewer instance;

    /**
     * Lazily creates the one shared instance that every caller receives.
     */
    public static synchronized NullViewer getInstance() {

        if (instance == null) {
            synchronized (NullViewer.class) {
                if (instance == null) {
                    instance = new NullViewer();
                }
            }
        }
        return instance;
    }

    public NullViewer() {
        // RefreshTask's 100001 each second shows the time.
        handler = new Handler(msg -> {
            if (msg.what == 100001 && timeLabel != null)
                timeLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            return true;
        });
    }

    public class RefreshTask extends TimerTask {

        @Override
        public void run() {

            // Runs on the Timer's own thread, so it only posts a message and does not touch the
            // label.
            Message message = new Message();
            message.what = 100001;
            handler.sendMessage(message);
        }
    }

    @SuppressLint("SetTextI18n")
    public void initView(Activity a) {

        activity = a;
        // useFullLayout is a static on ViewerBase, so one flag picks the layout for every viewer.
        if (useFullLayout) {
            root = a.getLayoutInflater().inflate(R.layout.null_viewer, null);
        } else {
            root = a.getLayoutInflater().inflate(R.layout.null_viewer_phpne, null);
        }
        timeLabel = root.findViewById(R.id.null_timelabel);
        TextView zoomLabel = root.findViewById(R.id.null_zoomlabel);
        TextView gainLabel = root.findViewById(R.id.null_gainlabel);
        patientView = root.findViewById(R.id.null_patient_view);
        liveLabel = root.findViewById(R.id.null_live_label);
        countLabel = root.findViewById(R.id.null_count_label);
        // One timer at a time: the one started by an earlier call is cancelled.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        RefreshTask refreshTask = new RefreshTask();
        // The first tick is immediate and later ones come every 1000 ms, so the clock shows at
        // once.
        mTimer.schedule(refreshTask, 0, 1000);
        zoomLabel.setText("Depth: --");
        gainLabel.setText("GAIN: --");
        liveLabel.setText(root.getResources().getString(R.string.freeze));
        countLabel.setText("0/0");
    }

    @Override
    public void bind(ScanFrame frame) {}
}
