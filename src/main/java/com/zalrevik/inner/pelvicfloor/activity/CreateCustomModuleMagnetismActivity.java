/*
 * Inflates a single layout in onCreate and does nothing else; no views are looked up and no
 * listeners are attached.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.os.Bundle;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseActivity;

public class CreateCustomModuleMagnetismActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_custom_module_magnetism);
    }
}
