/*
 * Shows a non-cancelable prompt with a title, a message, a confirm button and a close control, and
 * forwards each click to its own View.OnClickListener. Builder-style setters store the texts and
 * listeners. onCreate applies the title and message, so those setters must be called before the
 * dialog is first shown, while the listeners are read only when a click happens. Neither click
 * dismisses the dialog here, so the supplied listeners must do that.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.R;

public class UpdateTipDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private LinearLayout mCancel;
    private Button mConfirm;
    private TextView mTitle;
    private String sTitle;
    private String sMessage;
    private String sConfirm;
    private String sCancel;
    /**
     * The confirm and cancel listeners are kept separately; either may be null, and then its click
     * does nothing.
     */
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;
    private TextView mMessage;


    public UpdateTipDialog setsTitle(String sTitle) {
        this.sTitle = sTitle;
        return this;
    }

    public UpdateTipDialog setsMessage(String sMessage) {
        this.sMessage = sMessage;
        return this;
    }

    public UpdateTipDialog setsConfirm(String sConfirm, View.OnClickListener confirmListener) {
        this.sConfirm = sConfirm;
        this.confirmListener = confirmListener;
        return this;
    }

    public UpdateTipDialog setsCancel(String sCancel, View.OnClickListener cancelListener) {
        this.sCancel = sCancel;
        this.cancelListener = cancelListener;
        return this;
    }

    public UpdateTipDialog(Context context) {
        super(context);
        mContext = context;
    }

    public UpdateTipDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_update_tip);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);

        mCancel = findViewById(R.id.ll_close);
        mConfirm = findViewById(R.id.bt_confirm);
        mTitle = findViewById(R.id.tv_title);
        mMessage = findViewById(R.id.tv_message);

        // Null or empty text leaves the layout's own text in place instead of blanking it.
        if (!TextUtils.isEmpty(sTitle)) {
            mTitle.setText(sTitle);
        }
        if (!TextUtils.isEmpty(sMessage)) {
            mMessage.setText(sMessage);
        }
        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_confirm:
                if (confirmListener != null) {
                    // The clicked view is passed through, so the listener can tell which control
                    // fired.
                    confirmListener.onClick(view);
                }
                break;
            case R.id.ll_close:
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                break;
        }
    }
}
