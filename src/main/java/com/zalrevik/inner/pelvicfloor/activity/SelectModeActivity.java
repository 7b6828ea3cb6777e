/*
 * Shows, in a two-column grid, the modules whose show type matches the type key from the intent,
 * and lets the user tick several before moving on to RunPFActivity. The module list comes from the
 * asset file module_inner_en.json, parsed with fastjson into a ModuleBeanWrapper. Each tick change
 * rebuilds the selected-module list held in MyApp and updates the Next button's enabled state and
 * count. Next forwards only the user name, phone and id; the selection itself stays in MyApp.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.ModelAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBeanWrapper;
import com.hjq.language.MultiLanguages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SelectModeActivity extends BaseNotTitleBarActivity implements View.OnClickListener {

    private LinearLayout layoutReturn;
    private RecyclerView mRVModule;
    private ModelAdapter modelAdapter;
    private Button btNext;
    private TextView tvModelName;
    private ImageView ivLeftIcon;

    /**
     * This list is static and shared by every instance; initListData clears it each time the
     * screen builds its list.
     */
    public static List<ModuleBean> selectModuleList = new ArrayList<>();

    public static final String TypeKey = "typeKey";

    /**
     * The type key picks which showType value is listed and which left icon is used for values 1
     * to 4. It defaults to 1.
     */
    private int mTypeKey = 1;

    private String mUserPhone;

    public static final String UserPhone = "userphone";

    private String mUserName;

    public static final String UserName = "username";

    private long mUserId;

    public static final String UserId = "userid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_mode);
        Intent intent = getIntent();
        if(intent != null){
            mTypeKey = intent.getIntExtra(TypeKey, 1);
            mUserName = intent.getStringExtra(UserName);
            mUserPhone = intent.getStringExtra(UserPhone);
            // mUserId defaults to 0 when the extra is absent.
            mUserId = intent.getLongExtra(UserId, 0);
        }

        MyApp.addActivity(SelectModeActivity.this);

    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);

        tvModelName = findViewById(R.id.tv_model_name);
        ivLeftIcon = findViewById(R.id.iv_tip1);


        layoutReturn = findViewById(R.id.layout_return);
        btNext = findViewById(R.id.bt_next);

        layoutReturn.setOnClickListener(SelectModeActivity.this);
        btNext.setOnClickListener(SelectModeActivity.this);

        mRVModule = findViewById(R.id.rv_model);
        modelAdapter = new ModelAdapter(this);
        // The span count of 2 lays the modules out in two columns.
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        mRVModule.setLayoutManager(manager);
        mRVModule.setAdapter(modelAdapter);


        ModuleBeanWrapper wrapper = initListData();
        if(wrapper != null){
            List<ModuleBean> data = wrapper.getData();
            List<ModuleBean> moduleBeanList = new ArrayList<>();
            // Only modules whose showType equals mTypeKey are kept; for example, key 2 keeps just
            // the showType 2 entries.
            for (ModuleBean item : data) {
                if(item.getShowType() == mTypeKey){
                    moduleBeanList.add(item);
                }
            }
            // The asset must hold at least one module of this show type, otherwise get(0) throws.
            // The header shows the first match's name.
            tvModelName.setText(moduleBeanList.get(0).getModuleName());
            modelAdapter.setDatas(moduleBeanList);

            modelAdapter.setOnItemCheckedChangeListener(new ModelAdapter.OnItemCheckedChangeListener() {
                @Override
                public void onItemCheckedChange(int position, View itemView, RecyclerView.ViewHolder holder) {
                    List<ModuleBean> data = modelAdapter.getDatas();
                    MyApp myApp = (MyApp) getApplicationContext();
                    // The shared list is cleared and rebuilt from every adapter item on each
                    // change rather than updated one item at a time. For example, three ticked
                    // items give a list of three, an enabled button and the count 3 in its text.
                    myApp.getSelectedModules().clear();
                    for (ModuleBean bean :
                            data) {
                        if(bean.isSelect()){
                            myApp.getSelectedModules().add(bean);
                        }
                    }

                    if(myApp.getSelectedModules().size() > 0){
                        btNext.setEnabled(true);
                    }else{
                        btNext.setEnabled(false);
                    }
                    btNext.setText(SelectModeActivity.this.getString(R.string.next_selected, myApp.getSelectedModules().size()));
                }
            });

            // For key values outside 1 to 4 the icon keeps its layout background.
            if(mTypeKey == 1){
                ivLeftIcon.setBackgroundResource(R.mipmap.tab3_left);
            }else if(mTypeKey == 2){
                ivLeftIcon.setBackgroundResource(R.mipmap.tab4_left);
            }else if(mTypeKey == 3){
                ivLeftIcon.setBackgroundResource(R.mipmap.tab5_left);
            }else if(mTypeKey == 4){
                ivLeftIcon.setBackgroundResource(R.mipmap.tab6_left);
            }
        }
    }

    private ModuleBeanWrapper initListData() {
        SelectModeActivity.selectModuleList.clear();
        MultiLanguages.getAppLanguage().getLanguage();
        // The English asset is always read here. Its lines are joined without line breaks, which
        // JSON parsing does not need.
        try (InputStream inputStream =  this.getAssets().open("module_inner_en.json");
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;

            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            return JSON.parseObject(builder.toString(), ModuleBeanWrapper.class);
        }catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException the method returns null, and onCreateDelay then leaves the grid empty
        // and attaches no listener.
        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_return:
                finish();
                break;
            case R.id.bt_next:
                // The new task flag is added, and the intent carries only the user extras.
                if(btNext.isEnabled()){
                    Intent intent = new Intent(SelectModeActivity.this, RunPFActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(UserName, mUserName);
                    intent.putExtra(UserPhone, mUserPhone);
                    intent.putExtra(UserId, mUserId);
                    startActivity(intent);
                }else{
                    Toast.makeText(SelectModeActivity.this, getString(R.string.please_select_project_first), Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }
}
