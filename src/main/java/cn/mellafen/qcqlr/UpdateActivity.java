/*
 * Shows a horizontal progress bar while a worker thread runs the Updater download, then, back on
 * the UI thread, either opens the system package installer on the returned file or shows a failure
 * toast. The screen finishes in both cases. The download result reaches install only through the
 * final path variable that the UI runnable captures.
 */
package cn.mellafen.qcqlr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

/**
 * 更新界面：在后台下载并校验新版本，显示进度，完成后交给系统安装器，然后关闭。
 * Updater.checkForUpdates 须先返回 true。
 */
public class UpdateActivity extends Activity {

    private static String TAG = "UpdateActivity";
    private ProgressBar _progress_bar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _progress_bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        _progress_bar.setMax(100);
        setContentView(_progress_bar);

        // The download blocks, so it runs on its own thread, and onCreate returns with the bar
        // already on screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ProgressBar takes progress from any thread and redraws on the UI thread.
                final String path = Updater.getInstance(UpdateActivity.this).download(new Updater.ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        _progress_bar.setProgress(percent);
                    }
                });
                // install starts an activity and shows a toast, so it is posted to the UI thread;
                // path is null when the download failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        install(path);
                    }
                });
            }
        }).start();
    }

    /**
     * 把校验通过的APK交给系统安装器；下载失败则提示用户。
     * @param path 下载到本地的文件绝对路径，null表示失败
     */
    private void install(String path) {
        if (path != null) {
            Log.d(TAG, String.format("install %s", path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Log.e(TAG, "download failed.");
            Toast.makeText(this, "Download failed.", Toast.LENGTH_LONG).show();
        }
        // finish runs on success and failure alike, so the screen never stays open after the
        // download ends; the test waits on isFinishing for exactly this.
        finish();
    }
}
