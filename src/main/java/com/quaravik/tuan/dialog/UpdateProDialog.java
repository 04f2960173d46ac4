/*
 * Update prompt that downloads a new APK and opens the system installer. showWithNewVersion stores
 * whether the update is forced and the package URL, which startDownApp reads later. The download
 * runs on OkHttp's background thread and streams into files/update.apk. Progress and the final
 * result are posted to the main-thread handler. downFinish restores the buttons and then either
 * reports a failure for a retry or calls installApk. installApk grants the installer read access
 * to the file through a FileProvider content URI.
 */
package com.quaravik.tuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Offers a new version. The caller hooks getBtn_ok() (after its permission check) to
 * startDownApp(), which saves the package into the app's files with the progress on the button
 * and then hands it to the installer through the FileProvider.
 */
public class UpdateProDialog extends Dialog {
    /**
     * The authority getUriForFile looks up the provider by; a file the provider doesn't cover
     * makes it throw IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.quaravik.tuan.fileprovider";
    private TextView versionText;
    private TextView descText;
    private ProgressBar progressBar;
    private Button btn_ok;
    private Button btn_cancel;
    private boolean mustUpdate;
    private String url;
    /**
     * Bound to the main looper so OkHttp's callback thread can hand view updates to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public UpdateProDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_update_pro);
        versionText = (TextView) findViewById(R.id.tv_version);
        descText = (TextView) findViewById(R.id.tv_desc);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public Button getBtn_ok() {
        return btn_ok;
    }

    /**
     * A forced update has no cancel button and can't be dismissed.
     */
    public void showWithNewVersion(boolean mustUpdate, String versionName, String description, String url) {
        this.mustUpdate = mustUpdate;
        // startDownApp reads url, so this must run before the OK button is tapped.
        this.url = url;
        versionText.setText(String.format("发现新版本 V%s", versionName));
        descText.setText(description);
        btn_cancel.setVisibility(mustUpdate ? View.GONE : View.VISIBLE);
        // Not cancelable also ignores the back key and outside touches.
        setCancelable(!mustUpdate);
        show();
    }

    public void startDownApp() {
        // Always the same file in the app's private files directory; FileOutputStream truncates
        // it, so each download overwrites the last.
        final File apkFile = new File(getContext().getFilesDir(), "update.apk");
        // Both buttons stay disabled until downFinish, so a second download can't start and an
        // optional update can't be closed mid-download.
        btn_ok.setEnabled(false);
        btn_cancel.setEnabled(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        showProgress(0);
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downFinish(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx reply or a missing body counts as failure. The response is closed here
                // because the try below, whose finally would close it, is never reached.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    downFinish(null);
                    return;
                }
                // contentLength() is -1 when the server sends no length.
                long total = body.contentLength();
                long done = 0;
                int shown = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(apkFile)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Without a length the bar stays at 0 until the end.
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // A post happens only when the whole percent changes, so the many 8 KB
                        // reads cause about one UI update per percent. For example, 1,000,000 of
                        // 2,000,000 bytes gives 50; done * 100 is computed in long.
                        if (percent != shown) {
                            shown = percent;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(percent);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    // A read or write error ends as a failure; the finally still closes the
                    // response.
                    downFinish(null);
                    return;
                } finally {
                    response.close();
                }
                // Reached only after the whole body was written and try-with-resources has closed
                // both streams.
                downFinish(apkFile);
            }
        });
    }

    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        btn_ok.setText(String.format("正在下载 %d%%", percent));
    }

    /**
     * On the main thread: a null file means the download failed and the buttons come back for a
     * retry; otherwise the installer starts. A forced update stays open.
     */
    private void downFinish(final File apkFile) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btn_ok.setEnabled(true);
                btn_cancel.setEnabled(true);
                btn_ok.setText("立即更新");
                if (apkFile == null) {
                    progressBar.setVisibility(View.GONE);
                    ToastUtil.showShortText("下载失败，请重试");
                    return;
                }
                // A forced update stays showing with its button enabled again while the installer
                // opens.
                progressBar.setProgress(100);
                if (!mustUpdate) {
                    dismiss();
                }
                installApk(apkFile);
            }
        });
    }

    private void installApk(File apkFile) {
        Uri uri = FileProvider.getUriForFile(getContext(), AUTHORITY, apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed when
        // startActivity is called from a context that isn't an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
