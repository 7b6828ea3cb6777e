/*
 * Lists a user's magnetism plans grouped under their courses, over a blurred background. onCreate
 * takes the snapshot bitmap and the "EditUser" entity from the argument map, and initView blurs
 * the bitmap into the background. onLazyInitView, which runs after the view exists, queries both
 * plan and course tables by that user's id and buckets plans by course id. It then flattens them
 * into one list of course header rows, each followed by its plans numbered from 1. Close goes
 * through the activity's back press.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.TreatmentProgressAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

/**
 * 治疗进度
 */
public class TreatmentProgressFragment2 extends BaseBackFragment implements View.OnClickListener {

    private ImageView mRootImageView;
    private TextView tvTitle;
    private LinearLayout llClose;
    private RelativeLayout activityMainRootLayout;
    private Bitmap mBitmap;
    private RecyclerView rvData;
    private TreatmentProgressAdapter treatmentProgressAdapter;
    /**
     * This is read from "EditUser" in onCreate. Its id filters both queries in onLazyInitView, so
     * the map must carry it.
     */
    private UserEntity editTempUser;

    public static TreatmentProgressFragment2 newInstance(SerializableMap serializableMap) {
        TreatmentProgressFragment2 treatmentProgressFragment = new TreatmentProgressFragment2();
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, serializableMap);
        treatmentProgressFragment.setArguments(args);
        return treatmentProgressFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            SerializableMap serializableMap = (SerializableMap) args.getSerializable(SerializableMap.MAP_KEY);
            if (serializableMap != null) {
                Map<String, Object> map = serializableMap.getMap();
                // Taken out of the map: a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) map.remove("Bitmap");
                editTempUser = (UserEntity) map.get("EditUser");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_treatment_progress, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRootImageView = view.findViewById(R.id.img_root_bg);
        tvTitle = view.findViewById(R.id.tv_title);
        llClose = view.findViewById(R.id.ll_close);
        rvData = view.findViewById(R.id.rv_data);
        activityMainRootLayout = view.findViewById(R.id.activity_main_rootLayout);

        llClose.setOnClickListener(this);

        //设置背景模糊处理
        try {
            // Skips an absent or recycled bitmap. Failures while shrinking or blurring are printed
            // and leave the background unset.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                Bitmap compressBmp = BlurUtils.compressBitmap(mBitmap, 8);
                Bitmap blurBmp = RSGaussianBlurProcessor.getInstance(getContext()).process(compressBmp, 10);
                mRootImageView.setImageBitmap(blurBmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);


        // Created here rather than in initView, and rvData already exists because onCreateView ran
        // first.
        treatmentProgressAdapter = new TreatmentProgressAdapter(getContext());
        rvData.setLayoutManager(new LinearLayoutManager(getContext()));
        rvData.setAdapter(treatmentProgressAdapter);

        DaoSession readDaoSession = DBManager.getInstance(getContext()).getReadDaoSession();
        MagnetismPlanEntityDao magnetismPlanEntityDao = readDaoSession.getMagnetismPlanEntityDao();
        MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao = readDaoSession.getMagnetismPlanCourseEntityDao();

        // No ordering is requested, so plans and courses come back in the database's default
        // order, which sets the order of headers and rows.
        List<MagnetismPlanEntity> planList = magnetismPlanEntityDao.queryBuilder()
                .where(MagnetismPlanEntityDao.Properties.UserId.eq(editTempUser.getId()))
                .list();
        List<MagnetismPlanCourseEntity> courseList = magnetismPlanCourseEntityDao.queryBuilder()
                .where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(editTempUser.getId()))
                .list();


        List<MagnetismPlanEntity> allData = new ArrayList<>();

        // plans grouped by course id
        HashMap<Object, List<MagnetismPlanEntity>> plansByCourse = new HashMap<>();

        for (MagnetismPlanEntity planEntity : planList) {
            // A bucket is created the first time a course id appears. The put after add stores the
            // same list again and changes nothing.
            if (plansByCourse.get(planEntity.getCourseId()) == null) {
                plansByCourse.put(planEntity.getCourseId(), new ArrayList<>());
            }
            List<MagnetismPlanEntity> plans = plansByCourse.get(planEntity.getCourseId());
            // Data type 2 marks a plan row and type 1 a course header, which the adapter can tell
            // apart.
            planEntity.setDataType(2);
            plans.add(planEntity);
            plansByCourse.put(planEntity.getCourseId(), plans);
        }
        for (MagnetismPlanCourseEntity item : courseList) {
            // The header is a new entity that is never saved and carries only the course name.
            MagnetismPlanEntity courseHeader = new MagnetismPlanEntity();
            courseHeader.setDataType(1);
            courseHeader.setCourseName(item.getName());
            allData.add(courseHeader);
            // A course with no plans still gets a header, and plans whose course id matches no
            // course are never shown. For example, course 7 with plans p1 and p2 plus course 9
            // with none gives: header 7, p1 (1), p2 (2), header 9.
            if (plansByCourse.get(item.getId()) != null) {
                int pos = 1;
                for (MagnetismPlanEntity planEntity : plansByCourse.get(item.getId())) {
                    // Numbering restarts at 1 for each course.
                    planEntity.setDataPos(pos);
                    allData.add(planEntity);
                    pos++;
                }
            }
        }

        treatmentProgressAdapter.setDatas(allData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close://关闭界面
                // Closes through the activity's back handling instead of pop(), unlike the prompt
                // fragments.
                _mActivity.onBackPressed();
                break;
            default:
                break;
        }
    }
}
