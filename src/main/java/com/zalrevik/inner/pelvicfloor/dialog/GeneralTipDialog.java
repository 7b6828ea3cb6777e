/*
 * Builds a prompt with a title, a message, confirm and cancel buttons, and a close icon; back
 * cannot cancel it. The texts and listeners must be set through the chained setters before show().
 * The close icon and the cancel button both go to the cancel listener, and the confirm button goes
 * to the confirm listener. The dialog never dismisses itself, so each listener must do that if it
 * is needed.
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

public class GeneralTipDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;
    private LinearLayout mCancel;
    private Button mConfirm,btCancel;
    private TextView mTitle;
    private TextView mMessage;
    private View.OnClickListener confirmListener,cancelListener;
    private String sTitle, sMessage, sConfirm, sCancel;

    public GeneralTipDialog setsTitle(String s) {

        sTitle = s;
        return this;

    }

    public GeneralTipDialog setsMessage(String s) {

        sMessage = s;
        return this;

    }

    /**
     * Stores the listener that onClick calls with the confirm button as its view.
     */
    public GeneralTipDialog setsConfirm(String s,View.OnClickListener listener) {

        sConfirm = s;

        confirmListener = listener;

        return this;

    }

    public GeneralTipDialog setsCancel(String s,View.OnClickListener listener) {

        sCancel = s;

        cancelListener = listener;

        return this;

    }

    public GeneralTipDialog(Context context) {
        super(context);
        mContext = context;
    }

    public GeneralTipDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_general_tip);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击返回键不消失
        setCancelable(false);
        mCancel = findViewById(R.id.ll_close);
        mConfirm = findViewById(R.id.bt_confirm);
        btCancel = findViewById(R.id.bt_cancel);
        mTitle = findViewById(R.id.tv_title);
        mMessage = findViewById(R.id.tv_message);

        // The views exist only after setContentView, so text set after show() is never applied.
        // TextUtils.isEmpty treats null and "" alike, so an unset title or message keeps the
        // layout's default text.
        if (!TextUtils.isEmpty(sTitle)) {

            mTitle.setText(sTitle);

        }

        if (!TextUtils.isEmpty(sMessage)) {

            mMessage.setText(sMessage);

        }

        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The close icon and the cancel button share one case; the listener can tell them apart
        // only through v.getId().
        switch (v.getId()) {
            case R.id.ll_close:
            case R.id.bt_cancel:

                if (cancelListener != null) {

                    cancelListener.onClick(v);

                }
                break;
            case R.id.bt_confirm:

                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                break;
        }
    }


}
