/*
 * Home screen that sends taps on six tiles to user dialogs or mode selection, checks a server for
 * a newer build and installs it, and owns the single BLE GATT link to the device. A link starts
 * when connectDevice is called from the device-list dialog; it arms a 15 s timeout. The GATT
 * callback then discovers services, enables notifications and requests high priority, 2M PHY and a
 * larger MTU, and posts every notified value on EventBus as a SerialDataEvent. Outgoing data
 * arrives as a SendBleDataEvent and is written to the write characteristic. Link state is shared
 * by mGatt, mConnecting, mBleConnected, mUserDisconnect and mReconnectCount. A timeout or an
 * unexpected drop schedules up to three reconnects two seconds apart, and a user disconnect
 * cancels them.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.utils.HexUtil;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.NetUtils.CallBackUtil;
import com.zalrevik.inner.pelvicfloor.NetUtils.NetConfig;
import com.zalrevik.inner.pelvicfloor.NetUtils.OkhttpUtil;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.base.BaseNotTitleBarActivity;
import com.zalrevik.inner.pelvicfloor.bean.MsgBean;
import com.zalrevik.inner.pelvicfloor.bean.VersionBean;
import com.zalrevik.inner.pelvicfloor.dialog.BleDeviceListDialog;
import com.zalrevik.inner.pelvicfloor.dialog.EditUserDialog;
import com.zalrevik.inner.pelvicfloor.dialog.FileDownloaderDialog;
import com.zalrevik.inner.pelvicfloor.dialog.SelectUserDialog;
import com.zalrevik.inner.pelvicfloor.dialog.UpdateTipDialog;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SendBleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SendDataListens;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.service.HeartbeatService;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.AppUtils;
import com.zalrevik.inner.pelvicfloor.utils.HexUtils;
import com.zalrevik.inner.pelvicfloor.utils.Utils;
import com.hjq.language.MultiLanguages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered on EventBus from onCreate to onDestroy; all BLE state below is per activity instance
 * and is released in onDestroy.
 */
public class HomeActivity extends BaseNotTitleBarActivity implements View.OnClickListener {
    private LinearLayout layoutTab1;
    private LinearLayout layoutTab2;
    private LinearLayout layoutTab3;
    private LinearLayout layoutTab4;
    private LinearLayout layoutTab5;
    private LinearLayout layoutTab6;
    private TextView tvVersion;

    /**
     * True only from a STATE_CONNECTED callback until a disconnect, user disconnect or teardown;
     * the device dialog uses it to decide which address to show as connected.
     */
    private boolean mBleConnected = false;
    /**
     * True from connectDevice until the link connects, times out or drops; it lets
     * onConnectTimeout know whether to act, and lets a disconnect be reported as a failed attempt
     * rather than as a normal disconnect.
     */
    private boolean mConnecting = false;
    /**
     * Target address for automatic reconnects; it is kept after a disconnect, so it names the last
     * device tried, not necessarily a connected one.
     */
    private String mLastDeviceAddress = "";
    /**
     * Starts true, so no reconnect is scheduled before the first connectDevice; connectDevice sets
     * it false and disconnectBle sets it back to true, and every reconnect path checks it.
     */
    private boolean mUserDisconnect = true;
    /**
     * Non-null only while a device-list dialog is showing; it is cleared on dismiss, so every use
     * is null-checked.
     */
    private BleDeviceListDialog.OnConnectStateListener mBleConnListener;

    /**
     * The single pending timeout task; it is removed by closeGatt, by a connected or disconnected
     * callback, and whenever a new attempt replaces it.
     */
    private Runnable mConnTimeoutRunnable;
    private View viewConnStatus;
    private LinearLayout layoutConnStatus;
    /**
     * How long one connect attempt may stay in mConnecting before onConnectTimeout closes it.
     */
    private static final long CONNECT_TIMEOUT_MS = 15_000L;

