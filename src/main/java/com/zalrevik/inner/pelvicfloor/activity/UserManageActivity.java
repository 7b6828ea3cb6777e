/*
 * Screen that lists stored user records in a four-column grid, shows the tapped record's details
 * in a side panel, and lets the user search, add, edit or delete records. Queries go through a
 * read DAO session fetched once in onCreateDelay, while deletion uses the write session. After a
 * delete the activity posts UpdateUserDataEvent, and its own subscriber reloads the grid, as does
 * any other registered subscriber. mSelectedUser links grid taps to the edit and delete buttons.
 * Views and the DAO are only assigned in onCreateDelay, so every handler relies on that having run
 * first.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.UserAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.dialog.EditUserDialog;
import com.zalrevik.inner.pelvicfloor.dialog.GeneralTipDialog;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserManageActivity extends BaseNotTitleBarActivity implements View.OnClickListener {

    private TextView tvTrainRecords;
    private ImageView ivAddUser;
    private EditText etInputSearch;
    private TextView tvSearch;
    private RecyclerView rvUser;
    private TextView tvName;
    private TextView tvGender;
    private TextView tvAge;
    private TextView tvDelivery;
    private TextView tvPhoneNumber;
    private TextView tvHealth;
    private TextView tvRemark;
    private TextView tvProgress;
    private LinearLayout layoutReturn;
    private LinearLayout layoutEdit;
    private LinearLayout layoutDelete;
    private UserAdapter userAdapter;
    private UserEntityDao userEntityDao;
    private DaoSession daoSession;
    /**
     * Null until a grid item is tapped, and reset to null after a delete; the edit and delete
     * buttons check it before acting.
     */
    private UserEntity mSelectedUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);
        // Registration is paired with the unregister in onDestroy, so the activity receives
        // UpdateUserDataEvent only while it is alive.
        EventBus.getDefault().register(this);
        MyApp.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * All view lookups, the adapter and the DAO are set up here rather than in onCreate; the
     * initData call at the end needs userEntityDao to be assigned first.
     */
    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        tvTrainRecords = findViewById(R.id.tv_train_records);
        ivAddUser = findViewById(R.id.iv_add_user);
        etInputSearch = findViewById(R.id.et_input_search);
        tvSearch = findViewById(R.id.tv_search);
        layoutReturn = findViewById(R.id.layout_return);
        layoutReturn.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        ivAddUser.setOnClickListener(this);
        tvTrainRecords.setOnClickListener(this);
        rvUser = findViewById(R.id.rv_user);
        tvName = findViewById(R.id.tv_name);
        tvGender = findViewById(R.id.tv_gender);
        tvAge = findViewById(R.id.tv_age);
        tvDelivery = findViewById(R.id.tv_delivery_situation);
        tvPhoneNumber = findViewById(R.id.tv_phone_number);
        tvHealth = findViewById(R.id.tv_health_details);
        tvRemark = findViewById(R.id.tv_remark);
        tvProgress = findViewById(R.id.tv_progress);
        userAdapter = new UserAdapter(this);
        rvUser.setLayoutManager(new GridLayoutManager(this, 4));
        rvUser.setAdapter(userAdapter);
        daoSession = DBManager.getInstance(this).getReadDaoSession();
        userEntityDao = daoSession.getUserEntityDao();
        layoutEdit = findViewById(R.id.layout_edit);
        layoutDelete = findViewById(R.id.layout_delete);
        layoutEdit.setOnClickListener(this);
        layoutDelete.setOnClickListener(this);
        userAdapter.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // Only a non-null record becomes the selection, so a tap that yields no record
                // leaves the previous selection and panel unchanged.
                UserEntity user = userAdapter.getData(position);
                if (user != null) {
                    mSelectedUser = user;
                    changeMenuData(user);
                }
            }
        });
        initData();
    }

    /**
     * Replaces the grid contents with every user, newest CreateTime first; the event subscriber
     * calls it too, so a reload drops any search filter.
     */
    private void initData() {
        List<UserEntity> list = userEntityDao.queryBuilder()
                .orderDesc(UserEntityDao.Properties.CreateTime).list();
        userAdapter.setDatas(list);
    }

    /**
     * Fills the detail panel from one record. Sex code 1 shows "Female", 2 shows "Male", and
     * anything else, such as 0, shows "unknown". If a getter throws, the exception is printed, the
     * fields already set keep their new text and the rest keep their old text. tvProgress is never
     * written here.
     */
    private void changeMenuData(UserEntity userEntity) {
        try {
            tvName.setText(userEntity.getName());
            tvGender.setText(userEntity.getSex() == 1 ? "Female" :
                    (userEntity.getSex() == 2 ? "Male" : "unknown"));//1=女，2=男
            tvAge.setText(String.valueOf(userEntity.getAge()));
            tvDelivery.setText(userEntity.getDeliverySituation());
            tvPhoneNumber.setText(userEntity.getPhone());
            tvHealth.setText(userEntity.getHealthDetails());
            tvRemark.setText(userEntity.getRemark());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the panel to placeholders after a delete, including the progress text "-/-" that
     * changeMenuData does not touch.
     */
    private void clearMenuData() {
        tvName.setText("-");
        tvGender.setText("-");
        tvAge.setText("-");
        tvDelivery.setText("-");
        tvPhoneNumber.setText("-");
        tvHealth.setText("-");
        tvRemark.setText("-");
        tvProgress.setText("-/-");
    }

    private void showDeleteDialog(UserEntity userEntity) {
        GeneralTipDialog deleteDialog = new GeneralTipDialog(this);
        // The title fills the user's name into the confirm_delete_tip format string.
        deleteDialog.setsTitle(String.format(getString(R.string.confirm_delete_tip), userEntity.getName()))
                .setsMessage(getString(R.string.delete_user_data_tip))
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                }).setsConfirm("sure", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes through the write session, then dismisses the dialog, clears the
                // selection and blanks the panel so nothing still points at the removed record.
                DBManager.getInstance(UserManageActivity.this)
                        .getWriteDaoSession().getUserEntityDao().delete(userEntity);
                deleteDialog.dismiss();
                Toast.makeText(UserManageActivity.this,R.string.successfully_deleted,Toast.LENGTH_SHORT).show();
                mSelectedUser = null;
                clearMenuData();
                // The posted event reaches onMessageEvent, which re-queries the list so the
                // deleted user disappears from the grid.
                EventBus.getDefault().post(new UpdateUserDataEvent());
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_train_records:
                Intent intent = new Intent(this, TrainingRecordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.iv_add_user:
                // Unlike the edit branch, no operate type or temp user is set, so the dialog runs
                // in its default mode; the close callback only dismisses it.
                EditUserDialog userDialog = new EditUserDialog(this);
                userDialog.setOnEditUserListener(new EditUserDialog.OnEditUserListener() {
                    @Override
                    public void onCloseClick(View v) {
                        userDialog.dismiss();
                    }
                });
                userDialog.show();
                break;
            case R.id.layout_return:
                finish();
                break;
            case R.id.tv_search:
                String searchText = etInputSearch.getText().toString();
                // Empty input reloads the full list in the same order as initData.
                if (searchText == null || searchText.equals("")) {
                    List<UserEntity> list = userEntityDao.queryBuilder()
                            .orderDesc(UserEntityDao.Properties.CreateTime)
                            .list();
                    userAdapter.setDatas(list);
                } else {
                    // Matches users whose phone or name contains the text anywhere, because LIKE
                    // has % on both sides; for example "138" matches the phone "13800001111" and
                    // the name "Li138".
                    List<UserEntity> list = userEntityDao.queryBuilder()
                            .whereOr(UserEntityDao.Properties.Phone.like("%" + searchText + "%"), UserEntityDao.Properties.Name.like("%" + searchText + "%")).orderDesc(UserEntityDao.Properties.CreateTime)
                            .list();
                    userAdapter.setDatas(list);
                }
                break;
            case R.id.layout_edit:
                if (mSelectedUser == null) {
                    Toast.makeText(UserManageActivity.this,R.string.select_the_user_who_needs_to_edit_first,Toast.LENGTH_SHORT).show();
                } else {
                    EditUserDialog editDialog = new EditUserDialog(this);
                    // The edit branch passes type 2 and the selected record, neither of which the
                    // add branch sets.
                    editDialog.setOperateType(2);
                    editDialog.setmEditTempUser(mSelectedUser);
                    editDialog.setOnEditUserListener(new EditUserDialog.OnEditUserListener() {
                        @Override
                        public void onCloseClick(View v) {
                            editDialog.dismiss();
                        }
                    });
                    editDialog.show();
                }
                break;
            case R.id.layout_delete:
                // Deletion needs a selection; the dialog itself performs the delete only when
                // confirmed.
                if (mSelectedUser == null) {
                    Toast.makeText(UserManageActivity.this,R.string.select_the_user_you_want_to_delete_first,Toast.LENGTH_SHORT).show();
                } else {
                    showDeleteDialog(mSelectedUser);
                }
                break;
        }
    }

    // This method will be executed in the UI thread after the event is received.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateUserDataEvent event) {
        // Re-queries all users, so any search filter in effect is discarded.
        initData();
    }
}
