/*
 * Lets the user pick modes for a magnetism run from a fixed list parsed from the bundled asset
 * module_backups.json. It uses the same layout as the electric screen but puts only the mode page
 * in the pager. onCreateDelay builds the views, fills a five-column grid from the parsed
 * ModuleBeanWrapper and wires the side list. Tapping a grid entry appends a clone of it to the
 * static selectModuleList, and tapping a side entry removes it. OnAction opens
 * MagnetismRunActivity with type 1 once at least one mode is picked.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.ModuleSelectionAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.adapter.SelectModuleAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.zalrevik.inner.pelvicfloor.decor.ItemOffsetDecoration;
import com.zalrevik.inner.pelvicfloor.wiget.NoScrollViewPager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ModuleSelectionMagnetismActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvModule, tvPlan;
    /**
     * Static, so it outlives the screen and other classes can read it directly. It is emptied at
     * the start of each initListData call.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();
    private ModuleSelectionAdapter moduleAdapter;
    private SelectModuleAdapter selectModuleAdapter;
    private RecyclerView mRVSelectModule, mRVModule, mRVPlan;
    private PercentFrameLayout rootLayout;
    private NoScrollViewPager viewPager;
    private List<View> views = new ArrayList<>();
    /**
     * One title for the one page in views; getPageTitle indexes this array by page position.
     */
    String[] titles = {"模式"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_selection);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    private void initViews() {
        rootLayout = findViewById(R.id.activity_main_rootLayout);
        tvModule = findViewById(R.id.tv_module);
        tvPlan = findViewById(R.id.tv_plan);
        mRVSelectModule = findViewById(R.id.rv_select_module);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setNoScroll(true);
        View moduleView = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        View planView = getLayoutInflater().inflate(R.layout.layout_view_plan, null);
        mRVModule = moduleView.findViewById(R.id.rv_module);
        mRVPlan = planView.findViewById(R.id.rv_plan);
        // Only the mode page goes into views, so MyAdapter.getCount returns 1 and the pager shows
        // just that page.
        views.add(moduleView);
    }
    private void initListeners() {
        tvModule.setOnClickListener(this);
        tvPlan.setOnClickListener(this);
    }
    private void initData() {
        ModuleBeanWrapper moduleBeanWrapper = initListData();
        if (moduleBeanWrapper != null){
            moduleAdapter = new ModuleSelectionAdapter(this, moduleBeanWrapper);
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean bean) {
                    // Each tap adds a fresh clone, so picking the same mode twice gives two
                    // separate objects in the side list.
                    selectModuleList.add(bean.clone());
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            });
            // Headers (view type other than 1) take all 5 columns and items take 1, so items sit
            // five to a row under their header.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5, RecyclerView.VERTICAL, false);
            // 非条目类型的视图占满5列
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = moduleAdapter.getItemViewType(position);
                    if (type != 1) {
                        return 5;
                    } else {
                        return 1;
                    }
                }
            });
            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(gridLayoutManager);
            float space = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int) space));
        }
        viewPager.setAdapter(new MyAdapter());
        selectModuleAdapter = new SelectModuleAdapter(this);
        mRVSelectModule.setLayoutManager(new LinearLayoutManager(this));
        mRVSelectModule.setAdapter(selectModuleAdapter);
        selectModuleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder viewHolder) {
                if (position < selectModuleList.size()){
                    selectModuleList.remove(position);
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            }
        });
    }

    private ModuleBeanWrapper initListData() {
        // Emptied before the asset is read, so the selection starts empty even when reading fails.
        selectModuleList.clear();
        try (InputStream inputStream = getAssets().open("module_backups.json");
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            StringBuilder builder = new StringBuilder();
            // readLine drops the line breaks, so the lines are joined directly before parsing.
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            // fastjson fills a ModuleBeanWrapper, the same type the grid adapter takes in
            // initData.
            return JSON.parseObject(builder.toString(), ModuleBeanWrapper.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    public void OnAction(View v) {
        // An empty selection shows a message on rootLayout instead of starting the run screen.
        if (selectModuleList.size() == 0) {
            MyApp.ShowMsg(0, this, rootLayout, "至少选择一个模式");
        } else {
            Intent intent = new Intent(this, MagnetismRunActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Sends type 1 to MagnetismRunActivity and finishes this screen; the picks stay in the
            // static list.
            intent.putExtra("type", 1);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Serves the single pre-inflated view in views, adding and removing that same instance.
     * isViewFromObject compares by identity because the view is its own page key.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