    // ---- 自动重连 ----
    private int mReconnectCount = 0;
    /**
     * Cap for mReconnectCount, which is reset to 0 only on a successful connect. For example, a
     * drop schedules attempt 1, two more failures schedule attempts 2 and 3, and a fourth failure
     * logs that attempts are exhausted and stops.
     */
    private static final int MAX_RECONNECT = 3;
    /**
     * Wait before each automatic reconnect attempt.
     */
    private static final long RECONNECT_DELAY_MS = 2_000L;
    /**
     * At most one reconnect task is pending; scheduleReconnect replaces it and connectDevice or
     * disconnectBle removes it.
     */
    private Runnable mReconnectRunnable;
    /**
     * Bound to the main looper, so the timeout and reconnect tasks, and the connectDevice calls
     * they make, run on the UI thread; onDestroy clears all of its messages.
     */
    private final android.os.Handler mBleHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    private String TAG = "LoginActivity";
    /**
     * The one current link, or null when there is none; closeGatt clears it before closing so
     * callbacks from the old object no longer match it.
     */
    private BluetoothGatt mGatt;
    /**
     * getGattService looks up this service; when it is absent, notification setup and all sends do
     * nothing.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("59462f12-9543-9999-12c8-58b459a2712d");
    /**
     * The write, read and notify constants hold the same UUID, so sends and incoming notifications
     * go through one characteristic.
     */
    public static final UUID UUID_CHARACTERISTIC_WRITE = UUID.fromString("33333333-2222-2222-1111-111109060700");//设置写入特征
    public static final UUID UUID_CHARACTERISTIC_READ = UUID.fromString("33333333-2222-2222-1111-111109060700");//设置读取特征
    public static final UUID UUID_CHARACTERISTIC_NOTIFY = UUID.fromString("33333333-2222-2222-1111-111109060700");//设置可通知特征
    /**
     * setNotify writes ENABLE_NOTIFICATION_VALUE to this descriptor on the notify characteristic
     * so the device starts pushing values.
     */
    public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");//设置描述


    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code for the single batched permission request; onRequestPermissionsResult matches
     * only this code.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Registration must happen before any SendBleDataEvent is posted, or the event never
        // reaches onMessageEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        MyApp.addActivity(this);
        // Runs once per creation; when Bluetooth is off it only shows a toast and asks for no
        // permissions.
        checkPermissions();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainBle", "销毁连接蓝牙");
        // Pending timeout and reconnect tasks are removed before the link is closed, so a queued
        // reconnect cannot open a new link on a destroyed activity.
        mBleHandler.removeCallbacksAndMessages(null);
        // closeGatt does not run the disconnect reporting in the callback, so no reconnect is
        // scheduled during teardown.
        closeGatt();
        EventBus.getDefault().unregister(this);
        ShowNaviBar();
        onAppDestroy();
        // Stops SerialService along with the activity; HeartbeatService is stopped just above
        // through onAppDestroy.
        stopService(new Intent(this, SerialService.class));
        System.gc();
    }

    private void onAppDestroy() {
        // Pairs with the startService call in onCreateDelay.
        stopService(new Intent(this, HeartbeatService.class));
    }

    @Override
    protected void onCreateDelay(@Nullable Bundle savedInstanceState) {
        // Views are bound here rather than in onCreate, so fields such as viewConnStatus stay null
        // until this runs; refreshConnStatus relies on that having happened.
        super.onCreateDelay(savedInstanceState);
        layoutTab1 = findViewById(R.id.layout_tab1);
        layoutTab1.setOnClickListener(this);
        layoutTab2 = findViewById(R.id.layout_tab2);
        layoutTab2.setOnClickListener(this);
        layoutTab3 = findViewById(R.id.layout_tab3);
        layoutTab3.setOnClickListener(this);
        layoutTab4 = findViewById(R.id.layout_tab4);
        layoutTab4.setOnClickListener(this);
        layoutTab5 = findViewById(R.id.layout_tab5);
        layoutTab5.setOnClickListener(this);
        layoutTab6 = findViewById(R.id.layout_tab6);
        layoutTab6.setOnClickListener(this);
        tvVersion = findViewById(R.id.tv_version);
        viewConnStatus = findViewById(R.id.view_conn_status);
        layoutConnStatus = findViewById(R.id.layout_conn_status);
        // Tapping the connection indicator is the only way to open the device list and start a
        // connection.
        layoutConnStatus.setOnClickListener(this);
        tvVersion.setText(getString(R.string.version) + AppUtils.getVersionName(this));
        // Heartbeat service runs for the life of this activity and is stopped in onAppDestroy.
        startService(new Intent(this, HeartbeatService.class));
        // Forces the app language to English whatever the system locale is.
        MultiLanguages.setAppLanguage(this, Locale.ENGLISH);

        // Runs once per creation; a newer build only shows a prompt and never installs without the
        // user confirming.
        askVersion();
    }

    @Override
    public void onClick(View v) {
        // Tab 1 edits a user, tab 2 opens user management, and tabs 3 to 6 run the same
        // select-user flow, differing only in the typeKey (1 to 4) passed on to
        // SelectModeActivity.
        switch (v.getId()) {
            case R.id.layout_conn_status:
                showBleDeviceListDialog();
                break;
            case R.id.layout_tab1:
                EditUserDialog userDialog = new EditUserDialog(this);
                // The listener only closes the dialog; anything done while editing stays inside
                // EditUserDialog.
                userDialog.setOnEditUserListener(new EditUserDialog.OnEditUserListener() {
                    @Override
                    public void onCloseClick(View v) {
                        userDialog.dismiss();
                    }
                });
                userDialog.show();
                break;
            case R.id.layout_tab2:
                Intent intent = new Intent(HomeActivity.this, UserManageActivity.class);
                // NEW_TASK flag is added to every screen launched from here, including from inside
                // dialog callbacks.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.layout_tab3:
                SelectUserDialog selectUserDialog = new SelectUserDialog(this);
                selectUserDialog.setOnUserListener(new SelectUserDialog.OnUserListener() {
                    @Override
                    public void onCloseClick(View v) {
                        selectUserDialog.dismiss();
                    }

                    @Override
                    public void OnSelectClick(UserEntity user) {
                        Intent intent = new Intent(HomeActivity.this, SelectModeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Tab 3 sends typeKey 1; tabs 4, 5 and 6 send 2, 3 and 4, together with
                        // the chosen user's name, phone and id.
                        intent.putExtra("typeKey", 1);
                        intent.putExtra("username", user.getName());
                        intent.putExtra("userphone", user.getPhone());
                        intent.putExtra("userid", user.getId());
                        startActivity(intent);

                        // The dialog is dismissed only after the next screen has been started.
                        selectUserDialog.dismiss();
                    }
                });
                selectUserDialog.show();
                break;
            case R.id.layout_tab4:
                SelectUserDialog selectUserDialog1 = new SelectUserDialog(this);
                selectUserDialog1.setOnUserListener(new SelectUserDialog.OnUserListener() {
                    @Override
                    public void onCloseClick(View v) {
                        selectUserDialog1.dismiss();
                    }

                    @Override
                    public void OnSelectClick(UserEntity user) {
                        Intent intent = new Intent(HomeActivity.this, SelectModeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("typeKey", 2);
                        intent.putExtra("username", user.getName());
                        intent.putExtra("userphone", user.getPhone());
                        intent.putExtra("userid", user.getId());
                        startActivity(intent);

                        selectUserDialog1.dismiss();
                    }
                });
                selectUserDialog1.show();
                break;
            case R.id.layout_tab5:
                SelectUserDialog selectUserDialog2 = new SelectUserDialog(this);
                selectUserDialog2.setOnUserListener(new SelectUserDialog.OnUserListener() {
                    @Override
                    public void onCloseClick(View v) {
                        selectUserDialog2.dismiss();
                    }

                    @Override
                    public void OnSelectClick(UserEntity user) {
                        Intent intent = new Intent(HomeActivity.this, SelectModeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("typeKey", 3);
                        intent.putExtra("username", user.getName());
                        intent.putExtra("userphone", user.getPhone());
                        intent.putExtra("userid", user.getId());
                        startActivity(intent);

                        selectUserDialog2.dismiss();
                    }
                });
                selectUserDialog2.show();
                break;
            case R.id.layout_tab6:
                SelectUserDialog selectUserDialog3 = new SelectUserDialog(this);
                selectUserDialog3.setOnUserListener(new SelectUserDialog.OnUserListener() {
                    @Override
                    public void onCloseClick(View v) {
                        selectUserDialog3.dismiss();
                    }

                    @Override
                    public void OnSelectClick(UserEntity user) {
                        Intent intent = new Intent(HomeActivity.this, SelectModeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("typeKey", 4);
                        intent.putExtra("username", user.getName());
                        intent.putExtra("userphone", user.getPhone());
                        intent.putExtra("userid", user.getId());
                        startActivity(intent);
                        selectUserDialog3.dismiss();
                    }
                });
                selectUserDialog3.show();
                break;
        }
    }


    private void askVersion() {
        // Version check for this app's update channel on the configured server.
        String url = NetConfig.URL + "api/app/version/inner_pelvic_floor_ble";
        OkhttpUtil.okHttpGet(url, new CallBackUtil() {
            @Override
            public Object onParseResponse(Call call, Response response) {
                // The raw Response is passed through unchanged, so onResponse must read the body
                // itself, and can read it only once.
                return response;
            }

            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(Object response) {
                if (response == null) {
                    return;
                }
                try {
                    // The body is parsed as MsgBean; only code 200 continues, and any other code
                    // leaves the app silent.
                    MsgBean msgBean = JSON.parseObject(((Response) response).body().string(), MsgBean.class);
                    if (msgBean.getCode() == 200) {
                        // The data payload is turned back into JSON text so it can be mapped onto
                        // VersionBean.
                        VersionBean versionBean = JSON.parseObject(JSON.toJSONString(msgBean.getData()), VersionBean.class);
                        // Compared as integers against the installed version code: a server value
                        // of 12 against an installed 11 shows the prompt, while 11 or lower does
                        // nothing. Only IOException is caught here, so a non-numeric value throws
                        // NumberFormatException out of this callback.
                        int newVersion = Integer.parseInt(versionBean.getVersionNumber());
                        int oldVersion = Utils.getVersionCode(HomeActivity.this);
                        if (newVersion > oldVersion) {
                            showUpdateTipDialog(versionBean.getVersion(), versionBean.getDownloadUrl());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showUpdateTipDialog(String newVersionName, String url) {
        UpdateTipDialog updateTipDialog = new UpdateTipDialog(this);
        // Cancel only closes the prompt; confirm closes it and opens the download dialog with the
        // same name and URL.
        updateTipDialog.setsMessage(String.format(getString(R.string.new_version_upgrade), newVersionName))
                .setsCancel("cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateTipDialog.dismiss();
                    }
                }).setsConfirm("sure", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTipDialog.dismiss();
                showDownloadDialog(newVersionName, url);
            }
        }).show();
    }

    private void showDownloadDialog(String newVersionName, String url) {
        FileDownloaderDialog fileDownloaderDialog = new FileDownloaderDialog(this);
        // The download dialog fetches the URL and, when finished, installs the APK and ends this
        // process through installAPK with killThisApp true.
        fileDownloaderDialog.setsMessage(String.format(getString(R.string.new_version_upgrade), newVersionName))
                .setUrl(url).setsCancel("cancel", new FileDownloaderDialog.OnDownloadListener() {
            @Override
            public void onDownloadCompleteListener(String apkPath) {

                // Install is started before the dialog is dismissed, and with killThisApp true the
                // process may end before dismiss runs.
                installAPK(HomeActivity.this, new File(apkPath), true);

                fileDownloaderDialog.dismiss();
            }

            @Override
            public void onCloseClick(View v) {
                fileDownloaderDialog.dismiss();
            }
        }).show();
    }

    /**
     * 安装新版app
     *
     * @param killThisApp true 安装完成杀死此app进程  false 安装完毕不操作app
     */
    public void installAPK(Context context, File file, boolean killThisApp) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri
            //参数二：AndroidManifest.xml中provider标签的authorities内容
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            Log.e("TAG", "installAPK: ................uri=" + uri);
        } else {
            // Before N, a plain file Uri is accepted by the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
        // Killing the process right after startActivity leaves the installer, which runs in its
        // own process, to finish the update.
        if (killThisApp) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 连接指定设备
     */
    @SuppressLint("MissingPermission")
    public void connectDevice(BluetoothDevice device) {

        // A null device is ignored without touching any state or listener.
        if (device == null) {
            return;
        }

        String address = device.getAddress();


        // 已连接同一台，忽略
        if (mGatt != null) {
            // Same address returns even if that link is still connecting; a different address
            // closes the old link first, which also cancels its timeout.
            if (address.equals(mGatt.getDevice().getAddress())) {
                return;
            }
            closeGatt();
        }

        // A pending automatic reconnect is cancelled so it cannot replace the link started here.
        if (mReconnectRunnable != null) mBleHandler.removeCallbacks(mReconnectRunnable);

        // Marks the coming link as not user-ended, so a later drop or timeout may reconnect.
        mUserDisconnect = false;
        mLastDeviceAddress = address;
        mConnecting = true;

        if (mBleConnListener != null) {
            mBleConnListener.onConnecting(address);
        }

        Log.i(TAG, "connectDevice name: " + device.getName() + " address: " + address);


        // From M on, the LE transport is requested explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With autoConnect true the stack may wait for the device to appear instead of failing
            // fast, so the timeout below is what bounds the attempt.
            mGatt = device.connectGatt(this, true, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(this, true, callback);
        }

        // Any earlier timeout is replaced, so only the newest attempt can time out.
        if (mConnTimeoutRunnable != null) mBleHandler.removeCallbacks(mConnTimeoutRunnable);
        mConnTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        };
        mBleHandler.postDelayed(mConnTimeoutRunnable, CONNECT_TIMEOUT_MS);
    }

    /**
     * 连接超时回调（UI 线程）
     */
    private void onConnectTimeout() {
        if (!mConnecting) return;  // 已连接或已断开，不处理
        Log.i(TAG, "connect timeout, abort connecting " + mLastDeviceAddress);
        // Closing the link cancels this timeout and clears mGatt; the report and reconnect below
        // reuse the stored address.
        closeGatt();
        mConnecting = false;
        // The failure is reported for mLastDeviceAddress, since mGatt is already null at this
        // point.
        if (mBleConnListener != null) mBleConnListener.onConnectFailed(mLastDeviceAddress);
        // 关闭的 GATT 不再回调断开：像连接中失败一样自动重连
        if (!mUserDisconnect) scheduleReconnect();
    }

    /**
     * 仅关闭 GATT，不修改状态（内部使用）
     */
    @SuppressLint("MissingPermission")
    private void closeGatt() {
        // Cancelling here means every close also stops a pending timeout.
        if (mConnTimeoutRunnable != null) mBleHandler.removeCallbacks(mConnTimeoutRunnable);
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            // mGatt is cleared before disconnect and close, so a late callback for this object
            // fails the gatt == mGatt check and cannot clear a newer link.
            mGatt = null;
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                // Exceptions from disconnect or close are only logged, so the caller always
                // continues with mGatt already null.
                e.printStackTrace();
            }
        }
    }

    /**
     * 主动断开（用户操作，取消重连）
     */
    private void disconnectBle() {
        // Set first so a disconnect racing with this call cannot schedule a reconnect.
        mUserDisconnect = true;
        if (mReconnectRunnable != null) mBleHandler.removeCallbacks(mReconnectRunnable);
        if (mConnTimeoutRunnable != null) mBleHandler.removeCallbacks(mConnTimeoutRunnable);
        mConnecting = false;
        closeGatt();
        mBleConnected = false;
        refreshConnStatus(false);
        // The dialog is told about mLastDeviceAddress even when no link was open.
        if (mBleConnListener != null) mBleConnListener.onDisconnected(mLastDeviceAddress);
    }

    private void scheduleReconnect() {
        // Reached from the timeout and from both disconnect branches; the count is reset only by a
        // successful connect.
        if (mReconnectCount >= MAX_RECONNECT) {
            Log.i(TAG, "reconnect attempts exhausted, stop");
            return;
        }
        mReconnectCount++;
        Log.i(TAG, "schedule reconnect #" + mReconnectCount + " for " + mLastDeviceAddress);
        // A newer schedule replaces a pending one, so at most one reconnect waits.
        if (mReconnectRunnable != null) mBleHandler.removeCallbacks(mReconnectRunnable);
        mReconnectRunnable = new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                // Checked again at run time: a user disconnect or a link opened meanwhile during
                // the 2 s wait cancels this attempt.
                if (mUserDisconnect) return;
                if (mGatt != null) return;
                BluetoothDevice device = null;
                try {
                    android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null && mLastDeviceAddress != null) {
                        // The device is rebuilt from the stored address; an invalid address
                        // throws, is logged, and leaves device null so nothing is attempted.
                        device = adapter.getRemoteDevice(mLastDeviceAddress);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (device != null) {
                    // Runs on the main thread; connectDevice does not reset mReconnectCount, so a
                    // failure here counts toward the cap.
                    connectDevice(device);
                }
            }
        };
        mBleHandler.postDelayed(mReconnectRunnable, RECONNECT_DELAY_MS);
    }

    private void refreshConnStatus(final boolean connected) {
        // Posted to the UI thread because it is also called from GATT callbacks; true shows the
        // green dot and false the grey one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewConnStatus.setBackgroundResource(
                        connected ? R.drawable.oval_green : R.drawable.oval_grey);
            }
        });
    }

    /**
     * 打开蓝牙设备列表对话框
     */
    private void showBleDeviceListDialog() {
        BleDeviceListDialog dialog = new BleDeviceListDialog(this);
        // 告知已连接地址（从 mGatt 取，mLastDeviceAddress 在断开后不清零，不可靠）
        String connectedAddr = (mGatt != null && mBleConnected) ? mGatt.getDevice().getAddress() : "";
        // Empty when there is no live link, so the dialog marks no device as connected.
        dialog.setConnectedAddress(connectedAddr);

        // 点击设备 → 发起/重连
        dialog.setOnBleDeviceListener(new BleDeviceListDialog.OnBleDeviceListener() {
            @Override
            public void onDeviceSelected(BluetoothDevice device) {
                // Selecting a device goes through the same connectDevice path as automatic
                // reconnects.
                connectDevice(device);
            }

            @Override
            public void onDisconnectRequested() {
                // User disconnect cancels all reconnect attempts until a device is selected again.
                disconnectBle();
            }
        });

        // 注册连接状态监听，动态更新 item 连接状态 tag
        mBleConnListener = new BleDeviceListDialog.OnConnectStateListener() {
            @Override
            public void onConnecting(String address) {
                dialog.markConnecting(address);
            }

            @Override
            public void onConnected(String address) {
                dialog.markConnected(address);
            }

            @Override
            public void onDisconnected(String address) {
                dialog.markDisconnected(address);
            }

            @Override
            public void onConnectFailed(String address) {
                dialog.markConnectFailed(address);
            }
        };
        dialog.setOnConnectStateListener(mBleConnListener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared on dismiss so later callbacks no longer update a closed dialog.
                mBleConnListener = null;
            }
        });

        dialog.show();
    }

    /**
     * Set notify
     */
    public void setNotify(BluetoothGatt gatt) {
        // Step two of link setup: notifications are enabled locally, then the descriptor write is
        // sent, and its result continues in onDescriptorWrite.
        BluetoothGattService seriesService = getGattService(gatt);
        if (seriesService != null) {
            BluetoothGattCharacteristic characteristic = seriesService.getCharacteristic(UUID_CHARACTERISTIC_NOTIFY);
            // The descriptor is written only when enabling local notification returns true;
            // otherwise the device is never told to notify.
            if (gatt.setCharacteristicNotification(characteristic, true)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * 重写蓝牙回调
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // PHY and the other callbacks that only call super leave their results unused; nothing
        // here depends on them.
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is inspected; status is ignored, so a failed link is seen only as a
            // disconnected state.
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothGatt.STATE_CONNECTING) {
                Log.i(TAG, "连接中");
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                }
                Log.i(TAG, "已连接");
                // On connect the timeout is cancelled and the reconnect count reset before
                // services are discovered.
                if (mConnTimeoutRunnable != null) mBleHandler.removeCallbacks(mConnTimeoutRunnable);
                mConnecting = false;
                mBleConnected = true;
                mReconnectCount = 0;  // 连接成功清空重连计数
                refreshConnStatus(true);
                if (mBleConnListener != null) {
                    mBleConnListener.onConnected(gatt.getDevice().getAddress());
                }
                // Step one of link setup; its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                Log.i(TAG, "断开连接中");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "已断开连接");
                // Handles drops and failed attempts alike: the timeout is cancelled and this GATT
                // object is closed.
                if (mConnTimeoutRunnable != null) mBleHandler.removeCallbacks(mConnTimeoutRunnable);
                gatt.close();
                // mGatt is cleared only when it is this object, so a late callback from an old
                // link leaves a newer one untouched.
                if (gatt == mGatt) mGatt = null;
                mBleConnected = false;
                refreshConnStatus(false);

                // mConnecting tells a failed attempt from a drop after connection; both branches
                // reconnect unless the user disconnected.
                if (mConnecting) {
                    // 连接过程中失败（超时 / 连接被拒绝）
                    mConnecting = false;
                    if (mBleConnListener != null) mBleConnListener.onConnectFailed(gatt.getDevice().getAddress());
                    // 非用户主动断开时自动重连，次数受 MAX_RECONNECT 限制
                    if (!mUserDisconnect) scheduleReconnect();
                } else {
                    // 已建立连接后正常断开
                    if (mBleConnListener != null) mBleConnListener.onDisconnected(gatt.getDevice().getAddress());
                    // 非用户主动时启动重连
                    if (!mUserDisconnect) scheduleReconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Notification setup runs only after successful discovery; on failure the link stays
            // up but no data is received.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // mGatt is set again to this object, which also makes it current if it had been
                // cleared.
                mGatt = gatt;
                setNotify(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "读取成功");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "写入成功");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The value bytes are turned into hex text without spaces and then decoded back to a
            // string by HexUtils; subscribers receive that string.
            String data = HexUtils.hexStringToString(HexUtil.formatHexString(characteristic.getValue(), false));
            Log.d(TAG, "通知接收：" + data);
            // Posted from the GATT callback; each subscriber's thread mode decides where it is
            // handled.
            EventBus.getDefault().post(new SerialDataEvent(data));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Step three of link setup, run only when the notify descriptor write succeeded: high
            // connection priority, 2M PHY from O on, then a 512-byte MTU request.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "写入成功：" + status);
                if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                }
                //请求连接优先级
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                //设置用于连接的首选调制解调器
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
                // The negotiated MTU comes back in onMtuChanged, which only calls super, so the
                // size is not stored.
                gatt.requestMtu(512);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
        }
    };

    //返回Gatt服务
    private BluetoothGattService getGattService(BluetoothGatt gatt) {
        BluetoothGattService bluetoothGattService = null;
        if (gatt != null) {
            bluetoothGattService = gatt.getService(UUID_SERVICE);
            if (bluetoothGattService == null) {
                return null;
            }
            return bluetoothGattService;
        }
        return bluetoothGattService;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SendBleDataEvent event) {
        Log.d(TAG, "发送：" + event.getMsg());
        if (event.getSendDataListens() == null) {
            boolean state = sendData(event.getMsg());
            Log.d(TAG, "发送状态：" + state);
        } else {
            boolean state = sendData(event.getMsg(), event.getSendDataListens());
            Log.d(TAG, "发送状态：" + state);
        }
    }

    @SuppressLint("MissingPermission")
    private boolean sendData(String data) {
        BluetoothGattService bluetoothGattService = getGattService(mGatt);
        if (bluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID_CHARACTERISTIC_WRITE);
            // The string's bytes are written as they are, with no framing or length split added
            // here.
            characteristic.setValue(data);
            if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            }
            return mGatt.writeCharacteristic(characteristic);
        }
        return false;
    }


    @SuppressLint("MissingPermission")
    private boolean sendData(String data, SendDataListens sendDataListens) {
        BluetoothGattService bluetoothGattService = getGattService(mGatt);
        if (bluetoothGattService != null) {
            BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID_CHARACTERISTIC_WRITE);
            characteristic.setValue(data);
            if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            }
            boolean state = mGatt.writeCharacteristic(characteristic);
            sendDataListens.SendBackListen(state);
            return state;
        }
        // With no link or service the listener still gets false, so callers waiting on it are not
        // left hanging.
        sendDataListens.SendBackListen(false);
        return false;
    }

    /**
     * 检测权限
     */
    private void checkPermissions() {
        // Permissions are checked only when an adapter exists and is enabled; otherwise a toast is
        // shown and the method returns without asking.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show();
            return;
        }

        List<String> permissionDeniedList = new ArrayList<>();
        String[] permissions = {
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_ADVERTISE
        };
        // Granted permissions go to onPermissionGranted one by one; missing ones are gathered into
        // one list.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            // All missing permissions are requested in one prompt under
            // REQUEST_CODE_PERMISSION_LOCATION.
            ActivityCompat.requestPermissions(this, permissionDeniedList.toArray(new String[permissionDeniedList.size()]),
                    REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
            }
        }
    }

    /**
     * 获取权限后判断定位是否开启
     */
    private void onPermissionGranted(String permission) {
        // Only ACCESS_FINE_LOCATION is matched; every other granted permission falls through
        // unchanged.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                }
                break;
        }
    }

    /**
     * 检测GPS是否打开
     */
    private boolean checkGPSIsOpen() {
        // Returns false when no LocationManager is available; otherwise returns whether the GPS
        // provider is enabled.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
