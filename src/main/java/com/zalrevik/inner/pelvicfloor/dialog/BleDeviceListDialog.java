/*
 * Dialog that scans for Bluetooth LE advertisers, lists only devices named ZYYL-PMC01, and passes
 * the chosen device or a disconnect request to an OnBleDeviceListener. Scan results go from
 * LeScanCallback into addDevice, which keeps one BleDeviceItem per address in an insertion-ordered
 * map. A new device refreshes the adapter at once, while repeat sightings are batched through a
 * 400 ms handler post. Outside connection code reports progress through markConnecting,
 * markConnected, markDisconnected and markConnectFailed. These post to the main looper and update
 * the connected and connecting addresses that the adapter marks. A connected device not yet seen
 * by the current scan stays listed as a placeholder row.
 */
package com.zalrevik.inner.pelvicfloor.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.adapter.BleDeviceAdapter;
import com.zalrevik.inner.pelvicfloor.adapter.OnItemClickListener;
import com.zalrevik.inner.pelvicfloor.bean.BleDeviceItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BleDeviceListDialog extends Dialog implements View.OnClickListener {
    /**
     * A device must advertise exactly this name, ignoring case, to be listed. It is also the label
     * of a placeholder whose real name cannot be read.
     */
    private static final String TARGET_DEVICE_NAME = "ZYYL-PMC01";

    // 选中设备后通知外层
    public interface OnBleDeviceListener {
        void onDeviceSelected(BluetoothDevice device);
        void onDisconnectRequested();
    }

    public interface OnConnectStateListener {//连接状态的监听回调类
        void onConnecting(String address);
        void onConnected(String address);
        void onDisconnected(String address);
        void onConnectFailed(String address);
    }

    private LinearLayout llClose;
    private Button btScan;
    private Button btDisconnect;
    private TextView tvScanStatus;
    private TextView tvEmpty;
    private RecyclerView rvDevice;

    private BleDeviceAdapter mAdapter;
    private OnBleDeviceListener mListener;
    private OnConnectStateListener mConnStateListener;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mScanner;

    /**
     * Keyed by address as reported by the platform. Insertion order keeps rows in first-seen
     * order, so rows do not move when a signal-strength update comes in.
     */
    private final Map<String, BleDeviceItem> mItemMap = new LinkedHashMap<>();
    /**
     * The mark methods post here so that view and adapter changes run on the main thread,
     * whichever thread reports the connection event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // 扫描结果节流（每 400ms 刷新一次list）
    private boolean mRefreshScheduled = false;
    /**
     * The flag is cleared before refreshing so the next repeat sighting can schedule another pass.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            mRefreshScheduled = false;
            refreshList();
        }
    };

    /**
     * startScan returns early while this is true, and stopScan always clears it.
     */
    private boolean mScanning = false;
    /**
     * An empty string, never null, means no connected device, because both address setters turn
     * null into an empty string.
     */
    private String mConnectedAddress = "";
    private String mConnectingAddress = "";

    public void setOnBleDeviceListener(OnBleDeviceListener listener) {
        this.mListener = listener;
    }

    public void setOnConnectStateListener(OnConnectStateListener listener) {
        this.mConnStateListener = listener;
    }

    /**
     * May be called from any thread. The address and status text change later, on the main looper.
     */
    public void markConnecting(final String address) {
        final String addr = address == null ? "" : address;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setConnectingAddress(addr);
                setStatusText("Connecting...");
            }
        });
    }

    /**
     * Stopping the scan first means no more results change the list. The connected address gets a
     * placeholder row if this scan has not seen it.
     */
    public void markConnected(final String address) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 连接成功则停止扫描
                stopScan();
                setConnectingAddress("");
                setConnectedAddress(address);
                setStatusText("Connected");
            }
        });
    }


    /**
     * The connecting mark is cleared only when it belongs to the address that dropped. The
     * connected mark is always cleared, and the row is removed only if it was a placeholder, so
     * scanned devices stay listed.
     */
    public void markDisconnected(final String address) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectingAddress.equalsIgnoreCase(address)) {
                    setConnectingAddress("");
                }
                setConnectedAddress("");
                prunePlaceholder(address);
                setStatusText("Disconnected");
            }
        });
    }

    /**
     * After a failure, scanning restarts 1500 ms later so the user can pick again. That happens
     * only while the dialog is shown and no scan is running.
     */
    public void markConnectFailed(final String address) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setConnectingAddress("");
                setStatusText("Connection failed, retrying...");
                if (isShowing() && !mScanning) {
                    // 延迟后重新启动扫描供再次连接
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Both conditions are checked again, because the dialog may have been
                            // dismissed or a scan started during the delay.
                            if (isShowing() && !mScanning) {
                                startScan();
                            }
                        }
                    }, 1500);
                }
            }
        });
    }

    private void setStatusText(String text) {
        if (tvScanStatus != null) {
            tvScanStatus.setText(text);
        }
    }

    // 设置当前已连接设备的地址
    public void setConnectedAddress(String address) {
        // Runs on the calling thread. Before onCreate, mAdapter is null, so only the field and the
        // map change, and onCreate later passes the address to the new adapter.
        mConnectedAddress = address == null ? "" : address;
        addConnectedPlaceholderIfNeeded();
        if (mAdapter != null) {
            mAdapter.setConnectedAddress(mConnectedAddress);
            {
                // The adapter gets a new list built from the map's values, so later map changes
                // need another setDatas call before they show.
                mAdapter.setDatas(new ArrayList<>(mItemMap.values()));
                updateEmptyView();
            }
        }
    }

    /**
     * No empty-view update is needed here, because changing the connecting address adds or removes
     * no rows.
     */
    private void setConnectingAddress(String address) {
        mConnectingAddress = address == null ? "" : address;
        if (mAdapter != null) {
            mAdapter.setConnectingAddress(mConnectingAddress);
            {
                mAdapter.setDatas(new ArrayList<>(mItemMap.values()));
            }
        }
    }

    /**
     * Keeps the connected device visible after startScan clears the map, and does nothing when
     * nothing is connected or the address is already listed.
     */
    private void addConnectedPlaceholderIfNeeded() {
        if (mConnectedAddress.isEmpty()) {
            return;
        }
        if (mItemMap.containsKey(mConnectedAddress)) {
            return;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address. device then
        // stays null, the row is labelled TARGET_DEVICE_NAME, and item clicks ignore it because
        // they need a device.
        BluetoothDevice device = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();//蓝牙适配器
            if (adapter != null) {
                device = adapter.getRemoteDevice(mConnectedAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String name = device != null && device.getName() != null
                ? device.getName()
                : TARGET_DEVICE_NAME;
        // RSSI is 0 because no advertisement has been received for this row. isPlaceholder lets
        // prunePlaceholder and addDevice tell it apart from a scanned entry.
        BleDeviceItem placeholder = new BleDeviceItem(device, name, mConnectedAddress, 0);
        placeholder.isPlaceholder = true;
        mItemMap.put(mConnectedAddress, placeholder);
    }

    /**
     * Case-insensitive comparison. Returns false whenever nothing is connected, even when the
     * given address is also empty.
     */
    private boolean isConnected(String address) {
        return !TextUtils.isEmpty(mConnectedAddress)
                && mConnectedAddress.equalsIgnoreCase(address);
    }

    private void prunePlaceholder(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // The map lookup is case-sensitive, unlike isConnected, so the address must match the
        // key's case exactly.
        BleDeviceItem item = mItemMap.get(address);//address 匹配设备
        if (item != null && item.isPlaceholder) {
            mItemMap.remove(address);
            if (mAdapter != null) {
                mAdapter.setDatas(new ArrayList<>(mItemMap.values()));
                updateEmptyView();
            }
        }
    }

    public BleDeviceListDialog(Context context) {
        super(context);
    }

    public BleDeviceListDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Views are wired and the adapter built before the first scan, because startScan and
     * updateEmptyView use mAdapter and tvEmpty without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ble_device_list);
        // 背景设为透明
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close the dialog, so it closes through ll_close,
        // which calls dismiss and stops scanning.
        setCancelable(false);

        llClose = findViewById(R.id.ll_close);
        btScan = findViewById(R.id.bt_scan);
        btDisconnect = findViewById(R.id.bt_disconnect);
        tvScanStatus = findViewById(R.id.tv_scan_status);
        tvEmpty = findViewById(R.id.tv_empty);
        rvDevice = findViewById(R.id.rv_device);

        btScan.setOnClickListener(this);
        btDisconnect.setOnClickListener(this);
        llClose.setOnClickListener(this);

        mAdapter = new BleDeviceAdapter();
        // Carries over a connected address that was set before the dialog was first shown.
        mAdapter.setConnectedAddress(mConnectedAddress);
        rvDevice.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDevice.setAdapter(mAdapter);

        mAdapter.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view, RecyclerView.ViewHolder holder) {
                // Rows with no device, such as a placeholder whose lookup failed, ignore taps.
                BleDeviceItem item = mAdapter.getData(position);
                if (item == null || item.device == null) {
                    return;
                }
                // Tapping the row already being connected does nothing, so repeated taps do not
                // start overlapping attempts.
                if (item != null && item.address != null && item.address.equalsIgnoreCase(mConnectingAddress)) {
                    return;
                }
                stopScan();
                // Tapping the connected row asks the listener to disconnect instead of
                // reconnecting. The connected mark stays until markDisconnected clears it.
                if (isConnected(item.address)) {
                    setStatusText("Disconnecting...");
                    setConnectingAddress("");
                    if (mListener != null) {
                        mListener.onDisconnectRequested();
                    }
                    return;
                }
                setConnectingAddress(item.address);
                setStatusText("Connecting " + item.name + "...");
                if (mListener != null) {
                    mListener.onDeviceSelected(item.device);
                }
            }
        });

        // Runs before startScan so the empty text is correct even when scanning cannot start
        // because of permission or adapter state.
        updateEmptyView();
        startScan();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_close) {
            dismiss();
        } else if (id == R.id.bt_scan) {
            // stopScan comes first because startScan returns early while a scan runs. The restart
            // also clears the list back to the placeholder.
            stopScan();
            startScan();
        } else if (id == R.id.bt_disconnect) {
            // Clears the connected mark at once, before the listener reports the disconnect
            // through markDisconnected.
            setConnectedAddress("");
            if (mListener != null) {
                mListener.onDisconnectRequested();
            }
        }
    }

    @Override
    public void dismiss() {
        stopScan();
        mHandler.removeCallbacks(mRefreshRunnable);
        mRefreshScheduled = false;
        super.dismiss();
    }

    /**
     * Checks run in order: permission, adapter, Bluetooth on, scanner. Each failure sets its own
     * status text and starts nothing.
     */
    private void startScan() {
        if (!hasBleScanPermission()) {
            setStatusText("Bluetooth scan permission denied");
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            setStatusText("Bluetooth is not supported");
            return;
        }
        if (!adapter.isEnabled()) {
            setStatusText("Please turn on Bluetooth");
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            setStatusText("Bluetooth is unavailable");
            return;
        }
        // An already running scan is left alone, and its list is not cleared.
        if (mScanning) {
            return;
        }
        // Resets the list to the connected placeholder, if there is one, so devices from an
        // earlier scan that are no longer advertising disappear.
        mItemMap.clear();
        addConnectedPlaceholderIfNeeded();//保留当前已连接设备的占位项
        mAdapter.setDatas(new ArrayList<BleDeviceItem>(mItemMap.values()));
        updateEmptyView();
        if (mScanCallback == null) {
            mScanCallback = new LeScanCallback();
        }
        // ScanSettings：扫描参数（模式/延迟等）,扫描模式设置为低延迟模式，立即回调，不过滤广告。
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        // 无 ScanFilter，扫描所有广告
        mScanner.startScan(null, settings, mScanCallback);
        // Low latency and a report delay of 0 deliver each result as it arrives through
        // onScanResult. With no filter, every advertiser is reported and addDevice drops the
        // others by name.
        mScanning = true;
        setStatusText("Scanning...");
    }

    private void stopScan() {
        if (mScanning && mScanner != null && mScanCallback != null ) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even when no scanner exists or the stop call throws, so a later startScan is not
        // blocked.
        mScanning = false;
    }

    /**
     * On Android S and later, scanning needs BLUETOOTH_SCAN. Earlier versions need
     * ACCESS_FINE_LOCATION to receive BLE results.
     */
    private boolean hasBleScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // 扫描结果回调
    private class LeScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result == null || result.getDevice() == null) {
                return;
            }
            addDevice(result.getDevice(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results == null) {
                return;
            }
            for (ScanResult result : results) {
                if (result != null && result.getDevice() != null) {
                    addDevice(result.getDevice(), result.getRssi());
                }
            }
        }

        // 扫描失败时停止扫描并更新展示状态
        @Override
        public void onScanFailed(int errorCode) {
            // errorCode is one of the ScanCallback SCAN_FAILED constants and is shown as a raw
            // number. The list keeps what was found so far.
            super.onScanFailed(errorCode);
            stopScan();
            setStatusText("Scan failed, error: " + errorCode);
        }
    }

    /**
     * Drops a device with an empty address, a missing name, the literal text null as its name, or
     * any name other than TARGET_DEVICE_NAME. For example, zyyl-pmc01 passes because the
     * comparison ignores case.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        if (TextUtils.isEmpty(address)) {
            return;
        }
        String name = device.getName();
        if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("null")) {
            return;
        }
        // 只展示 ZYYL-PMC01 设备名一致的设备
        if (!TARGET_DEVICE_NAME.equalsIgnoreCase(name)) {
            return;
        }
        // For a device already seen, the entry is updated in place, so the row keeps its position.
        BleDeviceItem item = mItemMap.get(address);
        // A first sighting refreshes at once so the new device appears without the 400 ms wait.
        if (item == null) {
            // 新设备立即刷新列表
            item = new BleDeviceItem(device, name, address, rssi);
            mItemMap.put(address, item);
            refreshList();
        } else {
            // 已存在，更新设备、设备名和信号强度；扫描到的已连接设备不再是占位项
            item.device = device;
            item.name = name;
            item.rssi = rssi;
            // A scanned device is no longer a placeholder, so prunePlaceholder will not remove it
            // on disconnect.
            item.isPlaceholder = false;
            // 延迟批量刷新
            scheduleRefresh();
        }
    }

    /**
     * At most one refresh is pending at a time. For example, twenty signal-strength updates within
     * 400 ms cause one setDatas call.
     */
    private void scheduleRefresh() {
        if (mRefreshScheduled) {
            return;
        }
        mRefreshScheduled = true;
        mHandler.postDelayed(mRefreshRunnable, 400);
    }

    /**
     * Does nothing before onCreate, when there is no adapter yet.
     */
    private void refreshList() {
        if (mAdapter != null) {
            mAdapter.setDatas(new ArrayList<>(mItemMap.values()));
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        // The empty text shows whenever the adapter has no rows, so it has to be rerun after each
        // setDatas that can change the row count.
        tvEmpty.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }
}
