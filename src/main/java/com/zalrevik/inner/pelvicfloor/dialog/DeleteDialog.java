/*
 * Shows a confirmation dialog with a title, a message, a confirm button and a close area,
 * configured through chained setters before it is shown. onCreate applies the stored title and
 * message to the layout and routes both clicks through onClick to caller-supplied listeners; the
 * dialog never dismisses itself.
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

/**
 * 删除提示框
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

    //取消按钮
    private LinearLayout mCancel;
    //确"确认"按钮
    private Button mConfirm;
    //标题
    private TextView mTitle;
    //信息
    private TextView mMessage;
    private String sConfirm,sCancel,sTitle,sMessage;
    private View.OnClickListener confirmListener,cancelListener;

    /**
     * Setters must run before the first show, since onCreate reads these fields once; a null or
     * empty title or message keeps the layout's own text.
     */
    public DeleteDialog setsTitle(String sTitle) {
        this.sTitle = sTitle;
        return this;
    }

    public DeleteDialog setsMessage(String sMessage) {
        this.sMessage = sMessage;
        return this;
    }
    //传值进入回调
    public DeleteDialog setsConfirm(String sConfirm, View.OnClickListener listener) {
        this.sConfirm = sConfirm;
        this.confirmListener = listener;
        return this;
    }
    //关闭按钮的回调
    public DeleteDialog setsCancel(String sCancel, View.OnClickListener listener) {
        this.sCancel = sCancel;
        this.cancelListener = listener;
        return this;
    }

    private Context mContext;

    public DeleteDialog(Context context) {
        super(context);
        mContext = context;
    }

    public DeleteDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_delete);
        // A transparent window background leaves only what the layout itself draws visible,
        // without the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击空白处不消失
        setCancelable(false);
        mCancel = findViewById(R.id.ll_close);
        mConfirm = findViewById(R.id.bt_confirm);
        mTitle=findViewById(R.id.tv_title);
        mMessage=findViewById(R.id.tv_message);
        if (!TextUtils.isEmpty(sTitle)){
            mTitle.setText(sTitle);
        }
        if (!TextUtils.isEmpty(sMessage)){
            mMessage.setText(sMessage);
        }
        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Neither branch dismisses: a listener must call dismiss itself, and with no listener set
        // the click does nothing, which together with setCancelable(false) keeps the dialog open.
        switch (view.getId()) {
            case R.id.bt_confirm:
                if (confirmListener != null) {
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
