/*
 * Shows a non-cancelable dialog that lists every stored shock module in a five-column grid and
 * turns the ones marked selected into new cure items. onCreate reads the module rows from the
 * database and hands them to the adapter built in the constructor. When the add button is pressed,
 * the code scans that adapter's data, copies each selected module into a ShockCureItemEntity and
 * passes the list to the listener. Neither button closes the dialog itself, so the caller has to
 * dismiss it from the listener callbacks.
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
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.SelectCureModuleAdapter;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureItemEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockModuleEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.ArrayList;
import java.util.List;

public class SelectCureItemDialog extends Dialog implements View.OnClickListener {

    /**
     * Both buttons report through this interface; the confirm callback receives the freshly built
     * cure items, which is an empty list when nothing is selected.
     */
    public interface OnConfirmClickListener {
        public void onConfirmItemClick(View v,List<ShockCureItemEntity> list);

        public void onCanceItemClick(View v);
    }
    private Context mContext;
    private LinearLayout mCancel;
    private Button mConfirm;
    private RecyclerView rvCure;
    private String sTitle;
    private String sMessage;
    private String sConfirm;
    /**
     * Both buttons share this one listener: setsConfirm and setsCancel each overwrite it, so
     * whichever is called last receives both callbacks.
     */
    private OnConfirmClickListener confirmClickListener;
    private String sCancel;
    private SelectCureModuleAdapter adapter;
    /**
     * Backing list given to the adapter, filled from the database when the dialog is created.
     */
    private List<ShockModuleEntity> mShockModuleList = new ArrayList<ShockModuleEntity>();


    public SelectCureItemDialog(Context context) {
        super(context);
        // The adapter is built here rather than in onCreate, so it already exists before the
        // dialog is first shown.
        adapter = new SelectCureModuleAdapter(context);
        mContext = context;
    }

    public SelectCureItemDialog(Context context, int themeResId) {
        super(context, themeResId);
        adapter = new SelectCureModuleAdapter(context);
        mContext = context;
    }


    public SelectCureItemDialog setsTitle(String sTitle) {
        this.sTitle = sTitle;
        return this;
    }

    public SelectCureItemDialog setsMessage(String sMessage) {
        this.sMessage = sMessage;
        return this;
    }

    public SelectCureItemDialog setsConfirm(String sConfirm, OnConfirmClickListener confirmClickListener) {
        this.sConfirm = sConfirm;
        this.confirmClickListener = confirmClickListener;
        return this;
    }

    public SelectCureItemDialog setsCancel(String sCancel, OnConfirmClickListener confirmClickListener) {
        this.sCancel = sCancel;
        this.confirmClickListener = confirmClickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_cure_module);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps cannot close the dialog; only the listener's handling of
        // the two buttons can.
        setCancelable(false);

        mCancel = findViewById(R.id.ll_close);
        mConfirm = findViewById(R.id.bt_add);
        rvCure = findViewById(R.id.rv_cure);

        rvCure.setLayoutManager(new GridLayoutManager(mContext,5));
        rvCure.setAdapter(adapter);

        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // Clearing first keeps the list to just the rows of this query, with nothing left over
        // from an earlier fill.
        mShockModuleList.clear();
        ShockModuleEntityDao dao = DBManager.getInstance(mContext).getReadDaoSession().getShockModuleEntityDao();
        mShockModuleList.addAll(dao.queryBuilder().list());

        adapter.setDatas(mShockModuleList);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_add:
                // Selection is read from the entities the adapter holds; only those whose
                // isSelect() is true become cure items, in adapter order.
                List<ShockModuleEntity> datas = adapter.getDatas();
                List<ShockCureItemEntity> list = new ArrayList<>();
                for (ShockModuleEntity entity : datas) {
                    if (entity.isSelect()) {
                        ShockCureItemEntity shockCureItemEntity = new ShockCureItemEntity();
                        shockCureItemEntity.setName(entity.getName());
                        // A new item's custom time always starts at 10, and the other timing and
                        // pulse values are copied from its module. For example, with modules A and
                        // B selected out of five, the listener receives two items named A and B,
                        // each with customTime 10 and its own module's rate, pulse width and
                        // times.
                        shockCureItemEntity.setCustomTime(10);
                        shockCureItemEntity.setPauseTime(entity.getPauseTime());
                        shockCureItemEntity.setPulseWidth(entity.getPulseWidth());
                        shockCureItemEntity.setQuickenTime(entity.getQuickenTime());
                        shockCureItemEntity.setRate(entity.getRate());
                        shockCureItemEntity.setRunTime(entity.getRunTime());
                        list.add(shockCureItemEntity);
                    }
                }
                if (confirmClickListener != null) {
                    confirmClickListener.onConfirmItemClick(view,list);
                }
                // Hides any open soft keyboard after the callback; nothing here dismisses the
                // dialog.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
            case R.id.ll_close:
                // On close the keyboard is hidden before the callback, the reverse of the order on
                // the add path.
                InputMethodManager imm1 = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (confirmClickListener != null) {
                    confirmClickListener.onCanceItemClick(view);
                }
                break;
        }
    }
}
