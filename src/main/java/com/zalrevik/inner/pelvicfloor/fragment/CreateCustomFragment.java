/*
 * A form for creating a custom mode from a name and four slider values: thyristor rate and PWM,
 * and boost rate and PWM. onCreate takes a background bitmap and the owning UserEntity from the
 * arguments, and initView shows a blurred backdrop. onLazyInitView ties each slider to an int
 * field and a label. OnSave inserts one MagnetismCustomEntity through the DBManager write session
 * and posts UpdateUserDataEvent. It then shows a success message and leaves after one second. The
 * slider fields start at 0, so a bar that is never moved saves as 0.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseBackFragment;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.UpdateUserDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.utils.BlurUtils;
import com.zalrevik.inner.pelvicfloor.wiget.SliderBar;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.robinx.lib.blurview.processor.RSGaussianBlurProcessor;

import org.greenrobot.eventbus.EventBus;

/**
 * @Description 新建自定义模式
 */

public class CreateCustomFragment extends BaseBackFragment implements View.OnClickListener {
    private LinearLayout llClose;
    private Button btNext;
    private ImageView mRootImageView;
    private RelativeLayout activityMainRootLayout;
    private EditText etName;

    private SliderBar sbThyristorRate;
    private SliderBar sbThyristorPWM;
    private SliderBar sbBoostRate;
    private SliderBar sbBoostPWM;
    private TextView tvThyristorRate;
    private TextView tvThyristorPWM;
    private TextView tvBoostRate;
    private TextView tvBoostPWM;

    private Bitmap mBitmap;
    private int operateType = 1;
    /**
     * Each slider value is the reported fraction times 100, cut to an int, and only the listeners
     * set in onLazyInitView update it. For example, 0.457 gives 45.
     */
    private int mThyristorRate;
    private int mThyristorPWM;
    private int mBoostRate;
    private int mBoostPWM;
    private List<String> sexList;
    private List<String> deliverySituationList;

    /**
     * The user the new mode belongs to, taken from "User". OnSave reads its id and login phone, so
     * it must be present before saving.
     */
    private UserEntity editTempUser;
    // Set once the mode is saved, so a further tap in the second before leaving saves nothing.
    private boolean saved;

