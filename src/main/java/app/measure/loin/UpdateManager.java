/*
 * Downloads an update package and opens it in the system installer. On confirm,
 * UpdateClickListener shows a progress dialog with a cancel button and starts DownloadThread. The
 * thread streams downloadUrl into a file named after the URL's last path segment under the
 * external storage download folder, posting progress and finish messages to UpdateHandler. The
 * handler moves the bar and, once the file exists, starts the install intent. The cancelled flag
 * and the static isDownloading flag are shared between the dialog listeners, the thread and the
 * handler.
 */
package app.measure.loin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.dravevik.eciv1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 版本更新
 */
public class UpdateManager {

    /**
     * The context is used both to build the dialogs and to start the install activity.
     */
    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * The handler recognises only these two message codes; any other code is ignored.
     */
    private final static int DOWNLOAD = 1;
    /* 下载结束 */
    private final static int DOWNLOAD_FINISH = 2;

    public int operation = 0;
    // 通知对话框
    public Dialog progressDialog;
    // 进度条
    public ProgressBar progressBar;
    // 当前进度
    public int progress;
    /**
     * Static, so the flag is shared by every instance. It is cleared by dismiss, by cancel, or
     * when the install intent is started.
     */
    public static boolean isDownloading;
    public String downloadUrl = null;
    /**
     * The check address comes from the update.url system property, with a built-in default.
     */
    public String updateUrl = System.getProperty("update.url", "https://updates.example/package/android/UpdateView.php");
    public Map<String, String> params = new HashMap<>();
    public boolean cancelled =false;//控制变量,标记是否退出下载;
    public String downloadDir;
    public String fileName;

    /**
     * The handler is created with the instance and bound to that thread's looper, so
     * DownloadThread's messages update the views there.
     */
    public Handler handler = new UpdateHandler();
    public Context context;
    public class UpdateHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:

                    // The message carries no value; the bar reads the progress field that the
                    // download thread last wrote.
                    progressBar.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    File apkfile = new File(downloadDir, fileName);
                    // The install step runs only when the file is present; otherwise isDownloading
                    // stays set.
                    if(apkfile.exists()==true)
                    {
                        Context context =UpdateManager.this.context;
                        if(context!=null) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Grants the installer read access to the content URI built below.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri data ;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            //7.0以上的手机
                                data= FileProvider.getUriForFile(context.getApplicationContext(),"com.dravevik.v1.fileprovider",apkfile);
                            }else{
                                // From API 24, file URIs cannot be shared with other apps, so a
                                // FileProvider content URI is used above and a plain file URI only
                                // on older versions.
                                data=Uri.fromFile(apkfile);
                            }

                            intent.setDataAndType(data,"application/vnd.android.package-archive");

                            // Starting an activity from a non-Activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

                            context.startActivity(intent);
                        }
                        isDownloading = false;
                    }
                    break;
                default:
                    break;
            }
        }

    }


    // 下载安装包
    public class DownloadThread extends Thread{
        @Override
        public void run() {
            // If external storage is not mounted, nothing is downloaded and the dialog simply
            // closes below.
            try
            {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    downloadDir = Environment.getExternalStorageDirectory() + "/download";
                    // downloadUrl is read here, so it has to be set before the thread is started.
                    URL url = new URL(downloadUrl);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    // A URL ending in /a/b/update.apk gives the file name update.apk.
                    fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                    File file = new File(downloadDir);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(downloadDir, fileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // Progress is bytes so far over the content length, times 100. For
                        // example, 512000 of 1024000 bytes gives 50.
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        handler.sendEmptyMessage(DOWNLOAD);
                        // read returns -1 at the end of the stream, and that (or 0) posts the
                        // finish message and leaves the loop. When cancelled ends the loop
                        // instead, no finish message is sent.
                        if (numread <= 0)
                        {
                            // 下载完成
                            handler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    }
                    while (!cancelled);// 点击取消就停止下载.

                    fos.flush();
                    fos.close();
                    is.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // 取消下载对话框显示
            progressDialog.dismiss();
        }
    };

    // 监听下载对话框消失
    public class DismissClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog,int which) {
            dialog.dismiss();
            // Closes the dialog and clears isDownloading without setting cancelled, so it does not
            // stop a running download thread.
            isDownloading = false;
        }
    }

    // 监听下载对话框消失
    public class CancelClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog,int which) {
            dialog.dismiss();
            // 设置取消状态
            // 当点击取消就不再下载.
            cancelled = true;
            // The download thread checks cancelled after each 1024-byte chunk is written.
            isDownloading = false;
        }
    }

    public class UpdateClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog,int which) {
            dialog.dismiss();
            // 显示下载对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_updating);// 更新中
            // 给下载对话框增加进度条
            final LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.appupdate_progress, null);
            progressBar = v.findViewById(R.id.update_progress);
            builder.setView(v);
            // 取消更新
            builder.setNegativeButton(R.string.app_update_cancel,
                    new CancelClickListener());
            // progressDialog and progressBar are assigned before the thread starts, because the
            // thread dismisses the dialog and the handler updates the bar.
            progressDialog = builder.create();
            progressDialog.show();
            // Taps outside the dialog do not close it.
            progressDialog.setCanceledOnTouchOutside(false);
            // 下载文件
            new DownloadThread().start();
        }
    };
}
