package app.measure.loin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.imaging.ScanFrame;

import com.dravevik.eciv1.R;

import java.util.Timer;
import java.util.TimerTask;

public class NullViewer extends ViewerBase {

    public Handler handler;
    public static NullViewer instance;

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
        handler = new Handler();
    }

    public class RefreshTask extends TimerTask {

        @Override
        public void run() {

            Message message = new Message();
            message.what = 100001;
            handler.sendMessage(message);
        }
    }

    @SuppressLint("SetTextI18n")
    public void initView(Activity a) {

        activity = a;
        if (useFullLayout) {
            root = a.getLayoutInflater().inflate(R.layout.null_viewer, null);
        } else {
            root = a.getLayoutInflater().inflate(R.layout.null_viewer_phpne, null);
        }
        TextView timeLabel = (TextView) root.findViewById(R.id.null_timelabel);
        TextView zoomLabel = (TextView) root.findViewById(R.id.null_zoomlabel);
        TextView gainLabel = (TextView) root.findViewById(R.id.null_gainlabel);
        patientView = (LinearLayout) root.findViewById(R.id.null_patient_view);
        liveLabel = (TextView) root.findViewById(R.id.null_live_label);
        countLabel = (TextView) root.findViewById(R.id.null_count_label);
        Timer mTimer = new Timer();
        RefreshTask refreshTask = new RefreshTask();
        mTimer.schedule(refreshTask, 0, 1000);
        zoomLabel.setText("Depth: --");
        gainLabel.setText("GAIN: --");
        liveLabel.setText(root.getResources().getString(R.string.freeze));
        countLabel.setText("0/0");
    }

    @Override
    public void bind(ScanFrame modeParameter) {}
}
