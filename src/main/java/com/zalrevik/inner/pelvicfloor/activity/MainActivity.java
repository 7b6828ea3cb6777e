/*
 * Hosts the magnetic-stimulation screens in one container, loading the patient list as root and
 * passing on the intent's login type.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.fragment.MagnetismUserFragment;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * 磁刺激：Fragment 宿主，根页面为患者列表 MagnetismUserFragment
 * （extra "loginType"：2 登录，1 体验）
 */
public class MainActivity extends SupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the restored fragment is reused, so the root is not added twice; a missing
        // extra means 1.
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, MagnetismUserFragment.newInstance(getIntent().getIntExtra("loginType", 1)));
        }
    }
}
