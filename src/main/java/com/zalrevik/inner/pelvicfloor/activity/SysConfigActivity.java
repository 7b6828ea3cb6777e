/*
 * Every saved value is read from NDCacheToolKit into the fields when onCreateDelay runs, and the
 * port list comes from a scan of device files. Saving takes the selected row's path from the
 * adapter, requires a port and a baud rate, writes all eight values back to the cache and restarts
 * SerialService. Baud rate and device IDs are stored as the raw strings typed, with no parsing or
 * range checks here.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.SerialAdapter;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.SerialBean;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 系统设置: 串口号, 波特率, 设备ID (PD1, PD2, BW1-BW4), 保存到 NDCacheToolKit;
 * 保存后重启 SerialService, 以新的串口打开。
 */
public class SysConfigActivity extends BaseNotTitleBarActivity implements View.OnClickListener {

    private RelativeLayout activityMainRootLayout;
    private SerialAdapter serialAdapter;
    private EditText etBaudRate;
    private EditText etPd1;
    private EditText etPd2;
    private EditText etBw1;
    private EditText etBw2;
    private EditText etBw3;
    private EditText etBw4;

    private NDCacheToolKit cacheToolKit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_config);
        cacheToolKit = NDCacheToolKit.getInstance(this);
    }

    @Override
    protected void onCreateDelay(Bundle savedInstanceState) {
        super.onCreateDelay(savedInstanceState);
        activityMainRootLayout = findViewById(R.id.activity_main_rootLayout);
        LinearLayout llClose = findViewById(R.id.ll_close);
        RecyclerView rvSerial = findViewById(R.id.rv_serial);
        etBaudRate = findViewById(R.id.et_baud_rate);
        etPd1 = findViewById(R.id.et_pd1);
        etPd2 = findViewById(R.id.et_pd2);
        etBw1 = findViewById(R.id.et_bw1);
        etBw2 = findViewById(R.id.et_bw2);
        etBw3 = findViewById(R.id.et_bw3);
        etBw4 = findViewById(R.id.et_bw4);
        Button btConfigSure = findViewById(R.id.bt_config_sure);
        llClose.setOnClickListener(this);
        btConfigSure.setOnClickListener(this);

        serialAdapter = new SerialAdapter(this);
        rvSerial.setLayoutManager(new LinearLayoutManager(this));
        rvSerial.setAdapter(serialAdapter);
        serialAdapter.setDatas(getSerialList(cacheToolKit.getSerialPath()));

        etBaudRate.setText(cacheToolKit.getBaudRate());
        etPd1.setText(cacheToolKit.getPd1DeviceId());
        etPd2.setText(cacheToolKit.getPd2DeviceId());
        etBw1.setText(cacheToolKit.getBw1DeviceId());
        etBw2.setText(cacheToolKit.getBw2DeviceId());
        etBw3.setText(cacheToolKit.getBw3DeviceId());
        etBw4.setText(cacheToolKit.getBw4DeviceId());
    }

    /**
     * 串口设备文件: /dev 下的 ttyS*, ttyUSB*, ttyACM*, ttyAMA* 和伪终端 /dev/pts/*,
     * 当前保存的串口放在最前并选中。
     */
    private List<SerialBean> getSerialList(String nowPath) {
        List<String> paths = new ArrayList<>();
        // listFiles returns null when /dev cannot be read, and that scan is then skipped.
        File[] devFiles = new File("/dev").listFiles();
        if (devFiles != null) {
            for (File file : devFiles) {
                String name = file.getName();
                if (name.startsWith("ttyS") || name.startsWith("ttyUSB") || name.startsWith("ttyACM") || name.startsWith("ttyAMA")) {
                    paths.add(file.getPath());
                }
            }
        }
        File[] ptsFiles = new File("/dev/pts").listFiles();
        if (ptsFiles != null) {
            for (File file : ptsFiles) {
                // Only numeric names are taken, so other entries in /dev/pts such as ptmx are left
                // out.
                if (file.getName().matches("\\d+")) {
                    paths.add(file.getPath());
                }
            }
        }
        // A plain string sort: /dev/pts/10 comes before /dev/pts/2, and every /dev/pts path before
        // /dev/ttyS0.
        Collections.sort(paths);
        paths.remove(nowPath);
        // Example: found /dev/ttyS0 and /dev/ttyS1, saved /dev/ttyS1, gives /dev/ttyS1 then
        // /dev/ttyS0; a saved path that no longer exists is still listed first.
        paths.add(0, nowPath);
        List<SerialBean> list = new ArrayList<>();
        for (String path : paths) {
            // Each path appears once after the move to the front, so exactly one row starts
            // selected.
            list.add(new SerialBean(path, path.equals(nowPath)));
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_close:
                finish();
                break;
            case R.id.bt_config_sure:
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        String serialPath = null;
        // There is no break, so if several rows are selected the last one wins.
        for (SerialBean bean : serialAdapter.getDatas()) {
            if (bean.getSelect()) {
                serialPath = bean.getName();
            }
        }
        String baudRate = etBaudRate.getText().toString();
        // Either a missing port or an empty baud rate gives the same warning and saves nothing.
        if (serialPath == null || baudRate.equals("")) {
            MyApp.ShowMsg(2, this, activityMainRootLayout, getString(R.string.select_serial_port));
            return;
        }
        cacheToolKit.setSerialPath(serialPath);
        cacheToolKit.setBaudRate(baudRate);
        // Device IDs are saved as typed; empty values are accepted.
        cacheToolKit.setPd1DeviceId(etPd1.getText().toString());
        cacheToolKit.setPd2DeviceId(etPd2.getText().toString());
        cacheToolKit.setBw1DeviceId(etBw1.getText().toString());
        cacheToolKit.setBw2DeviceId(etBw2.getText().toString());
        cacheToolKit.setBw3DeviceId(etBw3.getText().toString());
        cacheToolKit.setBw4DeviceId(etBw4.getText().toString());

        // 串口在 SerialService.onStartCommand 中打开, 重启服务使新设置生效
        stopService(new Intent(this, SerialService.class));
        startService(new Intent(this, SerialService.class));
        MyApp.ShowMsg(1, this, activityMainRootLayout, getString(R.string.saved_successfully));
    }
}
