/*
 * Drives the sign-in screen and the screens it opens under Robolectric, checking what
 * registration, sign-in, password recovery and the service settings leave in the database, in
 * NDCacheToolKit and in the next started activity. Each test starts after TestSupport.reset() with
 * a new LoginActivity held in login. The helpers register, signIn and open all act through that
 * one screen, so the steps of a test build on each other. Recovery reaches a StandInServer on a
 * local port by swapping NetConfig.URL. The settings test sends a frame through SerialService to
 * an EchoDevice, and its reply is caught by onSerialData into echoes.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.zalrevik.inner.pelvicfloor.EchoDevice;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.NetUtils.NetConfig;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.adapter.SerialAdapter;
import com.zalrevik.inner.pelvicfloor.bean.UserBean;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Sign-in, registration, password recovery and the service settings, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The one mobile every test registers and signs in with; the recovery test also asks the
     * server for the code it issued to this number.
     */
    private static final String MOBILE = "13800000001";
    /**
     * Taken again in each setUp after the reset, then read after each step to see what sign-in and
     * the settings screen stored.
     */
    private NDCacheToolKit cache;
    /**
     * Built in setUp; open() clicks the links on this screen, so every sub-screen in a test is
     * started from it.
     */
    private LoginActivity login;
    /**
     * Filled by onSerialData and drained with poll. It holds at most 4 frames, so add throws if
     * more than four arrive unread.
     */
    private final BlockingQueue<SerialDataEvent> echoes = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        // Runs first, so that cache and login are obtained only after the reset has run.
        TestSupport.reset();
        cache = NDCacheToolKit.getInstance(MyApp.getInstance());
        // setup() drives create, start and resume, and visible() attaches the window, so clicks
        // and findViewById act on a shown screen.
        login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
    }

    @Test
    public void registerThenSignInStoresTheLoginState() {
        register("secret1");
        // Reuses MOBILE with another password; the count below shows that only one login row was
        // stored.
        register("other"); // a registered mobile cannot register twice
        assertEquals(1, DBManager.getInstance(login).getReadDaoSession().getLoginEntityDao().loadAll().size());

        // A refused sign-in starts nothing and leaves the stored login data as the empty string.
        signIn("secret2"); // the wrong password is refused
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", cache.getNowLoginUserData());
        assertTrue(hasMessage(login, R.string.login_failed));

        signIn("secret1");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UserActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals(MOBILE, JSON.parseObject(cache.getNowLoginUserData(), UserBean.class).getMobile());
        // The selection is 2 after a real sign-in and becomes 1 after the experience entry further
        // down.
        assertEquals(2, (int) cache.getNowSelectUser());
        assertEquals(MOBILE, cache.getUserName());
        assertEquals(MD5Util.encoder("secret1"), cache.getPassWord());

        // remembered: the next sign-in screen is prefilled (the password as its MD5) and signs in as it stands
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        assertEquals(MOBILE, ((EditText) again.findViewById(R.id.et_phone)).getText().toString());
        // Clicked without typing anything, so the prefilled fields alone must sign in, and the
        // stored password must still be the MD5 of secret1 rather than an MD5 of that MD5.
        again.findViewById(R.id.bt_login).performClick();
        assertEquals(UserActivity2.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MD5Util.encoder("secret1"), cache.getPassWord());

        // experience with the magnetic device opens the fragment host in experience mode
        login.findViewById(R.id.rb_magnetic).performClick();
        // Goes back to the first screen, login, which is still open; the rb_magnetic click just
        // before it sets the device type checked below.
        login.findViewById(R.id.tv_experience).performClick();
        next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra falls back to 0, so a 1 here proves the extra was actually put.
        assertEquals(1, next.getIntExtra("loginType", 0));
        assertEquals(1, (int) cache.getNowSelectUser());
        assertEquals(2, (int) cache.getDeviceType());
    }

    @Test
    public void experienceOnAFreshInstallOpensTheElectricPatients() {
        // With nothing registered, the experience entry goes to UserActivity2 rather than
        // MainActivity.
        login.findViewById(R.id.tv_experience).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UserActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("", JSON.parseObject(cache.getNowLoginUserData(), UserBean.class).getMobile());
        // Building UserActivity2 from the started intent is the check itself: the test fails if
        // setup throws while the screen loads.
        Robolectric.buildActivity(UserActivity2.class, next).setup(); // lists the experience account's patients
    }

    @Test
    public void servicePasswordFromItsSettingOpensTheSettingsAndAnEmptyOrWrongEntryIsRefused() {
        InConfigPWActivity config = open(R.id.ll_setting, InConfigPWActivity.class);
        config.findViewById(R.id.bt_next).performClick();
        // Idling the main looper lets posted work run before TestSupport.shows searches the root
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.shows(config.findViewById(R.id.activity_main_rootLayout), "Please input a password"));
        text(config, R.id.et_pw, "wrong");
        config.findViewById(R.id.bt_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.shows(config.findViewById(R.id.activity_main_rootLayout), "Password error"));
        assertNull(shadowOf(config).getNextStartedActivity());
        // A refused entry keeps the screen open and starts nothing.
        assertFalse(config.isFinishing());

        // The expected service password is set as this system property; finally clears it even if
        // the click throws, so no later test sees it.
        System.setProperty("pelvicfloor.config.password", "service1");
        try {
            text(config, R.id.et_pw, "service1");
            config.findViewById(R.id.bt_next).performClick();
        } finally {
            System.clearProperty("pelvicfloor.config.password");
        }
        // Checked after the property is cleared, because the start was already recorded during the
        // click.
        assertEquals(SysConfigActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoveryPassesOnlyWithTheIssuedCodeAndTheNewPasswordSignsIn() throws Exception {
        register("secret1");
        Map<String, String> options = new HashMap<>();
        options.put("port", "0");
        options.put("version-number", "1");
        options.put("version", "1.0.0");
        options.put("apk", "app.apk");
        // The server's real port is read back with getPort when the URL is built below.
        StandInServer server = StandInServer.start(options);
        // The old value is kept so that finally can restore this static field for other tests.
        String url = NetConfig.URL;
        NetConfig.URL = "http://127.0.0.1:" + server.getPort() + "/";
        try {
            ForgetActivity1 forget1 = open(R.id.tv_forget, ForgetActivity1.class);
            text(forget1, R.id.et_phone, MOBILE);
            forget1.findViewById(R.id.tv_get_code).performClick();
            // The code request runs in the background, so waitFor pumps the main looper until
            // tv_get_code is disabled before the server is asked for the code.
            waitFor(() -> !forget1.findViewById(R.id.tv_get_code).isEnabled());
            String code = server.smsCode(MOBILE);

            // Picks a code that surely differs from the issued one: 111111 when the issued code is
            // 000000, otherwise 000000.
            text(forget1, R.id.et_code, code.equals("000000") ? "111111" : "000000");
            forget1.findViewById(R.id.bt_next).performClick();
            waitFor(() -> hasMessage(forget1, R.string.verification_failed));

            text(forget1, R.id.et_code, code);
            forget1.findViewById(R.id.bt_next).performClick();
            // peek leaves the intent in place, so the get just below still returns it.
            waitFor(() -> shadowOf(forget1).peekNextStartedActivity() != null);
            Intent next = shadowOf(forget1).getNextStartedActivity();
            assertEquals(ForgetActivity2.class.getName(), next.getComponent().getClassName());

            ForgetActivity2 forget2 = Robolectric.buildActivity(ForgetActivity2.class, next).setup().visible().get();
            text(forget2, R.id.et_set_password, "newpass");
            text(forget2, R.id.et_confirm_password, "newpass");
            forget2.findViewById(R.id.bt_next).performClick();
            waitFor(() -> hasMessage(forget2, R.string.reset_successful));

            // Reuses the setUp screen; signIn overwrites both of its fields each time.
            signIn("secret1"); // the old password no longer signs in
            assertNull(shadowOf(login).getNextStartedActivity());
            signIn("newpass");
            assertEquals(UserActivity2.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restored in finally, so the global URL is reset even when an assertion above fails.
            NetConfig.URL = url;
            server.stop();
        }
    }

    @Test
    public void settingsSaveTheSerialPathThatSerialServiceOpens() throws Exception {
        try (EchoDevice device = new EchoDevice()) {
            // The settings list is matched on this canonical path. If no row matches, row stays -1
            // and the test fails at the checkbox click below.
            String port = new File(device.path).getCanonicalPath();
            SysConfigActivity config = Robolectric.buildActivity(SysConfigActivity.class).setup().visible().get();
            RecyclerView rv = config.findViewById(R.id.rv_serial);
            int row = -1;
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                if (((SerialAdapter) rv.getAdapter()).getMsg(i).getName().equals(port)) row = i;
            }
            // Scrolling and idling give the row a bound view holder before
            // findViewHolderForAdapterPosition is called.
            rv.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            int[] told = {-1}; // a caller's listener hears which entry is now selected
            ((SerialAdapter) rv.getAdapter()).setOnItemCheckedChangeListener((position, checked, v, holder) -> told[0] = checked ? position : -1);
            // The click must reach the listener set just above, so told[0] becomes row when the
            // box is checked and -1 when it is unchecked.
            rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.cb_select).performClick();
            assertEquals(row, told[0]);
            text(config, R.id.et_bw1, "123456");
            config.findViewById(R.id.bt_config_sure).performClick();
            assertEquals(port, cache.getSerialPath());
            assertEquals("123456", cache.getBw1DeviceId());

            // startCommand(0, 1) passes flags 0 and start id 1; the echo below must name the port
            // just saved.
            ServiceController<SerialService> service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1);
            // Registered only after the service starts, and unregistered in finally, so
            // onSerialData never outlives this test.
            EventBus.getDefault().register(this);
            try {
                EventBus.getDefault().post(new SendDataEvent("T:1,0,1,0"));
                // poll gives null after 5 seconds without an echo, and the getComPort call on null
                // then fails the test.
                assertEquals(port, echoes.poll(5, TimeUnit.SECONDS).getComPort());
            } finally {
                EventBus.getDefault().unregister(this);
                service.destroy();
            }
        }
    }

    @Subscribe
    public void onSerialData(SerialDataEvent event) {
        echoes.add(event);
    }

    private void register(String password) {
        // Fills the form reached from login and submits it. tv_sex gets the female string resource
        // set directly, and the idle lets the screen's posted work run.
        RegisterUserActivity reg = open(R.id.tv_register, RegisterUserActivity.class);
        text(reg, R.id.et_name, "Ann");
        ((TextView) reg.findViewById(R.id.tv_sex)).setText(R.string.female);
        text(reg, R.id.et_phone, MOBILE);
        text(reg, R.id.et_set_password, password);
        text(reg, R.id.et_confirm_password, password);
        reg.findViewById(R.id.bt_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String password) {
        // Types MOBILE and the password into the setUp screen; callers read the outcome from the
        // next started activity and from the cache.
        text(login, R.id.et_phone, MOBILE);
        text(login, R.id.et_password, password);
        login.findViewById(R.id.bt_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the link on the sign-in screen and opens the screen it starts. */
    private <T extends Activity> T open(int link, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each click is read exactly
        // once.
        login.findViewById(link).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    /**
     * Casts without a check, so id must name an EditText on a.
     */
    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static boolean hasMessage(Activity a, int msg) {
        // Only direct children of activity_main_rootLayout are checked, and their text must equal
        // the resource string exactly; a message nested deeper is not found.
        ViewGroup root = a.findViewById(R.id.activity_main_rootLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(msg))) return true;
        }
        return false;
    }

    /**
     * A condition that waitFor evaluates again after each round; tests pass lambdas.
     */
    interface Cond {
        boolean ok();
    }

    /**
     * Runs up to 1000 rounds, idling the main looper and sleeping 10 ms in each, about 10 s in
     * all, then asserts once more, so a condition that is still false fails the test.
     */
    private static void waitFor(Cond cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.ok());
    }
}
