/*
 * Lets the user name a new project and pick one of three icons. On confirm, it inserts a
 * ProjectEntity through DBManager's write session and then calls the confirm listener. IconAdapter
 * receives parallel lists of normal and selected icons, and the icon resource of the first entry
 * flagged as selected is the one saved. Because the save happens here, the confirm listener only
 * needs to refresh or dismiss. Both exits hide the soft keyboard, and an empty name shows a toast
 * and writes nothing.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.IconAdapter;
import com.zalrevik.inner.pelvicfloor.bean.IconBean;
import com.zalrevik.inner.pelvicfloor.entity.ProjectEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ProjectEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.ArrayList;
import java.util.List;

public class NewProjectDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Unselected icon variants, kept in the same order as mSelectedIconList; both lists are filled
     * in onCreate.
     */
    private List<IconBean> mNormalIconList = new ArrayList<>();
    /**
     * Highlighted variants; only the first starts flagged true, which makes icon 1 the default
     * choice.
     */
    private List<IconBean> mSelectedIconList = new ArrayList<>();
    private Context mContext;
    private LinearLayout mCancel;
    private Button mConfirm;
    private EditText etModuleName;
    private View.OnClickListener confirmListener,cancelListener;
    private String sTitle, sMessage, sConfirm, sCancel;
    private RecyclerView rvIcon;
    private IconAdapter iconAdapter;

    public NewProjectDialog(Context context) {
        super(context);
        // The adapter is made in the constructor so it exists before onCreate attaches it to the
        // grid.
        iconAdapter = new IconAdapter(context);
        mContext = context;
    }

    public NewProjectDialog(Context context, int themeResId) {
        super(context, themeResId);
        iconAdapter = new IconAdapter(context);
        mContext = context;
    }

    public NewProjectDialog setsTitle(String s) {

        sTitle = s;
        return this;

    }

    public NewProjectDialog setsMessage(String s) {

        sMessage = s;
        return this;

    }

    public NewProjectDialog setsConfirm(String s, View.OnClickListener listener) {

        sConfirm = s;

        confirmListener = listener;

        return this;

    }

    public NewProjectDialog setsCancel(String s, View.OnClickListener listener) {

        sCancel = s;

        cancelListener = listener;

        return this;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_new_project);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //点击返回键不消失
        setCancelable(false);
        mCancel = findViewById(R.id.ll_close);
        mConfirm = findViewById(R.id.bt_add);
        rvIcon = findViewById(R.id.rv_icon);
        etModuleName = findViewById(R.id.et_module_name);

        // Six columns, so the three icons sit on a single row.
        rvIcon.setLayoutManager(new GridLayoutManager(mContext,6));
        rvIcon.setAdapter(iconAdapter);

        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        mNormalIconList.add(new IconBean(R.mipmap.project_icon1,false));
        mNormalIconList.add(new IconBean(R.mipmap.project_icon2,false));
        mNormalIconList.add(new IconBean(R.mipmap.project_icon3,false));

        mSelectedIconList.add(new IconBean(R.mipmap.project_icon1_s,true));
        mSelectedIconList.add(new IconBean(R.mipmap.project_icon2_s,false));
        mSelectedIconList.add(new IconBean(R.mipmap.project_icon3_s,false));

        // Gives both lists to the adapter; which list getDatas later returns is decided inside
        // IconAdapter.
        iconAdapter.setDatas(mNormalIconList,mSelectedIconList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:

                InputMethodManager inputManager1 = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager1.hideSoftInputFromWindow(v.getWindowToken(),0);

                if (cancelListener != null) {

                    cancelListener.onClick(v);

                }
                break;
            case R.id.bt_add:

                String moduleName = etModuleName.getText().toString();

                if (moduleName == null || moduleName.equals("")) {
                    Toast.makeText(mContext,"请先输入项目名称",Toast.LENGTH_SHORT).show();
                    return;
                }

                // 0 is stored if no entry reports getSelect() as true, for example when the
                // adapter's data is empty.
                int checkIcon = 0;

                // Takes the first flagged entry and stops. If entries 0 and 2 were both flagged,
                // entry 0's icon would be saved.
                for (int i = 0; i< iconAdapter.getDatas().size() ; i++) {
                    if (iconAdapter.getDatas().get(i).getSelect()) {
                        checkIcon = iconAdapter.getDatas().get(i).getIcon();
                        break;
                    }
                }

                // The insert runs on the click thread and finishes before the listener is called,
                // so a listener that re-queries already sees the new row.
                ProjectEntityDao dao = DBManager.getInstance(mContext).getWriteDaoSession().getProjectEntityDao();
                ProjectEntity entity = new ProjectEntity();
                entity.setName(moduleName);
                entity.setIcon(checkIcon);
                dao.insert(entity);

                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }

                // The keyboard is hidden last, after the insert and the callback.
                InputMethodManager inputManager2 = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager2.hideSoftInputFromWindow(v.getWindowToken(),0);
                break;
        }
    }
}
