/*
 * Shows one user's profile and training progress, read from the "EditUser" argument, and routes to
 * the run, progress, edit and delete screens. onCreate reads the user, onCreateView inflates the
 * views and registers on EventBus, and onLazyInitView fills the fields and writes the summed plan
 * counts into tvProgress as "done/total". An UpdateCurrentUserEvent repeats that sum. The continue
 * button later parses tvProgress, so that text format is state shared between the two. An id of -1
 * marks a user with no saved record: probe life and plan totals are skipped for it, and continue
 * and progress do nothing.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.request.RequestOptions;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.dialog.DeleteDialog;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.wiget.LinearProgressView;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MagnetismHomeFragment extends BaseBackFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private final static String TAG = "Fragmentation";
    private LinearLayout llBack;
    private CircleImageView roundImageView;
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvName2;
    private TextView tvSex;
    private TextView tvAge;
    private TextView tvSleep;
    private TextView tvProgress;
    private TextView tvEvaluationScore;
    private TextView tvDeliverySituation;
    private TextView tvHealthDetails;
    private TextView tvRemark;
    private TextView tvProbeLifeProgressValue;
    private LinearProgressView probeLifeProgress;
    private Button btContinue;

    private RelativeLayout activityMainRootLayout;

    private LinearLayout layoutEdit;
    private LinearLayout layoutDelete;

    private RequestOptions requestOptions;


    private LinearLayout llBt1;
    private LinearLayout llBt2;
    private LinearLayout llBt3;
    private LinearLayout llBt4;


    private DaoSession daoSession;

    private MagnetismPlanEntityDao magnetismPlanEntityDao;


    public static MagnetismHomeFragment newInstance(SerializableMap myMap) {
        MagnetismHomeFragment fragment = new MagnetismHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SerializableMap.MAP_KEY, myMap);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Shared by every handler below; it stays null when the arguments carry no map, in which case
     * the first block of onLazyInitView is skipped.
     */
    private UserEntity editTempUser;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            SerializableMap myMap = (SerializableMap) bundle.getSerializable(SerializableMap.MAP_KEY);
            if (myMap != null) {
                Map map = myMap.getMap();
                // Unlike a "Bitmap" entry, the user is read with get, so it stays in the saved
                // arguments.
                editTempUser = (UserEntity) map.get("EditUser");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_magnetism_home, container, false);
        initView(view);
        return view;
    }

    /***
     * 懒加载
     *
     * @param savedInstanceState
     */
    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);


        try {
            if (editTempUser != null) {
                tvName.setText(editTempUser.getName());
                tvName2.setText(editTempUser.getName());
                tvPhone.setText(editTempUser.getPhone());
                // Sex code 1 shows female, 2 shows male, and any other value shows unknown.
                tvSex.setText(editTempUser.getSex() == 1 ? getString(R.string.female) : editTempUser.getSex() == 2 ? getString(R.string.male) : getString(R.string.unknown));
                tvAge.setText(String.valueOf(editTempUser.getAge()));
                tvEvaluationScore.setText(editTempUser.getEvaluationScore());
                tvDeliverySituation.setText(editTempUser.getDeliverySituation());
                // A null or empty health text is shown as "-".
                tvHealthDetails.setText(editTempUser.getHealthDetails() == null || editTempUser.getHealthDetails().equals("") ? "-" : editTempUser.getHealthDetails());
                tvRemark.setText(editTempUser.getRemark());
                if (editTempUser.getId() != -1) {
                    // Remaining probe uses are total minus used, with a null used count taken as
                    // 0. For example, a total of 100 and 30 used gives 70, shown as "70/100" and
                    // drawn as 70 of 100 on the bar.
                    int probeLifeProgressValue = (editTempUser.getProbeLifespanCountNum() - (editTempUser.getProbeLifespanUseNum() == null ? 0 : editTempUser.getProbeLifespanUseNum()));
                    tvProbeLifeProgressValue.setText(probeLifeProgressValue + "/" + editTempUser.getProbeLifespanCountNum());
                    probeLifeProgress.setCurrentProgressValue(probeLifeProgressValue, editTempUser.getProbeLifespanCountNum());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * 汇总该用户所有训练计划的已完成次数和总次数作为进度
         */
        try {
            // Sums cure and treat counts over every plan whose UserId matches. For example, plans
            // at 3/10 and 5/10 give "8/20". A user with no plans gets "0/0", which the continue
            // button reads as having no plan.
            if (editTempUser.getId() != -1) {
                daoSession = DBManager.getInstance(getContext()).getReadDaoSession();

                magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();

                List<MagnetismPlanEntity> magnetismPlanEntityList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(editTempUser.getId())).list();
                int cureCountNum = 0;
                int treatCountNum = 0;
                for (MagnetismPlanEntity magnetismPlanEntity : magnetismPlanEntityList) {
                    cureCountNum += magnetismPlanEntity.getCureCount();
                    treatCountNum += magnetismPlanEntity.getTreatCount();
                }
                tvProgress.setText(cureCountNum + "/" + treatCountNum);
            } else {
                // This placeholder is only written for id -1, and the continue button returns for
                // that id before parsing it.
                tvProgress.setText("-/-");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initView(View view) {
        // Registration happens with each new view and is undone in onDestroyView, so a recreated
        // view registers again only after the old one has unregistered.
        EventBus.getDefault().register(this);
        llBack = view.findViewById(R.id.ll_back);

        roundImageView = view.findViewById(R.id.iv_head);

        tvName = view.findViewById(R.id.tv_name);
        tvPhone = view.findViewById(R.id.tv_phone);

        tvName2 = view.findViewById(R.id.tv_name2);
        tvSex = view.findViewById(R.id.tv_sex);
        tvAge = view.findViewById(R.id.tv_age);

        tvSleep = view.findViewById(R.id.tv_sleep);

        tvProgress = view.findViewById(R.id.tv_progress);

        tvEvaluationScore = view.findViewById(R.id.tv_evaluation_score);

        tvDeliverySituation = view.findViewById(R.id.tv_delivery_situation);

        tvHealthDetails = view.findViewById(R.id.tv_health_details);
        tvRemark = view.findViewById(R.id.tv_remark);
        tvProbeLifeProgressValue = view.findViewById(R.id.tv_probe_life_progress_value);
        probeLifeProgress = view.findViewById(R.id.probe_life_progress);
        btContinue = view.findViewById(R.id.bt_continue);
        activityMainRootLayout = view.findViewById(R.id.activity_main_rootLayout);

        layoutEdit = view.findViewById(R.id.layout_edit);
        layoutDelete = view.findViewById(R.id.layout_delete);
        llBack.setOnClickListener(this);
        btContinue.setOnClickListener(this);

        tvSleep.setOnClickListener(this);
        layoutEdit.setOnClickListener(this);
        layoutDelete.setOnClickListener(this);


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The event is posted while this fragment is still registered, so on the main thread its
        // own handler also runs before unregister. Other subscribers are told that the current
        // user may have changed.
        EventBus.getDefault().post(new UpdateCurrentUserEvent());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reruns the same plan sum as onLazyInitView so the progress text follows plan changes. For id
     * -1 it leaves the existing text as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateCurrentUserEvent updateCurrentUserEvent) {
        /**
         * 汇总该用户所有训练计划的已完成次数和总次数作为进度
         */
        try {
            if (editTempUser.getId() != -1) {
                daoSession = DBManager.getInstance(getContext()).getReadDaoSession();

                magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();

                List<MagnetismPlanEntity> magnetismPlanEntityList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(editTempUser.getId())).list();
                int cureCountNum = 0;
                int treatCountNum = 0;
                for (MagnetismPlanEntity magnetismPlanEntity : magnetismPlanEntityList) {
                    cureCountNum += magnetismPlanEntity.getCureCount();
                    treatCountNum += magnetismPlanEntity.getTreatCount();
                }
                tvProgress.setText(cureCountNum + "/" + treatCountNum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds nothing beyond the base class, so a new bundle does not change editTempUser.
     */
    @Override
    public void onNewBundle(Bundle args) {
        super.onNewBundle(args);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_continue:
                // A user with no saved record cannot start training.
                if (editTempUser.getId() == -1) {
                    return;
                }
                String progressValue = tvProgress.getText().toString();
                // Splits the "done/total" text, so "8/20" gives ["8","20"]. A total of 0 means
                // there is no plan.
                String[] progressValueArray = progressValue.split("\\/");
                if (Integer.parseInt(progressValueArray[1]) == 0) {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.you_have_not_made_a_training_plan_yet));
                    return;
                }

                // Training starts only while done is below total. With "20/20" the plan counts as
                // complete and a message is shown instead.
                if (Integer.parseInt(progressValueArray[0]) < Integer.parseInt(progressValueArray[1])) {
                    SerializableMap myMap = new SerializableMap();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("Type", 2);
                    map.put("UserEntity", editTempUser);
                    myMap.setMap(map);
                    // The run screen gets type 2 and the user, and is started in SINGLETASK mode.
                    start(MagnetismRunFragment2.newInstance(myMap), SINGLETASK);
                } else {
                    MyApp.ShowMsg(2, getContext(), activityMainRootLayout, getString(R.string.your_customized_training_program_is_complete));
                }
                break;

            case R.id.tv_sleep:
                try {
                    if (editTempUser.getId() != -1) {

                        // Screen capture completes through a callback, and the next fragment is
                        // started only from inside it, with the captured screen passed as the
                        // "Bitmap" entry next to the user.
                        Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                            @Override
                            public void onCaptureComplete(Bitmap bitmap) {
                                SerializableMap myMap = new SerializableMap();
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("EditUser", editTempUser);
                                map.put("Bitmap", bitmap);
                                myMap.setMap(map);
                                start(TreatmentProgressFragment2.newInstance(myMap), SINGLETASK);
                            }
                        }, getActivity().getWindow().getDecorView());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.layout_edit:
                // Unlike the progress path, editing has no id check, so it opens for a user with
                // id -1 too. OperateType 2 is passed with the user and the screen capture.
                Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                    @Override
                    public void onCaptureComplete(Bitmap bitmap) {
                        SerializableMap myMap = new SerializableMap();
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("OperateType", 2);
                        map.put("Bitmap", bitmap);
                        map.put("EditUser", editTempUser);
                        myMap.setMap(map);
                        start(EditUserFragment.newInstance(myMap), SINGLETASK);
                    }
                }, getActivity().getWindow().getDecorView());
                break;

            case R.id.layout_delete:
                showDeleteDialog(editTempUser);
                break;

            case R.id.ll_back:
                _mActivity.onBackPressed();
                break;

        }
    }

    private void showDeleteDialog(UserEntity userEntity) {
        DeleteDialog deleteDialog = new DeleteDialog(getContext());
        // The title is filled in with the user's name, and cancel just closes the dialog.
        deleteDialog.setsTitle(String.format(getString(R.string.confirm_delete_tip), userEntity.getName()))
                .setsMessage(getString(R.string.delete_user_data_tip))
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                })
                .setsConfirm("sure", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete goes through the write session. Then the dialog closes, a
                        // message is shown, UpdateUserDataEvent tells subscribers the user list
                        // changed, and the fragment pops back.
                        DBManager.getInstance(getContext()).getWriteDaoSession().getUserEntityDao().delete(userEntity);
                        deleteDialog.dismiss();
                        MyApp.ShowMsg(1, getContext(), activityMainRootLayout, getString(R.string.successfully_deleted));
                        EventBus.getDefault().post(new UpdateUserDataEvent());

                        _mActivity.onBackPressed();
                    }
                })
                .show();

    }

    private void OnNext() {
        if (editTempUser == null || editTempUser.getId() == -1) {
            return;
        }

        SerializableMap myMap = new SerializableMap();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("EditUser", editTempUser);
        myMap.setMap(map);
        start(ModuleSelectionMagnetismFormalFragment.newInstance(myMap), SINGLETASK);
    }

    /**
     * Returns true for any menu item, marking it handled without any action.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }
}
