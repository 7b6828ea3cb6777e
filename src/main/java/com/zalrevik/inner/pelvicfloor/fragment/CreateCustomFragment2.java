/*
 * A two-pane editor for the stages of a custom mode. onCreate reads the user and a mode id from
 * the arguments. initView loads every stage of that mode from the read DAO session and hands them
 * to a ModeMenuListFragment child. It also hands the first stage at position 0 to a
 * ModeContentFragment child. switchContentFragment later swaps the content pane for another
 * ModeContentFragment.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomStageEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 新建自定义模式2
 */

public class CreateCustomFragment2 extends BaseBackFragment implements View.OnClickListener {
    private LinearLayout llBack;

    /**
     * Passed on to the list child under the key "EditUser".
     */
    private UserEntity editTempUser;
    /**
     * An id of 0 means no saved mode: no stages are queried, and both children start empty.
     */
    private Long customId;


    /**
     * The map should carry "User" and a Long under "CustomId". onCreate reads both with casts.
     */
    public static CreateCustomFragment2 newInstance(SerializableMap entity) {
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, entity);
        CreateCustomFragment2 fragment = new CreateCustomFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            SerializableMap serializableMap = (SerializableMap) args.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                Map<String, Object> map = serializableMap.getMap();
                editTempUser = (UserEntity) map.get("User");
                customId = (Long) map.get("CustomId");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_custom_module2, container, false);
        initView(view);
        return view;
    }

    private void initView(View rootView) {
        llBack = rootView.findViewById(R.id.ll_back);


        llBack.setOnClickListener(this);

        // When the child manager already holds a ModeMenuListFragment, for example after the view
        // is re-created, both children are left as they are. This means they are never added
        // twice.
        if (findChildFragment(ModeMenuListFragment.class) == null) {
            List<MagnetismCustomStageEntity> customList = new ArrayList<>();
            // The unboxed id is compared with 0. Any other id loads every stage row whose
            // CustomModeId equals it.
            if (customId != 0) {
                MagnetismCustomStageEntityDao customStageEntityDao =
                        DBManager.getInstance(getContext()).getReadDaoSession().getMagnetismCustomStageEntityDao();
                customList = customStageEntityDao.queryBuilder().where(MagnetismCustomStageEntityDao.Properties.CustomModeId.eq(customId)).list();
            }

            SerializableMap stageEntities = new SerializableMap();
            Map<String, Object> map = new HashMap<>();
            map.put("EditUser", editTempUser);
            // Both branches put a list under "CustomList". With no stages found, the list child
            // receives a fresh empty ArrayList.
            if (customList.size() > 0) {
                map.put("CustomList", customList);
            } else {
                map.put("CustomList", new ArrayList<MagnetismCustomStageEntity>());
            }
            stageEntities.setMap(map);
            loadRootFragment(R.id.fl_list_container, ModeMenuListFragment.newInstance(stageEntities));

            SerializableMap info = new SerializableMap();
            Map<String, Object> contentMap = new HashMap<>();
            // The content pane starts at position 0 with the first stage; for stages [s1, s2] it
            // shows s1. With no stages it gets a new, unfilled MagnetismCustomStageEntity.
            contentMap.put("Position", 0);
            if (customList.size() > 0) {
                contentMap.put("StageEntities", customList.get(0));
            } else {
                contentMap.put("StageEntities", new MagnetismCustomStageEntity());
            }
            info.setMap(contentMap);
            loadRootFragment(R.id.fl_content_container, ModeContentFragment.newInstance(info), false, false);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_next) {
            OnSave();
        } else if (id == R.id.ll_back) {
            _mActivity.onBackPressed();
        }
    }

    private void OnSave() {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 切换内容Fragment
     */
    public void switchContentFragment(ModeContentFragment fragment) {
        // Replaces the content child only when a ModeContentFragment is already loaded. Otherwise
        // the call does nothing.
        ModeContentFragment contentFragment = findChildFragment(ModeContentFragment.class);
        if (contentFragment != null) {
            contentFragment.replaceFragment(fragment, false);
        }
    }


}
