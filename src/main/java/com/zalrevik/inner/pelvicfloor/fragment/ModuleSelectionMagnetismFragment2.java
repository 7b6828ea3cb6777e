/*
 * Lets the user build an ordered list of modes from a grid and pass that list on to
 * MagnetismRunFragment2. onCreateView inflates the layout and wires the views. onLazyInitView,
 * which runs after it, then loads the grid from a JSON asset chosen by app language and sets up
 * the selected-mode list. Tapping a grid item appends a clone of it to the static
 * selectModuleList, tapping a selected row removes it, and the action button sends the list on.
 * The pager shows a single page, the mode grid.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.zalrevik.inner.pelvicfloor.base.BaseMainFragment;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.decor.ItemOffsetDecoration;
import com.zalrevik.inner.pelvicfloor.wiget.NoScrollViewPager;
import com.hjq.language.MultiLanguages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleSelectionMagnetismFragment2 extends BaseMainFragment implements View.OnClickListener {

    private PercentFrameLayout rootLayout;
    private TextView tvModule;
    private TextView tvPlan;
    private ModuleSelectionAdapter moduleAdapter;
    private RecyclerView mRVSelectModule;
    /**
     * Static, so all instances share it and other classes can read it. It is cleared on every lazy
     * init and again while loading. Duplicates are allowed: each tap adds its own clone, in tap
     * order.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();
    private SelectModuleAdapter selectModuleAdapter;
    private NoScrollViewPager viewPager;
    /**
     * getPageTitle indexes this by page position, so it needs at least as many entries as views;
     * both currently hold one.
     */
    String[] titles;
    /**
     * These are the pager's pages. Only the mode view is added, so getCount returns 1.
     */
    private List<View> views = new ArrayList<>();
    private RecyclerView mRVModule;
    private RecyclerView mRVPlan;
    private Button btAction;
    private LinearLayout llBack;


    public ModuleSelectionMagnetismFragment2(){
    }

    public static ModuleSelectionMagnetismFragment2 newInstance() {
        return new ModuleSelectionMagnetismFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_module_selection, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rootLayout = view.findViewById(R.id.activity_main_rootLayout);
        tvModule = view.findViewById(R.id.tv_module);
        tvPlan = view.findViewById(R.id.tv_plan);
        mRVSelectModule = view.findViewById(R.id.rv_select_module);
        viewPager = view.findViewById(R.id.viewPager);
        btAction = view.findViewById(R.id.bt_action);
        llBack = view.findViewById(R.id.ll_back);


        viewPager.setNoScroll(true);
        titles = new String[]{getString(R.string.model)};

        // These are inflated without a parent because MyAdapter attaches them to the pager in
        // instantiateItem.
        View viewModule = getLayoutInflater().inflate(R.layout.layout_view_module, null);
        View viewPlan = getLayoutInflater().inflate(R.layout.layout_view_plan, null);
        mRVModule = viewModule.findViewById(R.id.rv_module);
        mRVPlan = viewPlan.findViewById(R.id.rv_plan);

        views.add(viewModule);

        tvModule.setOnClickListener(this);
        tvPlan.setOnClickListener(this);
        btAction.setOnClickListener(this);
        llBack.setOnClickListener(this);
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Clears the shared list left over from an earlier visit; initListData clears it once
        // more.
        selectModuleList.clear();
        initData();
    }

    private void initData() {
        // This is null when the asset cannot be read. In that case the grid gets no adapter, but
        // the pager and the selected list below are still set up.
        ModuleBeanWrapper moduleBeanWrapper = initListData();
        if (moduleBeanWrapper != null) {
            moduleAdapter = new ModuleSelectionAdapter(getContext(), moduleBeanWrapper);
            moduleAdapter.setOnItemClickListener(new ModuleSelectionAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, ModuleBean bean) {
                    // selectModuleAdapter is assigned later in initData, but this listener can
                    // only fire after initData has returned, so it is set by then.
                    selectModuleList.add(bean.clone());
                    selectModuleAdapter.setDatas(selectModuleList);
                }
            });
            // The grid has five columns. With the lookup below, a header followed by seven type-1
            // items lays out as a full-width header row, then a row of five, then a row of two.
            final GridLayoutManager manager = new GridLayoutManager(getContext(), 5, RecyclerView.VERTICAL, false);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = moduleAdapter.getItemViewType(position);
                    // items of type 1 take a single cell, all others fill the row
                    if (viewType != 1) {
                        return 5;
                    }
                    return 1;
                }
            });
            mRVModule.setAdapter(moduleAdapter);
            mRVModule.setLayoutManager(manager);

            // getDimension returns pixels as a float, and the cast truncates it, so 12.75 becomes
            // 12.
            float spaceDimension = getResources().getDimension(R.dimen.space);
            mRVModule.addItemDecoration(new ItemOffsetDecoration((int) spaceDimension));

        }

        // The pager adapter reads views, which initView has already filled.
        viewPager.setAdapter(new MyAdapter());


        selectModuleAdapter = new SelectModuleAdapter(getContext());

        mRVSelectModule.setLayoutManager(new LinearLayoutManager(getContext()));
        mRVSelectModule.setAdapter(selectModuleAdapter);
        selectModuleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // Positions at or beyond the current size are ignored, so a tap on a row that is
                // no longer in the list removes nothing.
                if (position < selectModuleList.size()) {
                    selectModuleList.remove(position);
                    selectModuleAdapter.setDatas(selectModuleList);

                }
            }
        });
    }

    //加载模式列表数据
    private ModuleBeanWrapper initListData() {
        // Reads the whole asset line by line, joining the lines with no separator, and parses the
        // text with fastjson into the wrapper. On an IOException it prints the trace and returns
        // null.
        try {
            //清空数据信息
            selectModuleList.clear();

            InputStream inputStream = null;
            // Only the language code is taken, for example "zh" for Chinese in any region.
            String language = MultiLanguages.getAppLanguage().getLanguage();
            // Only the language code is compared, so region variants of zh and ar share one asset
            // file; every other language reads the English one.
            if (language.equals("zh")) {
                inputStream = getContext().getAssets().open("module_backups.json");
            } else if (language.equals("ar")) {
                inputStream = getContext().getAssets().open("module_arab.json");
            } else {
                inputStream = getContext().getAssets().open("module_en.json");
            }
            StringBuilder readTextBuilder = new StringBuilder();
            // The reader uses the platform default charset, and try-with-resources closes it and
            // the asset stream it wraps.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    readTextBuilder.append(line);
                }
            }


            return JSON.parseObject(readTextBuilder.toString(), ModuleBeanWrapper.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        // Taps on the two tab labels reach the default branch and do nothing here.
        switch (v.getId()) {
            case R.id.bt_action:
                OnAction();
                break;
            case R.id.ll_back:
                _mActivity.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * With nothing selected, it shows message type 0 anchored to rootLayout and stops. Otherwise
     * it shows the loading message (type 4) and starts the run screen with Type 1 and the selected
     * list.
     */
    private void OnAction() {
        if (selectModuleList.size() == 0) {
            MyApp.ShowMsg(0, getContext(), rootLayout, getString(R.string.select_at_least_one_mode));
            return;
        }
        MyApp.ShowMsg(4, getContext(), getString(R.string.loading));
        SerializableMap serializableMap = new SerializableMap();
        Map<String, Object> map = new HashMap<>();
        map.put("Type", 1);
        // The static list object itself is put in the map; no copy is made here.
        map.put("SelectModuleList", selectModuleList);
        serializableMap.setMap(map);
        start(MagnetismRunFragment2.newInstance(serializableMap));
    }


    /**
     * Serves the views list as pages. Each page's key object is the view itself, which is why
     * isViewFromObject compares by identity.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in views after removal, so instantiateItem can add it again later.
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

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
