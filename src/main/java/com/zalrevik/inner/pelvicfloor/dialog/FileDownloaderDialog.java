/*
 * Shows a dialog that downloads the file at the set URL into external storage and draws the
 * percentage on a circular progress view. Back cannot cancel it. Callers must chain the setters
 * before show(), because onCreate reads mUrl and sMessage once, builds the views and starts the
 * task. One OnDownloadListener receives the saved file's path when the download completes, and
 * also receives clicks on the close view. The dialog never dismisses itself, so closing it is up
 * to that listener. If the download fails, the message view switches to a failure string.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.utils.ArithUtils;
import com.zalrevik.inner.pelvicfloor.utils.DateUtil;
import com.littlejie.circleprogress.CircleProgress;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class FileDownloaderDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;
    private CircleProgress circleProgress;
    private TextView mMessage;
    private LinearLayout mCancel;

    /**
     * Both setsConfirm and setsCancel write this one field, so the last listener passed receives
     * both completion and close events.
     */
    private OnDownloadListener onDownloadListener;
    private String sMessage, sConfirm, sCancel,mUrl;


    /**
     * Host callback: the completed file path arrives through onDownloadCompleteListener, and the
     * close view's click arrives through onCloseClick.
     */
    public interface  OnDownloadListener {

        void onDownloadCompleteListener(String s);

        void onCloseClick(View v);

    }


    /**
     * Set this before show(); onCreate passes it straight to the downloader and never reads it
     * again.
     */
    public FileDownloaderDialog setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    public FileDownloaderDialog setsTitle(String s) {

        return this;

    }

    public FileDownloaderDialog setsMessage(String s) {

        sMessage = s;
        return this;

    }

    public FileDownloaderDialog setsConfirm(String s,OnDownloadListener onDownloadListener) {

        sConfirm = s;

        this.onDownloadListener = onDownloadListener;

        return this;

    }

    public FileDownloaderDialog setsCancel(String s,OnDownloadListener onDownloadListener) {

        sCancel = s;

        this.onDownloadListener = onDownloadListener;

        return this;

    }


    public FileDownloaderDialog(Context context) {
        super(context);
        mContext = context;
    }

    public FileDownloaderDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_downloader);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击返回键不消失
        setCancelable(false);
        circleProgress = findViewById(R.id.circle_progress_bar);
        mMessage = findViewById(R.id.tv_message);
        mCancel = findViewById(R.id.ll_close);

        if (!TextUtils.isEmpty(sMessage)) {

            mMessage.setText(sMessage);

        }

        mCancel.setOnClickListener(this);

        // The downloader is set up with this dialog's context before the task is created. The
        // target file goes in the external storage root, named with a time string from DateUtil.
        // setForceReDownload(true) fetches the file again even if one already exists at that path.
        FileDownloader.setup(mContext);
        FileDownloader.getImpl().create(mUrl)
                .setPath(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"PelvicFloorPad-"+DateUtil.getMillon2(System.currentTimeMillis())+".apk")
                .setForceReDownload(true)
        .setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Multiplies the ratio from ArithUtils.div2 by 100 and truncates it to int for the
                // progress view. For example, 512 of 1024 bytes gives a ratio of 0.5, which
                // becomes 50.
                double progress = ArithUtils.div2(soFarBytes,totalBytes,2)*100;
                circleProgress.setValue((int)progress);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void completed(BaseDownloadTask task) {

                if (onDownloadListener !=null) {
                    // task.getPath() is the same path built in setPath above, so the host receives
                    // the file it can install or open.
                    onDownloadListener.onDownloadCompleteListener(task.getPath());
                }

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // 下载失败: 提示用户, 由关闭按钮关掉对话框
                mMessage.setText(R.string.update_fail);
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Only the close view is wired to this handler; it forwards the click and leaves dismissal
        // to the host.
        switch (v.getId()) {
            case R.id.ll_close:

                if (onDownloadListener != null) {

                    onDownloadListener.onCloseClick(v);

                }
                break;
        }
    }


}
