/*
 * Lets the user pick one stored user from a four-column grid, with a text search to narrow the
 * list. onCreate loads all users newest-first by creation time and wires the adapter. Tapping a
 * grid item records that user and enables the next button, and the next button then hands the
 * recorded user to the listener, or shows a toast if none is recorded. Each search reruns the
 * query and replaces the adapter data. Nothing here dismisses the dialog; that is left to the
 * listener.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.UserAdapter2;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.KeyBoardUtils;

import java.util.List;

public class SelectUserDialog extends Dialog implements View.OnClickListener {

    /**
     * Close and selection are reported separately, and OnSelectClick only fires with a non-null
     * user.
     */
    public interface OnUserListener {
        void onCloseClick(View view);
        void OnSelectClick(UserEntity entity);
    }

    private int operateType = 1;
    private Context mContext;
    private EditText etInputSearch;
    private TextView tvSearch;
    private RecyclerView rvUser;
    private LinearLayout llClose;
    private Button btNext;
    private RelativeLayout activityMainRootLayout;
    private UserAdapter2 userAdapter;
    /**
     * The last tapped user; it stays set across searches, so it can refer to a user no longer
     * shown in the filtered grid.
     */
    private UserEntity mSelectUser;
    private DaoSession daoSession;
    private UserEntityDao userEntityDao;
    private SelectUserDialog.OnUserListener onUserListener;
    // Users currently shown in the adapter, so item positions map to the right entry
    private List<UserEntity> mUserList;

    public SelectUserDialog(Context context) {
        super(context);
        mContext = context;
    }

    public SelectUserDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected SelectUserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    public void setOnUserListener(OnUserListener onUserListener) {
        this.onUserListener = onUserListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_user);
        // Keeps the soft keyboard from popping up for the search field when the dialog window
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        etInputSearch = findViewById(R.id.et_input_search);
        tvSearch = findViewById(R.id.tv_search);
        rvUser = findViewById(R.id.rv_user);
        llClose = findViewById(R.id.ll_close);
        btNext = findViewById(R.id.bt_next);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);

        btNext.setOnClickListener(this);
        llClose.setOnClickListener(this);
        tvSearch.setOnClickListener(this);

        userAdapter = new UserAdapter2(getContext());
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        rvUser.setLayoutManager(layoutManager);
        rvUser.setAdapter(userAdapter);


        // A single DAO, taken from the read session, serves both the first load and every later
        // search.
        daoSession = DBManager.getInstance(getContext()).getReadDaoSession();
        userEntityDao = daoSession.getUserEntityDao();
        // Newest first by CreateTime; the search queries reuse the same ordering.
        List<UserEntity> userEntityList = userEntityDao.queryBuilder().orderDesc(UserEntityDao.Properties.CreateTime).list();

        mUserList = userEntityList;
        userAdapter.setDatas(userEntityList);
        userAdapter.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // The position indexes mUserList, so mUserList must be the list most recently
                // given to the adapter.
                mSelectUser = mUserList.get(position);
                // The button is enabled only here; nothing in this class disables it again, even
                // when a search drops the selected user from view.
                btNext.setEnabled(true);
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                OnNext();
                break;
            case R.id.ll_close:
                // The keyboard is hidden and the close reported only when a listener is set; with
                // none, the click has no effect.
                if (onUserListener != null) {
                    KeyBoardUtils.hideKeyboardFrom(mContext, v);
                    onUserListener.onCloseClick(v);
                }
                break;
            case R.id.tv_search:
                String searchText = etInputSearch.getText().toString();
                // Empty search text restores the full, unfiltered list.
                if (searchText == null || searchText.equals("")) {
                    List<UserEntity> userEntityList = userEntityDao.queryBuilder().orderDesc(UserEntityDao.Properties.CreateTime).list();
                    mUserList = userEntityList;
                    userAdapter.setDatas(userEntityList);
                }else{
                    // Otherwise the query matches users whose phone or name contains the text
                    // anywhere, still newest first; for example, typing 58 matches a phone such as
                    // 1580 or any name containing 58.
                    List<UserEntity> userEntityList = userEntityDao.queryBuilder().whereOr(UserEntityDao.Properties.Phone.like("%" + searchText + "%")
                            ,UserEntityDao.Properties.Name.like("%" + searchText + "%"))
                            .orderDesc(UserEntityDao.Properties.CreateTime).list();
                    mUserList = userEntityList;
                    userAdapter.setDatas(userEntityList);
                }
                break;
        }
    }


    /**
     * Requires an earlier grid tap; without one it shows a toast and does not call the listener.
     */
    private void OnNext(){
        if (mSelectUser != null) {
            if (onUserListener != null) {
                onUserListener.OnSelectClick(mSelectUser);
            }
        } else {
            Toast.makeText(getContext(),"Please select a user first!",Toast.LENGTH_SHORT).show();
        }
    }

}
