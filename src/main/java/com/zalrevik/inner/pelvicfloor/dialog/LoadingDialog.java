/*
 * Shows a spinner with a message line and no title, building its whole view in the constructor so
 * setMsg works even before show(). Unlike the other dialogs here, it can be cancelled with back,
 * and its close view dismisses it directly.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.R;

public class LoadingDialog extends Dialog {
    private TextView tvMsg;
    public LoadingDialog(Context context) {
        super(context);

        // This must come before setContentView; the platform rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

        setContentView(R.layout.dialog_loading);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        ProgressBar pbLoading = findViewById(R.id.progress_bar);
        pbLoading.setIndeterminate(true);

        tvMsg = findViewById(R.id.tv_message);

        findViewById(R.id.ll_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMsg(String msg) {
        tvMsg.setText(msg);
    }
}
