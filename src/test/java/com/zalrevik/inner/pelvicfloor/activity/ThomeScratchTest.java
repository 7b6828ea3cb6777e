package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.xhapimanager.XHApiManager;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.service.GPIOService;
import com.zalrevik.inner.pelvicfloor.service.HeartbeatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThomeScratchTest {
    @Before public void setUp() { TestSupport.reset(); ShadowLog.stream = System.out; }

    @Test public void training() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.layout_tab2).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        UserManageActivity m = Robolectric.buildActivity(UserManageActivity.class, i).setup().get();
        m.findViewById(R.id.tv_train_records).performClick();
        Intent t = shadowOf(m).getNextStartedActivity();
        System.out.println("TR intent " + t);
        TrainingRecordActivity tr = Robolectric.buildActivity(TrainingRecordActivity.class, t).setup().visible().get();
        System.out.println("rv " + tr.findViewById(R.id.rv_record) + " adapter " + ((androidx.recyclerview.widget.RecyclerView) tr.findViewById(R.id.rv_record)).getAdapter());
        tr.findViewById(R.id.layout_return).performClick();
        System.out.println("finishing " + tr.isFinishing());
    }

    @Test public void config() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        login.findViewById(R.id.ll_setting).performClick();
        Intent t = shadowOf(login).getNextStartedActivity();
        System.out.println("cfg intent " + t + " bitmap " + LoginActivity.mBitmap);
        InConfigPWActivity c = Robolectric.buildActivity(InConfigPWActivity.class, t).setup().visible().get();
        c.findViewById(R.id.bt_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dump(c.findViewById(R.id.activity_main_rootLayout), "");
        System.out.println("next " + shadowOf(c).getNextStartedActivity() + " fin " + c.isFinishing());
        ((EditText) c.findViewById(R.id.et_pw)).setText("wrong");
        c.findViewById(R.id.bt_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dump(c.findViewById(R.id.activity_main_rootLayout), "");
        System.out.println("next " + shadowOf(c).getNextStartedActivity() + " fin " + c.isFinishing());
        c.findViewById(R.id.ll_close).performClick();
        System.out.println("fin " + c.isFinishing());
        // reopen after close (recycled bitmap?)
        login.findViewById(R.id.ll_setting).performClick();
        t = shadowOf(login).getNextStartedActivity();
        Robolectric.buildActivity(InConfigPWActivity.class, t).setup().visible().destroy();
        login.findViewById(R.id.tv_forget).performClick();
        t = shadowOf(login).getNextStartedActivity();
        Robolectric.buildActivity(ForgetActivity1.class, t).setup().visible().get();
        System.out.println("forget ok");
    }

    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) dump(((ViewGroup) v).getChildAt(k), ind + "  ");
    }

    @Test public void heartbeat() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ZYYL-PMC01");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent svc;
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("started service " + svc);
            if (svc.getComponent().getClassName().equals(HeartbeatService.class.getName())) break;
        }
        Robolectric.buildService(HeartbeatService.class, svc).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("before connect ok");
        controller.get().findViewById(R.id.layout_conn_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_device);
        rows.getChildAt(0).findViewById(R.id.tv_connect).performClick();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HomeActivity.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HomeActivity.UUID_CHARACTERISTIC_WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(HomeActivity.UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("latest before " + (shadowOf(gatt).getLatestWrittenBytes() == null ? null : new String(shadowOf(gatt).getLatestWrittenBytes())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("latest after " + new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("latest after2 " + new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        controller.destroy();
    }

    @Test public void gpio() throws Exception {
        Robolectric.buildService(GPIOService.class).create().startCommand(0, 1);
        XHApiManager api = new XHApiManager();
        api.XHSetGpioValue(1, 0); Thread.sleep(50); api.XHSetGpioValue(1, 1); Thread.sleep(50);
        org.robolectric.android.controller.ActivityController<TestGPIOActivity> t = Robolectric.buildActivity(TestGPIOActivity.class).setup();
        api.XHSetGpioValue(2, 0); Thread.sleep(20);
        t.destroy();
        for (ShadowLog.LogItem li : ShadowLog.getLogs()) if (li.tag.contains("GPIO") || li.tag.equals("testRun")) { System.out.println("LOG " + li); break; }
    }
}
