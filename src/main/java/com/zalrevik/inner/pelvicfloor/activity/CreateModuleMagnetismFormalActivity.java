/*
 * Shows nine vertical sliders, each paired with a text label that displays the slider's progress
 * converted into a unit: hertz, microseconds, milliseconds or seconds. The layout is inflated in
 * onCreate, while view lookup and listener wiring happen in the base class's onCreateDelay hook,
 * which must therefore run after onCreate. Each listener reacts to drag updates by rewriting its
 * own label and to release by logging the final progress. No value is kept in a field or passed
 * elsewhere.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;
import com.zalrevik.inner.pelvicfloor.utils.MathUtils;
import com.zalrevik.inner.pelvicfloor.wiget.VerticalSeekBar;

public class CreateModuleMagnetismFormalActivity extends BaseActivity {

    /**
     * Sliders one to nine pair by number with tvValue1 to tvValue9, and each slider's listener
     * writes only to the label with the same number.
     */
    private VerticalSeekBar mySeekBar1;
    private VerticalSeekBar mySeekBar2;
    private VerticalSeekBar mySeekBar3;
    private VerticalSeekBar mySeekBar4;
    private VerticalSeekBar mySeekBar5;
    private VerticalSeekBar mySeekBar6;
    private VerticalSeekBar mySeekBar7;
    private VerticalSeekBar mySeekBar8;
    private VerticalSeekBar mySeekBar9;

    /**
     * Only slider drags fill these labels, so each one keeps its layout text until its slider
     * first moves to a nonzero value.
     */
    private TextView tvValue1;
    private TextView tvValue2;
    private TextView tvValue3;
    private TextView tvValue4;
    private TextView tvValue5;
    private TextView tvValue6;
    private TextView tvValue7;
    private TextView tvValue8;
    private TextView tvValue9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_module_formal);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        // Every lookup below needs the layout that onCreate set, so this hook only works if it
        // runs after onCreate.
        super.onCreateDelay(savedInstanceState);

        tvValue1 = findViewById(R.id.tv_value1);
        tvValue2 = findViewById(R.id.tv_value2);
        tvValue3 = findViewById(R.id.tv_value3);
        tvValue4 = findViewById(R.id.tv_value4);
        tvValue5 = findViewById(R.id.tv_value5);
        tvValue6 = findViewById(R.id.tv_value6);
        tvValue7 = findViewById(R.id.tv_value7);
        tvValue8 = findViewById(R.id.tv_value8);
        tvValue9 = findViewById(R.id.tv_value9);

        // All nine ids must exist in the layout, because findViewById returns null for a missing
        // id and the listener registration below would then throw.
        mySeekBar1 = findViewById(R.id.my_seekbar1);
        mySeekBar2 = findViewById(R.id.my_seekbar2);
        mySeekBar3 = findViewById(R.id.my_seekbar3);
        mySeekBar4 = findViewById(R.id.my_seekbar4);
        mySeekBar5 = findViewById(R.id.my_seekbar5);
        mySeekBar6 = findViewById(R.id.my_seekbar6);
        mySeekBar7 = findViewById(R.id.my_seekbar7);
        mySeekBar8 = findViewById(R.id.my_seekbar8);
        mySeekBar9 = findViewById(R.id.my_seekbar9);

        mySeekBar1.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                // A progress of zero is ignored, so the label keeps its last nonzero text and
                // dragging fully down never shows a zero reading. Every other slider repeats this
                // guard.
                if (progress == 0) {
                    return;
                }
                // Only this slider divides its progress. The label shows the result of
                // MathUtils.div called with the progress, 100.0 and 2, followed by Hz, whereas
                // slider two shows its raw progress in Hz.
                tvValue1.setText(MathUtils.div(progress, 100.0, 2) + "Hz");
            }

            @Override
            public void onProgressComplete(int progress) {
                // Release only logs the final progress under the tag CreateModu. The value is not
                // stored, so nothing on this screen keeps the chosen settings, and the other eight
                // sliders do the same.
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar2.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                tvValue2.setText(progress + "Hz");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar3.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                // Each step is 20 microseconds, so a progress of 5 displays 100μS.
                tvValue3.setText(progress * 20 + "μS");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar4.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                // Sliders four to seven share this scale of 100 milliseconds per step, so a
                // progress of 3 displays 300mS.
                tvValue4.setText(progress * 100 + "mS");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar5.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                tvValue5.setText(progress * 100 + "mS");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar6.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                tvValue6.setText(progress * 100 + "mS");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar7.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                tvValue7.setText(progress * 100 + "mS");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar8.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                // Sliders eight and nine show the raw progress in seconds, so a progress of 12
                // displays 12S.
                tvValue8.setText(progress + "S");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

        mySeekBar9.setOnProgressChangedListener(new VerticalSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChange(int progress) {
                if (progress == 0) {
                    return;
                }
                tvValue9.setText(progress + "S");
            }

            @Override
            public void onProgressComplete(int progress) {
                Log.d("CreateModu", "手指松开：" + progress);
            }
        });

    }

    public void OnAction(View view){

    }

}
