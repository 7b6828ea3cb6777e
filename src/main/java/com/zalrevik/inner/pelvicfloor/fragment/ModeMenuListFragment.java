/*
 * Builds and edits the stage list of a custom mode. A RecyclerView shows the stages followed by
 * one trailing "add stage" row, and selecting, adding or deleting a row swaps a
 * ModeContentFragment for that stage into the parent CreateCustomFragment2. Parameter edits arrive
 * as UpdateCustomParamEvent and are written into the cached entities in place. Saving takes one of
 * two paths: a mode whose stages already carry database ids has its stored stage rows replaced;
 * otherwise the window is screenshotted and CustomSaveAsFragment is opened, and its
 * UpdateSetNameEvent inserts a new mode row plus its stages. Both database writes drop the
 * trailing add row, post UpdateModuleDataEvent and go back.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.ModeMenuAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemMenuClickListener;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateCustomParamEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateModuleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateSetNameEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomStageEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted inside a CreateCustomFragment2, because showContent and the save-as path cast
 * getParentFragment() to it.
 */
public class ModeMenuListFragment extends BaseBackFragment implements View.OnClickListener {

    private RecyclerView mRecy;
    private Button saveAs;
    private ModeMenuAdapter mAdapter;
    /**
     * Stages passed in under "CustomList" when an existing mode is edited; its elements are copied
     * into stageEntities, and the list itself is not shown.
     */
    private List<MagnetismCustomStageEntity> mCustomList;
    /**
     * User passed in under "EditUser"; its id becomes the user id of a newly saved mode.
     */
    private UserEntity editTempUser;

    /**
     * Working list behind the adapter; while editing, the last element is the dataType 1 add row
     * and every earlier one is a stage.
     */
    private List<MagnetismCustomStageEntity> stageEntities;//这里缓存在ModeMenuListFragment
    /**
     * Index of the stage whose content is shown, kept across recreation under SAVE_STATE_POSITION.
     */
    private int mCurrentPosition = -1;
    private static final String SAVE_STATE_POSITION = "save_state_position";

    /**
     * Putting the map in the arguments bundle lets onCreate read "EditUser" and "CustomList" again
     * after the fragment is recreated.
     */
    public static ModeMenuListFragment newInstance(SerializableMap serializableMap) {

        ModeMenuListFragment fragment = new ModeMenuListFragment();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, serializableMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Either key may be missing; a null list makes onActivityCreated start with one blank
            // stage.
            SerializableMap map = (SerializableMap) args.getSerializable(SerializableMap.MAP_KEY);
            if (map != null) {
                Map<String, Object> data = map.getMap();
                editTempUser = (UserEntity) data.get("EditUser");
                mCustomList = (List<MagnetismCustomStageEntity>) data.get("CustomList");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_mode_menu, container, false);
        initView(view);
        return view;
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultNoAnimator();
    }

