/*
 * Drives HomeActivity through Robolectric's Bluetooth shadows. setUp grants the scan and connect
 * permissions, enables the default adapter and seeds one named LE scan result. It then opens the
 * screen and taps the connection status area, so the device dialog lists that result. Each test
 * taps the listed row through tapAndConnect, which gives the shadow GATT the service the activity
 * looks up and then reports the link as connected. The first test checks the status dot, an
 * outgoing write, an incoming notification and the heartbeat write; the second checks reconnecting
 * after a drop and after a timeout.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.event.SendBleDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.service.HeartbeatService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** HomeActivity's BLE link against Robolectric's Bluetooth shadows standing in for the ZYYL-PMC01 device. */
@RunWith(RobolectricTestRunner.class)
public class HomeBleLinkTest {
    /**
     * One address fetches the remote device and is also passed to notifyConnection and
     * notifyDisconnection, so the shadow GATT events refer to that same device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private ActivityController<HomeActivity> controller;
    private BluetoothDevice device;
    private RecyclerView rows;
    /**
     * Newest SerialDataEvent seen by onSerialData; it stays null until a test registers this
     * object on the bus.
     */
    private SerialDataEvent received;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("ZYYL-PMC01");
        // This seeded result is the only row the dialog can list, which is why rows.getChildAt(0)
        // is always the device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().findViewById(R.id.layout_conn_status).performClick();
        // The tap opened the dialog; idling after fetching it lets the scan result reach the list
        // before rows is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle();
        rows = dialog.findViewById(R.id.rv_device);
    }

    @After
    public void tearDown() {
        // Only scanConnectWriteAndNotify registers this object on the bus; the activity is
        // destroyed after that.
        EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    @Subscribe
    public void onSerialData(SerialDataEvent event) {
        // Keeps only the latest event, so an earlier one is overwritten.
        received = event;
    }

    @Test
    public void scanConnectWriteAndNotify() {
        assertEquals("ZYYL-PMC01", rowText(R.id.tv_name));
        BluetoothGatt gatt = tapAndConnect();
        BitmapDrawable dot = (BitmapDrawable) controller.get().findViewById(R.id.view_conn_status).getBackground();
        // Samples the centre pixel of the status dot's bitmap and expects an opaque green ARGB
        // value once connected.
        assertEquals(0xFF2E9E44, dot.getBitmap().getPixel(dot.getBitmap().getWidth() / 2, dot.getBitmap().getHeight() / 2));
        assertEquals("Disconnect", rowText(R.id.tv_connect));

        boolean[] sent = new boolean[1];
        // The callback reports whether the write went out; a one-element array lets the lambda
        // store it, since captured locals must be effectively final.
        EventBus.getDefault().post(new SendBleDataEvent("T:1,0,1,0", flag -> sent[0] = flag));
        assertTrue(sent[0]);
        assertArrayEquals("T:1,0,1,0".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());

        // Registering only after the write means received can only hold events posted from here
        // on.
        EventBus.getDefault().register(this);
        BluetoothGattCharacteristic ch = gatt.getService(HomeActivity.UUID_SERVICE).getCharacteristic(HomeActivity.UUID_CHARACTERISTIC_NOTIFY);
        ch.setValue("T:01,3".getBytes(StandardCharsets.UTF_8));
        // Calls the activity's GATT callback directly, as the stack would for a notification, and
        // expects its value to come back as a SerialDataEvent.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        assertEquals("T:01,3", received.getData());

        Intent started; // the heartbeat that HomeActivity starts sends "10S" every 3 s over the link
        // Pops started-service intents until one names HeartbeatService, skipping any started
        // before it; if none matches, started becomes null and the loop throws.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(HeartbeatService.class.getName()));
        // Robolectric does not run a started service by itself, so the heartbeat is built from the
        // captured intent and started by hand.
        ServiceController<HeartbeatService> heartbeat = Robolectric.buildService(HeartbeatService.class, started).create().startCommand(0, 1);
        // Moving the main looper clock 3 s ahead runs the heartbeat's first timed send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertArrayEquals("10S".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        heartbeat.destroy();
    }

    @Test
    public void droppedLinkReconnectsAndATimeoutFreesTheRow() {
        BluetoothGatt gatt = tapAndConnect();
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        // After the drop, 3 s of looper time is enough for the activity to open a second GATT to
        // the same device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertEquals("Connecting...", rowText(R.id.tv_state));

        // With no connection reported for another 15 s, the retry times out and the row offers its
        // button again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Connect", rowText(R.id.tv_connect));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the timed-out link is tried again
        // Three GATT objects: the first connect, the reconnect after the drop, and the retry after
        // the timeout.
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
    }

    /** Taps the device's row; the device then accepts the link and offers its service. */
    private BluetoothGatt tapAndConnect() {
        rows.getChildAt(0).findViewById(R.id.tv_connect).performClick();
        // The first GATT the activity opened; its shadow is primed with the service before the
        // connection is reported, so a discovery run after connecting finds it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HomeActivity.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HomeActivity.UUID_CHARACTERISTIC_WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The descriptor carries HomeActivity's UUID_DESCRIPTOR, so a lookup by that UUID on this
        // characteristic finds it.
        ch.addDescriptor(new BluetoothGattDescriptor(HomeActivity.UUID_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets notification setup on this characteristic succeed on the shadow GATT.
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return gatt;
    }

    private String rowText(int id) {
        idle();
        // Idles first so the row shows its latest bound text.
        return ((TextView) rows.getChildAt(0).findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
