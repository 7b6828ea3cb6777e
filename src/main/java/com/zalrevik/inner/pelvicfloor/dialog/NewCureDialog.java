/*
 * Asks the user for a name and passes the typed text to one OnConfirmClickListener, which also
 * receives clicks on the close view. Back cannot cancel the dialog, and it never dismisses itself.
 * Both paths hide the soft keyboard. An empty name is stopped with a toast before any callback
 * runs.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrevik.inner.pelvicfloor.R;

public class NewCureDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;
    private LinearLayout mCancel;
    private Button mConfirm;
    private EditText etModuleName;
    /**
     * Both setsConfirm and setsCancel write this one field, so the listener from the last call
     * handles both buttons.
     */
    private OnConfirmClickListener confirmClickListener;
    private String sTitle, sMessage, sConfirm, sCancel;

    /**
     * onConfirmItemClick receives the add button and the typed name, which is already checked to
     * be non-empty; onCanceItemClick receives the close view.
     */
    public interface OnConfirmClickListener {

        void onConfirmItemClick(View v, String text);

        void onCanceItemClick(View v);

    }

    public NewCureDialog setsTitle(String s) {

        sTitle = s;
        return this;

    }

    public NewCureDialog setsMessage(String s) {

        sMessage = s;
        return this;

    }

    public NewCureDialog setsConfirm(String s,OnConfirmClickListener onConfirmClickListener) {

        sConfirm = s;

        confirmClickListener = onConfirmClickListener;

        return this;

    }

    public NewCureDialog setsCancel(String s,OnConfirmClickListener onConfirmClickListener) {

        sCancel = s;

        confirmClickListener = onConfirmClickListener;

        return this;

    }

    public NewCureDialog(Context context) {
        super(context);
        mContext = context;
    }

    public NewCureDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_new_cure);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击返回键不消失
        setCancelable(false);
        mCancel = findViewById(R.id.ll_close);
        mConfirm = findViewById(R.id.bt_add);
        etModuleName = findViewById(R.id.et_module_name);

        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:

                // Hides the keyboard using the clicked view's window token before telling the
                // host, so the keyboard does not stay up over it.
                InputMethodManager inputManager1 = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager1.hideSoftInputFromWindow(v.getWindowToken(),0);

                if (confirmClickListener != null) {

                    confirmClickListener.onCanceItemClick(v);

                }
                break;
            case R.id.bt_add:

                String moduleName = etModuleName.getText().toString();

                // Only the exact empty string is rejected. A name made of spaces, such as "  ",
                // passes through untrimmed.
                if (moduleName == null || moduleName.equals("")) {
                    Toast.makeText(mContext,"请先输入疗程名称",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is passed exactly as typed, and the keyboard is hidden only after the
                // callback returns.
                if (confirmClickListener != null) {
                    confirmClickListener.onConfirmItemClick(v,moduleName);
                }

                InputMethodManager inputManager2 = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager2.hideSoftInputFromWindow(v.getWindowToken(),0);
                break;
        }
    }
}