    /**
     * The map must carry a UserEntity under "User". "Bitmap" is optional and is removed from the
     * map in onCreate.
     */
    public static CreateCustomFragment newInstance(SerializableMap entity) {
        Bundle args = new Bundle();
        args.putSerializable(SerializableMap.MAP_KEY, entity);
        CreateCustomFragment fragment = new CreateCustomFragment();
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
                // Taken out of the map: a Bitmap cannot be written with the saved arguments.
                mBitmap = (Bitmap) map.remove("Bitmap");
                editTempUser = (UserEntity) map.get("User");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_custom_module, container, false);
        initView(view);
        return view;
    }

    private void initView(View rootView) {
        mRootImageView = rootView.findViewById(R.id.img_root_bg);
        tvThyristorRate = rootView.findViewById(R.id.tv_thyristor_rate);
        tvThyristorPWM = rootView.findViewById(R.id.tv_thyristor_PWM);
        tvBoostRate = rootView.findViewById(R.id.tv_boost_rate);
        tvBoostPWM = rootView.findViewById(R.id.tv_boost_PWM);
        llClose = rootView.findViewById(R.id.ll_close);
        etName = rootView.findViewById(R.id.et_name);
        sbThyristorRate = rootView.findViewById(R.id.sb_thyristor_rate);
        sbThyristorPWM = rootView.findViewById(R.id.sb_thyristor_PWM);
        sbBoostRate = rootView.findViewById(R.id.sb_boost_rate);
        sbBoostPWM = rootView.findViewById(R.id.sb_boost_PWM);
        activityMainRootLayout = rootView.findViewById(R.id.activity_main_rootLayout);
        btNext = rootView.findViewById(R.id.bt_next);

        llClose.setOnClickListener(this);
        btNext.setOnClickListener(this);

        // Blurs the passed bitmap the same way as the other setup screens and shows the result.
        // With no bitmap, or a recycled one, the layout default stays.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            Bitmap inBitmap = BlurUtils.compressBitmap(mBitmap, 8);
            Bitmap outBitmap = RSGaussianBlurProcessor.getInstance(getContext()).process(inBitmap, 10);
            mRootImageView.setImageBitmap(outBitmap);
        }
    }

    /**
     * Attaches the four slider listeners once the views exist. Each one stores the fraction times
     * 100 as an int in its field, then updates its label with a unit. For example, 0.457 becomes
     * 45 and shows "45Hz" on a rate bar or "45%" on a PWM bar.
     */
    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        sbThyristorRate.setProgressChange(new SliderBar.ProgressChange() {
            @Override
            public void onProgressChange(float percent) {
                mThyristorRate = (int) (percent * 100);
                tvThyristorRate.setText(mThyristorRate + "Hz");
            }
        });
        sbThyristorPWM.setProgressChange(new SliderBar.ProgressChange() {
            @Override
            public void onProgressChange(float percent) {
                mThyristorPWM = (int) (percent * 100);
                tvThyristorPWM.setText(mThyristorPWM + "%");
            }
        });

        sbBoostRate.setProgressChange(new SliderBar.ProgressChange() {
            @Override
            public void onProgressChange(float percent) {
                mBoostRate = (int) (percent * 100);
                tvBoostRate.setText(mBoostRate + "Hz");
            }
        });

        sbBoostPWM.setProgressChange(new SliderBar.ProgressChange() {
            @Override
            public void onProgressChange(float percent) {
                mBoostPWM = (int) (percent * 100);
                tvBoostPWM.setText(mBoostPWM + "%");
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_next) {
            OnSave();
        } else if (id == R.id.ll_close) {
            _mActivity.onBackPressed();
        }
    }

    /**
     * Rejects an empty name with the enter_a_schema_name message and saves nothing. Otherwise it
     * builds one entity from the name, the four slider ints widened to float, the owner's id and
     * login phone, and the current time. It then inserts the entity and marks the save as done,
     * and only after that does it notify and schedule the close.
     */
    private void OnSave() {
        if (saved) {
            return;
        }
        String name = etName.getText().toString();
        if (name == null || "".equals(name)) {
            MyApp.ShowMsg(2,getContext(), activityMainRootLayout, getString(R.string.enter_a_schema_name));
            return;
        }
        // Rows are written through the write session of the DBManager singleton.
        MagnetismCustomEntityDao editDao =
                DBManager.getInstance(getContext()).getWriteDaoSession().getMagnetismCustomEntityDao();
        MagnetismCustomEntity entity = new MagnetismCustomEntity();
        entity.setName(name);
        entity.setThyristorRate((float) mThyristorRate);
        entity.setThyristorPWM((float) mThyristorPWM);
        entity.setBoostRate((float) mBoostRate);
        entity.setBoostPWM((float) mBoostPWM);
        // Ties the new mode to its owner by both the user id and the login phone.
        entity.setUserId(editTempUser.getId());
        entity.setLoginPhone(editTempUser.getLoginPhone());
        entity.setCreateDate(new Date(System.currentTimeMillis()));
        editDao.insert(entity);
        // Set only after insert returns. If insert throws, saved stays false and the user can tap
        // again.
        saved = true;

        // The event carries no fields; it only signals subscribers that user data changed.
        EventBus.getDefault().post(new UpdateUserDataEvent());
        MyApp.ShowMsg(2,getContext(), activityMainRootLayout, getString(R.string.saved_successfully));
        // Keeps the success message on screen for one second on a background thread. onBackPressed
        // is then posted back to the UI thread, unless the page was closed meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    // The one-second wait runs off the UI thread, so onBackPressed is posted back
                    // through runOnUiThread to act on the fragment stack.
                    _mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the user already left with the close button during the wait,
                            // isAdded is false. This stops the page behind from being popped as
                            // well.
                            if (isAdded()) {
                                _mActivity.onBackPressed();
                            }
                        }
                    });

                } catch (Exception e) {
                    // An interrupted sleep ends up here and skips the automatic close, so the page
                    // stays open until the user leaves by hand.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Recycles the bitmap from the arguments once the view is gone and nulls the field, so a
     * repeated call finds nothing to recycle. System.gc only requests a collection.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
    }
}
