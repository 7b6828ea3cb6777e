/*
 * Builds the treatment plan progress list for the user held in UserActivityTemp.editTempUser.
 * onCreateDelay reads that user's plan entries and courses from the database and groups the plan
 * entries by course id. It then flattens them into one list in which each course header is
 * followed by its plan entries, and passes that list to TreatmentProgressAdapter. The close button
 * finishes the activity.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.TreatmentProgressAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 订制治疗计划进度
 */
public class TreatmentProgressActivity extends BaseNotTitleBarActivity implements View.OnClickListener {
    private LinearLayout llClose;
    private RecyclerView rvData;
    private TreatmentProgressAdapter treatmentProgressAdapter;

    private ImageView mRootImageView;
    private RelativeLayout activityMainRootLayout;
    private TextView tvTitle;

    private UserEntity editTempUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_progress);
        mRootImageView = findViewById(R.id.img_root_bg);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvTitle = findViewById(R.id.tv_title);
        llClose = findViewById(R.id.ll_close);
        rvData = findViewById(R.id.rv_data);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        llClose.setOnClickListener(this);

        treatmentProgressAdapter = new TreatmentProgressAdapter(this);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setAdapter(treatmentProgressAdapter);

        // This static field is set elsewhere and must not be null here, because getId() is called
        // on it for both queries below.
        editTempUser = UserActivityTemp.editTempUser;
        DaoSession daoSession = DBManager.getInstance(TreatmentProgressActivity.this).getReadDaoSession();
        MagnetismPlanEntityDao magnetismPlanEntityDao = daoSession.getMagnetismPlanEntityDao();
        MagnetismPlanCourseEntityDao magnetismPlanCourseEntityDao = daoSession.getMagnetismPlanCourseEntityDao();
        // Both queries filter on the same user id, so only this user's plan entries and courses
        // are read.
        List<MagnetismPlanEntity> planList = magnetismPlanEntityDao.queryBuilder().where(MagnetismPlanEntityDao.Properties.UserId.eq(editTempUser.getId())).list();
        List<MagnetismPlanCourseEntity> courseList =
                magnetismPlanCourseEntityDao.queryBuilder().where(MagnetismPlanCourseEntityDao.Properties.UserId.eq(editTempUser.getId())).list();

        // This is the flat list for the adapter, where dataType 1 marks a course header row and
        // dataType 2 marks a plan entry.
        List<MagnetismPlanEntity> listAdd = new ArrayList<>();
        HashMap<Object, List<MagnetismPlanEntity>> mapPlanCourseList = new HashMap<>();

        // Group plan items by course id
        for (MagnetismPlanEntity magnetismPlanEntity : planList) {
            // The course's list is created the first time its id appears, and entries keep their
            // query order within each course.
            if (mapPlanCourseList.get(magnetismPlanEntity.getCourseId()) == null) {
                mapPlanCourseList.put(magnetismPlanEntity.getCourseId(), new ArrayList<>());
            }
            List<MagnetismPlanEntity> listPlanItem = mapPlanCourseList.get(magnetismPlanEntity.getCourseId());
            magnetismPlanEntity.setDataType(2);
            listPlanItem.add(magnetismPlanEntity);
            mapPlanCourseList.put(magnetismPlanEntity.getCourseId(), listPlanItem);
        }
        // Each course becomes a header entry followed by its numbered plan items
        for (MagnetismPlanCourseEntity item : courseList) {
            // This new entity is used only as a header row and carries just the course name and
            // dataType 1.
            MagnetismPlanEntity magnetismPlanEntity = new MagnetismPlanEntity();
            magnetismPlanEntity.setDataType(1);
            magnetismPlanEntity.setCourseName(item.getName());
            listAdd.add(magnetismPlanEntity);
            // A course with no plan entries still gets a header but no rows, and plan entries
            // whose course id matches no queried course never reach listAdd.
            if (mapPlanCourseList.get(item.getId()) != null) {
                // Numbering restarts at 1 for each course: course A with two entries and course B
                // with one gives header A, entries 1 and 2, header B, entry 1.
                int i = 1;
                for (MagnetismPlanEntity itemPlan : mapPlanCourseList.get(item.getId())) {
                    itemPlan.setDataPos(i);
                    listAdd.add(itemPlan);
                    i++;
                }
            }
        }
        // Courses appear in the order the course query returned them.
        treatmentProgressAdapter.setDatas(listAdd);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (R.id.ll_close == v.getId()) {
            finish();
        }
    }
}