    private void initView(View contentView) {
        mRecy = contentView.findViewById(R.id.recy);
        saveAs = contentView.findViewById(R.id.save_as);
        // Registered here and unregistered in onDestroyView, so events are only handled while the
        // view exists.
        EventBus.getDefault().register(this);
        saveAs.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
         stageEntities = new ArrayList<>();
        // A null or empty list gives one default stage, named with the stage string followed by 1.
        if (mCustomList != null && mCustomList.size() > 0) {
            stageEntities.addAll(mCustomList);
        } else {
            MagnetismCustomStageEntity entity = new MagnetismCustomStageEntity();
            entity.setDataType(0);
            entity.setName(getString(R.string.stage) + 1);
            stageEntities.add(entity);

        }
        // The add row is always appended last, so adapter positions 0 to size - 2 are stages.
        MagnetismCustomStageEntity entityLast = new MagnetismCustomStageEntity();
        entityLast.setDataType(1);
        entityLast.setName(getString(R.string.add_stage));
        stageEntities.add(entityLast);
        LinearLayoutManager layoutManager = new LinearLayoutManager(_mActivity);
        mRecy.setLayoutManager(layoutManager);

        mAdapter = new ModeMenuAdapter(_mActivity);
        mRecy.setAdapter(mAdapter);
        mAdapter.setDatas(stageEntities);
        mAdapter.setOnItemClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(int position, View childView, RecyclerView.ViewHolder holder) {
                // Highlights the tapped row and shows its stage; position indexes stageEntities
                // directly.
                mAdapter.setItemChecked(position);
                showContent(position);
            }

            @Override
            public void onAddItemClick(int position, View childView, RecyclerView.ViewHolder holder) {
                // Eleven entries means ten stages plus the add row, so at most ten stages can
                // exist.
                if (stageEntities.size() >= 11) {
                    MyApp.ShowMsg(2, getContext(), getString(R.string.no_more_than));
                    return;
                }
                // Removes the old add row so the new stage takes its slot; the size is at least 2
                // whenever this runs.
                if (stageEntities.size() > 1) {
                    stageEntities.remove(stageEntities.size() - 1);
                }

                MagnetismCustomStageEntity entity = new MagnetismCustomStageEntity();
                entity.setDataType(0);
                // position is the tapped add row's index, which equals the stage count: with
                // stages at 0 and 1 and the add row at 2, the new stage is named with 3.
                entity.setName(getString(R.string.stage) + (position + 1));
                stageEntities.add(entity);

                MagnetismCustomStageEntity entityLast = new MagnetismCustomStageEntity();
                entityLast.setDataType(1);
                entityLast.setName(getString(R.string.add_stage));
                stageEntities.add(entityLast);
                mAdapter.setDatas(stageEntities);
                mRecy.scrollToPosition(stageEntities.size() - 1);
                // size - 2 is the new stage, just before the re-appended add row.
                mAdapter.setItemChecked(stageEntities.size() - 2);
                showContent(stageEntities.size() - 2);
            }

            @Override
            public void onDeleteItemClick(int position, View childView, RecyclerView.ViewHolder holder) {
                // Two entries means one stage plus the add row, so the last remaining stage can't
                // be deleted.
                if (stageEntities.size() <= 2) {
                    return;
                }
                if (position < stageEntities.size()) {
                    stageEntities.remove(position);
                    // Renumbers the remaining stages in order, skipping the add row, so names stay
                    // contiguous; deleting stage 2 of 3 renames the old stage 3 to 2.
                    for (int i = 0; i < stageEntities.size(); i++) {
                        if (i != stageEntities.size() - 1) {
                            stageEntities.get(i).setName(getString(R.string.stage) + (i + 1));
                        }
                    }
                    mAdapter.setDatas(stageEntities);
                    // After a delete the last stage is selected, not the neighbour of the removed
                    // one.
                    mAdapter.setItemChecked(stageEntities.size() - 2);
                    showContent(stageEntities.size() - 2);
                }
            }
        });

        // Only the highlight is restored here; no content fragment is shown for the restored
        // position.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(SAVE_STATE_POSITION);
            mAdapter.setItemChecked(mCurrentPosition);
        } else {
            mCurrentPosition = 0;
            mAdapter.setItemChecked(0);
        }
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
    }

    private void showContent(int position) {
        // Recorded first so onSaveInstanceState keeps the latest selection; the index and its
        // entity then go to a new ModeContentFragment.
        mCurrentPosition = position;
        SerializableMap map = new SerializableMap();
        Map<String, Object> data = new HashMap<>();
        data.put("Position", position);
        data.put("StageEntities", stageEntities.get(position));

        map.setMap(data);
        ModeContentFragment modeContentFragment = ModeContentFragment.newInstance(map);
        ((CreateCustomFragment2) getParentFragment()).switchContentFragment(modeContentFragment);
    }

    /**
     * Delivered on the main thread, in turn with the adds, deletes and saves of the list. The
     * entity is changed in place, so these values are written by whichever save runs later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateCustomParamEvent event) {

        // An event whose index is beyond the list is ignored.
        if (event.getPos() < stageEntities.size()) {

            MagnetismCustomStageEntity stageEntity = stageEntities.get(event.getPos());
            stageEntity.setRate(event.getRate());
            stageEntity.setWorkTime(event.getRunTime());
            stageEntity.setPauseTime(event.getPauseTime());
            stageEntity.setRepeatCount(event.getRepeatCount());
            stageEntity.setTimeBaseA(event.getTimeBaseA());
            stageEntity.setTimeBaseB(event.getTimeBaseB());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateSetNameEvent event) {

        // Saves the current stages as a new mode under the event's name.
        final DaoSession writeDaoSession = DBManager.getInstance(getContext()).getWriteDaoSession();
        MagnetismCustomEntityDao customEntityDao = writeDaoSession.getMagnetismCustomEntityDao();
        MagnetismCustomStageEntityDao customStageEntityDao = writeDaoSession.getMagnetismCustomStageEntityDao();

        // The logged-in user's mobile is read from the cached JSON and stored on the mode and on
        // each stage; userBean is used without a null check, so a cached user must exist.
        String nowLoginUserData = NDCacheToolKit.getInstance(_mActivity).getNowLoginUserData();
        UserBean userBean = JSON.parseObject(nowLoginUserData, UserBean.class);
        String mobile = userBean.getMobile();

        MagnetismCustomEntity customEntity = new MagnetismCustomEntity();
        customEntity.setUserId(editTempUser.getId());
        customEntity.setLoginPhone(mobile);
        customEntity.setName(event.getName());
        customEntity.setCreateDate(new Date(System.currentTimeMillis()));
        // insert returns the new row id, which links each stage to this mode through customModeId.
        long customEntityId = customEntityDao.insert(customEntity);
        // The add row also receives the id, but it is removed before the insert.
        for (MagnetismCustomStageEntity stageEntity : stageEntities) {
            stageEntity.setCustomModeId(customEntityId);
            stageEntity.setLoginPhone(mobile);

        }
        // Drops the add row so that only real stages are inserted, in one transaction.
        stageEntities.remove(stageEntities.size() - 1);
        customStageEntityDao.insertInTx(stageEntities);
        MyApp.ShowMsg(1, getContext(), getString(R.string.saved_successfully));
        // Lets subscribers reload module data, then leaves this screen.
        EventBus.getDefault().post(new UpdateModuleDataEvent());
        _mActivity.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated to re-highlight the selected row.
        outState.putInt(SAVE_STATE_POSITION, mCurrentPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_as:
                if (stageEntities != null && stageEntities.size() > 0) {
                    // A stage with a non-null, nonzero id was loaded from the database, so this
                    // edits a saved mode; if several qualify, the last one's customModeId and
                    // loginPhone are used.
                    boolean isExist = false;
                    Long customModeId = 0L;
                    String loginPhone="";
                    for (MagnetismCustomStageEntity entity : stageEntities) {
                        if (entity.getId() != null && entity.getId() != 0) {
                            isExist = true;
                            customModeId = entity.getCustomModeId();
                            loginPhone=entity.getLoginPhone();
                        }
                    }
                    if (isExist) {
                        MagnetismCustomStageEntityDao customStageEntityDao = DBManager.getInstance(getContext()).getWriteDaoSession().getMagnetismCustomStageEntityDao();
                        // Old rows are queried before the list changes, then all are deleted and
                        // the current stages inserted, replacing the mode's stages wholesale;
                        // newly added stages take the mode id and phone of the loaded ones.
                        List<MagnetismCustomStageEntity> oldCustomList = customStageEntityDao.queryBuilder().where(MagnetismCustomStageEntityDao.Properties.CustomModeId.eq(customModeId)).list();
                        stageEntities.remove(stageEntities.size() - 1);

                        for (MagnetismCustomStageEntity entity : stageEntities) {
                            entity.setCustomModeId(customModeId);
                            entity.setLoginPhone(loginPhone);
                        }
                        customStageEntityDao.deleteInTx(oldCustomList);
                        customStageEntityDao.insertInTx(stageEntities);
                        MyApp.ShowMsg(1, getContext(), getString(R.string.saved_successfully));
                        EventBus.getDefault().post(new UpdateModuleDataEvent());
                        _mActivity.onBackPressed();

                    } else {
                        // A new mode: the decor view is captured as a bitmap and handed to
                        // CustomSaveAsFragment, started SINGLETASK from the parent; the database
                        // write happens later in the UpdateSetNameEvent handler.
                        Instacapture.INSTANCE.capture(getActivity(), new SimpleScreenCapturingListener() {
                            @Override
                            public void onCaptureComplete(Bitmap bitmap) {
                                SerializableMap map = new SerializableMap();
                                Map<String, Object> data = new HashMap<>();
                                data.put("Bitmap", bitmap);
                                map.setMap(data);
                                ((CreateCustomFragment2) getParentFragment()).start(CustomSaveAsFragment.newInstance(map), SINGLETASK);
                            }
                        }, getActivity().getWindow().getDecorView());
                    }

                }

                break;
        }
    }
}
