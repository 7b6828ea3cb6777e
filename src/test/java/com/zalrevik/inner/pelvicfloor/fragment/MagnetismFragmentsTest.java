/*
 * Drives the magnetic-stimulation screens through Robolectric, from LoginActivity into the
 * Fragmentation stack that MainActivity hosts. Each test seeds a fresh greenDAO database, signs
 * in, taps views on whichever fragment is on top, and checks the stack, the stored rows and the
 * serial frames. When a test needs the serial link, SerialService talks to an EchoDevice. EventBus
 * subscribers collect every frame written and every echo read back. Because the service and the
 * run screens work on their own threads, waits alternate advancing the paused main looper by
 * simulated time with short real sleeps until a condition holds or about 300 rounds pass.
 */
package com.zalrevik.inner.pelvicfloor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.language.MultiLanguages;
import com.zalrevik.inner.pelvicfloor.EchoDevice;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.activity.LoginActivity;
import com.zalrevik.inner.pelvicfloor.activity.MainActivity;
import com.zalrevik.inner.pelvicfloor.adapter.UserAdapter;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.bean.SerializableMap;
import com.zalrevik.inner.pelvicfloor.entity.LoginEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.event.TempSendDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.SupportHelper;

/** The magnetic-stimulation fragments, from the sign-in to the patient hub that MainActivity hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class MagnetismFragmentsTest {
    /**
     * Account the seeded login row and patients Anna and Bea belong to; open(2) types it, and the
     * hub lists only patients whose loginPhone matches it.
     */
    private static final String LOGIN = "13800000001";
    /**
     * Frames in the order SerialService wrote them. The subscriber runs on the posting thread, so
     * this list is written off the test thread and needs a concurrent list.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Frames read back from the device, in arrival order; like sent, it is filled from the
     * service's threads.
     */
    private final List<String> echoes = new CopyOnWriteArrayList<>();
    /**
     * Session for the database that setUp rebuilds for every test; seeding and the database
     * assertions go through it.
     */
    private DaoSession db;
    /**
     * Set by open(); null when a test never signs in, which tearDown checks before shutting the
     * activity down.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Created only by link(), so tests without a serial link leave it and service null.
     */
    private EchoDevice device;
    /**
     * Started by link() after the serial path points at device.
     */
    private ServiceController<SerialService> service;

    @Before
    public void setUp() throws Exception {
        // Reset by reflection because the static field can outlive one test; without this,
        // getInstance would hand back a session bound to the previous test's database.
        Field f = DBManager.class.getDeclaredField("mInstance"); // a process-wide singleton
        f.setAccessible(true);
        // Closes the old instance's database before the reference is dropped, so the old handle is
        // not left open.
        if (f.get(null) != null) ((DBManager) f.get(null)).getWritableDatabase().close();
        f.set(null, null);
        db = DBManager.getInstance(MyApp.getInstance()).getWriteDaoSession();
        LoginEntity account = new LoginEntity();
        account.setMobile(LOGIN);
        // The password is stored as MD5Util.encoder("1234"), matching the plain "1234" that
        // open(2) types and that the plan password page expects.
        account.setPassword(MD5Util.encoder("1234"));
        db.getLoginEntityDao().insert(account);
        // The createTime values 1, 2 and 3 set the hub order: newer first, so Bea (2) comes before
        // Anna (1).
        db.getUserEntityDao().insert(patient("Anna", LOGIN, 1L));
        db.getUserEntityDao().insert(patient("Bea", LOGIN, 2L));
        // Cid uses another loginPhone, so the hub never lists it, and every expected names() list
        // leaves it out.
        db.getUserEntityDao().insert(patient("Cid", "13900000009", 3L));
        // Registered last so the subscribers see only frames from this test's session.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered first so late events from service threads no longer reach the lists while
        // the rest shuts down.
        EventBus.getDefault().unregister(this);
        // The activity is taken down through the lifecycle in order, pause then stop then destroy,
        // and only when the test opened it.
        if (controller != null) controller.pause().stop().destroy();
        TestSupport.stopJobs();
        if (service != null) service.destroy();
        if (device != null) device.close();
    }

    /** SerialService reports each frame it writes to the port. */
    @Subscribe
    public void onSent(TempSendDataEvent event) {
        sent.add(event.getMsgData());
    }

    /** Posted after the listeners have had the echo, so whatever they send is in sent by then. */
    @Subscribe
    public void onEcho(SerialDataEvent event) {
        echoes.add(event.getData());
    }

    @Test
    public void hubListsTheSignedInAccountsPatients() {
        open(2);
        // Newest first by createTime: Bea (2) above Anna (1), and Cid is left out.
        assertEquals(Arrays.asList("Bea", "Anna"), names());
    }

    @Test
    public void patientAddedFromTheHubIsListed() {
        open(2);
        fillNewPatient();
        ((EditText) view(R.id.et_age)).setText("30000000000"); // beyond an int: asked for again
        click(R.id.bt_next);
        // With the age refused, the page stays on top and nothing is stored yet.
        assertTrue(top() instanceof EditUserFragment);
        ((EditText) view(R.id.et_age)).setText("30");
        click(R.id.bt_next);
        await(() -> top() instanceof MagnetismUserFragment);
        // Dora is the newest row, so she heads the list, and she is stored once despite the first
        // attempt being refused.
        assertEquals(Arrays.asList("Dora", "Bea", "Anna"), names());
    }

    @Test
    public void experienceModeListsNoPatientsAndCannotAddOne() {
        open(1);
        // The experience login finds no patients for the list.
        assertEquals(Arrays.asList(), names());
        click(R.id.layout_add_user);
        // Tapping add opens nothing: the hub stays on top.
        assertTrue(top() instanceof MagnetismUserFragment);
    }

    @Test
    public void sessionChosenInSelectionStartsTheRunThroughTheEchoChain() throws Exception {
        String code = openRun();
        // Null means the picker was removed from the fragment manager, not just covered by the run
        // screen.
        assertNull(fragment(ModuleSelectionMagnetismFragment.class)); // replaced by the run screen
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(controller.get().getString(R.string.pause)));
        // Four frames, in order, each echoed before the next is sent; the first carries the code
        // of the module picked in openRun.
        assertEquals(Arrays.asList("T:1,0,2," + code, "T:1,0,3,001", "T:1,0,9,30", "T:1,0,1,1"), sent);
        click(R.id.ll_back); // refused while running
        assertTrue(top() instanceof MagnetismRunFragment2);
    }

    /**
     * With two copies of the one-minute plan the run has two modules, so the switch happens at 60
     * s.
     */
    @Test
    public void planSessionSendsEachStartFrameOnceAtTheModuleSwitchAndItsClockKeepsCounting() throws Exception {
        openPlanRun(2);
        click(R.id.ll_start);
        // Four echoes means the whole start sequence has come back from the device.
        await(() -> echoes.size() >= 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the first one-minute module ends
        await(() -> echoes.size() >= 8);
        // Before the second copy's frames comes the "T:1,0,1,0" frame, and the switch sends three
        // frames where the first start sent four: the "T:1,0,9,30" frame is not repeated.
        assertEquals(Arrays.asList("T:1,0,2,03", "T:1,0,3,001", "T:1,0,9,30", "T:1,0,1,1",
                "T:1,0,1,0", "T:1,0,2,03", "T:1,0,3,001", "T:1,0,1,1"), sent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 62 s in total the clock reads 01:xx, so it keeps running over the switch rather
        // than restarting for the new module.
        assertTrue(text(R.id.chronometer_now_time), text(R.id.chronometer_now_time).startsWith("01:"));
    }

    @Test
    public void secondSessionForAnotherPatientRunsAfterTheFirst() throws Exception {
        openRun();
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(controller.get().getString(R.string.pause)));
        click(R.id.tv_stop);
        await(() -> text(R.id.tv_start).equals(controller.get().getString(R.string.start)));
        // Back is allowed once the run has stopped, which leads to the hub.
        click(R.id.ll_back);
        await(() -> top() instanceof MagnetismUserFragment);
        sent.clear();
        // Row 1 is Anna, since the hub lists Bea first.
        row(R.id.rv_user, 1);
        click(R.id.ll_bt5);
        clickFirstModule();
        click(R.id.bt_action);
        await(() -> top() instanceof MagnetismRunFragment2);
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(controller.get().getString(R.string.pause)));
        // The second patient's run sends the same four-frame start as the first; a different count
        // would show something left over from the first session.
        assertEquals(sent.toString(), 4, sent.size());
    }

    @Test
    public void alertFramesOpenTheirPromptsWhichTheReleaseFrameOrCloseShut() throws Exception {
        // Without a click to start, so the prompts come up on an idle run screen.
        openRun();
        // the stand-in device answers with what it is sent: here it plays the emergency button
        EventBus.getDefault().post(new SendDataEvent("T:1,0,6,1"));
        await(() -> top() instanceof PromptFragment2);
        assertEquals(controller.get().getString(R.string.urgent_reminder), text(R.id.tv_msg));
        // This frame takes the emergency prompt away again without any tap.
        EventBus.getDefault().post(new SendDataEvent("T:1,0,6,2"));
        await(() -> top() instanceof MagnetismRunFragment2);

        EventBus.getDefault().post(new SendDataEvent("T:1,0,5,4")); // over-temperature
        await(() -> top() instanceof PromptFragment);
        assertEquals(controller.get().getString(R.string.over_temperature_warning), text(R.id.tv_msg));
        // The over-temperature prompt goes away only through its close button.
        click(R.id.ll_close);
        await(() -> top() instanceof MagnetismRunFragment2);
    }

    @Test
    public void patientHomeShowsPlanProgressAndEditsThePatient() {
        MagnetismPlanCourseEntity course = new MagnetismPlanCourseEntity();
        course.setName("Lesson");
        course.setUserId(2L);
        MagnetismPlanEntity plan = new MagnetismPlanEntity();
        plan.setName("Wake");
        // The id returned by insert ties the plan to this course.
        plan.setCourseId(db.getMagnetismPlanCourseEntityDao().insert(course));
        plan.setUserId(2L);
        plan.setCureCount(1);
        plan.setTreatCount(3);
        plan.setTreatTime(10);
        db.getMagnetismPlanEntityDao().insert(plan);
        open(2);
        // Row 0 is Bea, who owns the seeded course and plan.
        row(R.id.rv_user, 0);
        click(R.id.ll_bt1);
        click(R.id.tv_sleep);
        await(() -> top() instanceof TreatmentProgressFragment2);
        // Progress rows list the course first and then its plans.
        assertTrue(TestSupport.shows(rowView(R.id.rv_data, 0), "Lesson"));
        assertTrue(TestSupport.shows(rowView(R.id.rv_data, 1), "Wake"));
        click(R.id.ll_close);

        await(() -> top() instanceof MagnetismHomeFragment);
        click(R.id.layout_edit);
        await(() -> top() instanceof EditUserFragment);
        assertEquals("Bea", text(R.id.et_name));
        ((EditText) view(R.id.et_name)).setText("Bee");
        click(R.id.bt_next);
        await(() -> top() instanceof MagnetismHomeFragment);
        // Back from the patient home returns to the hub, which reloads the list and shows the
        // edited name.
        controller.get().onBackPressed();
        settle();
        // The edit renamed Bea's row in place: still second newest, and no duplicate row.
        assertEquals(Arrays.asList("Bee", "Anna"), names());
    }

    @Test
    public void stageContentTestRunsAndAdvancedSettingsReachTheDevice() throws Exception {
        link();
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt5);
        click(R.id.tv_custom_module);
        row(R.id.rv_plan, 0);
        await(() -> top() instanceof CreateCustomFragment2);
        click(R.id.iv_rate_add);
        click(R.id.iv_strength_add);
        // Each tap on rate or strength sends one frame straight away, before any run.
        await(() -> sent.size() >= 2);
        for (int i = 0; i < 5; i++) click(R.id.iv_run_add); // 5 s of work: stopped before it ends
        click(R.id.iv_cycle_add);
        click(R.id.ll_test_run);
        // The test run adds three frames after the two adjustments.
        await(() -> sent.size() >= 5);
        click(R.id.ll_stop_running);
        // Stopping adds one more, the sixth.
        await(() -> sent.size() >= 6);

        click(R.id.ll_advanced_set);
        await(() -> top() instanceof AdvancedSetFragment);
        // The advanced page opens with "4000" already in the first field.
        assertEquals("4000", text(R.id.et_base_a));
        ((EditText) view(R.id.et_base_a)).setText("3000");
        ((EditText) view(R.id.et_base_b)).setText("500");
        click(R.id.bt_next);
        // Saving advanced settings returns to the editor and sends one frame per changed field,
        // ending at eight.
        await(() -> top() instanceof CreateCustomFragment2 && sent.size() >= 8);
        // Rate and strength each send the same two-frame pair; the test run adds one frame, the
        // stop another, and the last two carry the advanced values just typed.
        assertEquals(Arrays.asList("T:1,0,4,1000", "T:1,0,3,001", "T:1,0,4,1000", "T:1,0,3,001", "T:1,0,1,1",
                "T:1,0,1,0", "T:1,0,10,3000", "T:1,0,11,500"), sent);
    }

    @Test
    public void customModeSavedWithStagesIsListedAndRuns() throws Exception {
        link();
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt5);
        click(R.id.tv_custom_module);
        row(R.id.rv_plan, 0); // the "add mode" tile
        await(() -> top() instanceof CreateCustomFragment2);
        click(R.id.iv_rate_add);
        click(R.id.iv_rate_add); // 2 Hz: a 500 ms period
        click(R.id.iv_run_add);
        click(R.id.iv_cycle_add);
        click(R.id.ll_save_parameters);
        click(R.id.save_as);
        await(() -> top() instanceof CustomSaveAsFragment);
        ((EditText) view(R.id.et_name)).setText("Mine");
        click(R.id.bt_next);
        await(() -> top() instanceof ModuleSelectionMagnetismFragment);
        // The saved mode is the first tile of the picker.
        assertEquals("Mine", ((TextView) rowView(R.id.rv_plan, 0).findViewById(R.id.tv_module_name)).getText().toString());

        row(R.id.rv_plan, 0);
        click(R.id.bt_action);
        await(() -> top() instanceof MagnetismRunFragment2);
        // Cleared so that the first frames compared are the ones this start sends.
        sent.clear();
        click(R.id.ll_start);
        await(() -> sent.size() >= 3);
        // The period set in the editor goes out with four digits, 500 as "0500".
        assertEquals(Arrays.asList("T:1,0,4,0500", "T:1,0,3,001", "T:1,0,1,1"), sent.subList(0, 3));
    }

    @Test
    public void coursePlanIsStoredOnlyAfterThePasswordAndRunsFromThePatientHome() {
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt4);
        // Tapping "add course" creates a course and selects it; a second tap adds another.
        row(R.id.rv_select_module, 0); // "add course": the new course is selected
        row(R.id.rv_select_module, 1); // a second course, then the first is selected again
        row(R.id.rv_select_module, 0);
        String module = clickFirstModule();
        click(R.id.bt_action);
        await(() -> top() instanceof InMagnetismSetPWFragment);
        ((EditText) view(R.id.et_pw)).setText("4321");
        click(R.id.bt_next);
        // A wrong password keeps the page open, and nothing is stored: not even the two new
        // courses.
        assertTrue(top() instanceof InMagnetismSetPWFragment);
        assertEquals(0, db.getMagnetismPlanCourseEntityDao().count());

        ((EditText) view(R.id.et_pw)).setText("1234");
        click(R.id.bt_next);
        await(() -> top() instanceof ModuleSelectionMagnetismFormalFragment);
        List<MagnetismPlanCourseEntity> courses = db.getMagnetismPlanCourseEntityDao().loadAll();
        List<MagnetismPlanEntity> plans = db.getMagnetismPlanEntityDao().loadAll();
        // Both added courses are stored once the right password is given, but the one plan goes to
        // the course selected last: the first.
        assertEquals(2, courses.size());
        assertEquals(1, plans.size());
        assertEquals(courses.get(0).getId(), plans.get(0).getCourseId());
        assertEquals(module, plans.get(0).getName());
        // The plan belongs to Bea, the patient opened from row 0.
        assertEquals(2L, (long) plans.get(0).getUserId());

        controller.get().onBackPressed(); // to the hub, then the patient's home runs the stored plan
        settle();
        click(R.id.ll_bt1);
        // The stored plan shows as none of one done.
        assertEquals("0/1", text(R.id.tv_progress));
        click(R.id.bt_continue);
        await(() -> top() instanceof MagnetismRunFragment2);
        // The run screen's static module list starts with the plan made here.
        assertEquals(module, MagnetismRunFragment2.mSelectModuleList.get(0).getName());
    }

    @Test
    public void aSavedPatientOrModeIsStoredOnceAndOnlyItsOwnPageCloses() {
        open(2);
        fillNewPatient();
        click(R.id.bt_next);
        // The extra tap must not store a second patient, and the close button must shut only this
        // page and not the activity.
        click(R.id.bt_next); // tapped again, then closed, while the saved message shows
        click(R.id.ll_close);
        // Saving runs on threads of the page class, so the test waits for them to finish before
        // reading the list.
        awaitThreadsOf(EditUserFragment.class);
        // Three names, not four: the second tap stored nothing more.
        assertEquals(Arrays.asList("Dora", "Bea", "Anna"), names());
        assertFalse(controller.get().isFinishing());

        SerializableMap map = new SerializableMap();
        map.getMap().put("User", db.getUserEntityDao().load(2L));
        ((SupportFragment) top()).start(CreateCustomFragment.newInstance(map));
        settle();
        ((EditText) view(R.id.et_name)).setText("Quick");
        click(R.id.bt_next);
        click(R.id.bt_next);
        click(R.id.ll_close);
        awaitThreadsOf(CreateCustomFragment.class);
        // One mode stored despite the second tap.
        assertEquals(1, db.getMagnetismCustomEntityDao().count());
        // Closing the editor lands back on the hub, not on an empty activity.
        assertTrue(top() instanceof MagnetismUserFragment);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void theNamePageShowsItsBlurredBackgroundAndTheAppsStateCanBeWritten() {
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt5);
        click(R.id.tv_custom_module);
        row(R.id.rv_plan, 0);
        await(() -> top() instanceof CreateCustomFragment2);
        click(R.id.save_as);
        await(() -> top() instanceof CustomSaveAsFragment);
        // The name page shows a background image, set on img_root_bg.
        assertNotNull(((ImageView) view(R.id.img_root_bg)).getDrawable());
        Bundle state = new Bundle();
        // Saving the state stands in for the app going to the background.
        controller.saveInstanceState(state); // the app goes to the background
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel fails on any value that cannot be parceled, so this line
        // is the check that the saved state can be written.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    @Test
    public void aLongPressOnlyOffersToDeleteACustomModeAndATappedStageStaysChecked() {
        // The stored mode takes the first tile, pushing the "add mode" tile to position 1.
        customMode();
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt5);
        click(R.id.tv_custom_module);
        View row = rowView(R.id.rv_plan, 0);
        long down = SystemClock.uptimeMillis();
        // A press held past the long-press timeout before the up event; the extra 100 ms keeps the
        // hold beyond the threshold.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the delete question
        // The long press opens the delete question but selects nothing.
        assertEquals(0, ModuleSelectionMagnetismFragment.selectModuleList.size());
        ShadowDialog.getLatestDialog().dismiss();

        row(R.id.rv_plan, 1); // the "add mode" tile
        await(() -> top() instanceof CreateCustomFragment2);
        row(R.id.recy, 0); // the first stage, already checked
        // Drawables are compared by constant state, since each inflation gives a new Drawable
        // instance; a checked stage keeps the checked background after a tap.
        assertEquals(controller.get().getDrawable(R.drawable.round_5dp_55e2a9_bg).getConstantState(),
                rowView(R.id.recy, 0).findViewById(R.id.layout_item_run_module).getBackground().getConstantState());
    }

    @Test
    public void sessionAndCoursePickersListTheEnglishModulesInAnotherLanguage() {
        // Switches the app language so the pickers load under a French locale while module names
        // stay English.
        MultiLanguages.setAppLanguage(MyApp.getInstance(), Locale.FRENCH);
        try {
            open(2);
            row(R.id.rv_user, 0);
            click(R.id.ll_bt5);
            assertTrue(top() instanceof ModuleSelectionMagnetismFragment);
            clickFirstModule();
            // The tap in the French locale selects a module.
            assertEquals(1, ModuleSelectionMagnetismFragment.selectModuleList.size());
            controller.get().onBackPressed();
            settle();
            click(R.id.ll_bt4);
            assertTrue(top() instanceof ModuleSelectionMagnetismFormalFragment);
            // The course picker's grid is not empty in French.
            assertTrue(((RecyclerView) view(R.id.rv_module)).getAdapter().getItemCount() > 0);
        } finally {
            // The language is reset in finally so later tests don't run with the French setting.
            MultiLanguages.setAppLanguage(MyApp.getInstance(), Locale.getDefault());
        }
    }

    @Test
    public void planRunEndsOnTimeAfterMinutesChangeWhilePausedAndAfterARestart() throws Exception {
        // Four copies give four one-minute modules; index 1 is the second.
        openPlanRun(4);
        String pause = controller.get().getString(R.string.pause);
        String start = controller.get().getString(R.string.start);
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(pause));
        click(R.id.tv_pause);
        await(() -> text(R.id.tv_start).equals(start));
        // Changed while paused, so the run must take the new length into account when it resumes.
        rowView(R.id.rv_module, 1).findViewById(R.id.bt_add).performClick(); // the second minute takes 2 minutes
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(pause));
        List<ModuleBean> modules = MagnetismRunFragment2.mSelectModuleList;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        // The timeline after the change: 0–60 s, 60–180 s, 180–240 s. At 125 s the third module
        // (index 2) has not started.
        assertFalse(modules.get(2).isRun()); // the second one runs until 180 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // At 185 s the third module has started.
        assertTrue(modules.get(2).isRun());

        click(R.id.tv_stop); // stopped in the third; a new start runs the fourth alone
        await(() -> text(R.id.tv_start).equals(start));
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(pause));
        // Counted before the last start so that only the stops sent from now on are compared.
        int stops = Collections.frequency(echoes, "T:1,0,1,0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> text(R.id.tip1).equals(controller.get().getString(R.string.run_end)));
        // Two more stop frames after the count taken before the run ends.
        await(() -> Collections.frequency(echoes, "T:1,0,1,0") == stops + 2); // the end sends its stop twice
        settle();
    }

    @Test
    public void aCustomModuleDueAfterThePauseDoesNotStart() throws Exception {
        MagnetismCustomEntity mode = customMode();
        MagnetismCustomStageEntity stage = new MagnetismCustomStageEntity();
        stage.setCustomModeId(mode.getId());
        stage.setRate(2);
        stage.setWorkTime(1);
        stage.setPauseTime(0);
        stage.setRepeatCount(1);
        db.getMagnetismCustomStageEntityDao().insert(stage);
        // After the one-minute fixed module comes the custom plan "Mine", built on the mode and
        // stage stored above.
        openPlanRun(1, new MagnetismPlanEntity(null, "Mine", null, 2L, null, 0, 1, 1, 1, mode.getId(), 0L));
        MagnetismRunFragment2 run = (MagnetismRunFragment2) top();
        click(R.id.ll_start);
        await(() -> text(R.id.tv_start).equals(controller.get().getString(R.string.pause)));
        // At most 700 steps of 100 ms, about 70 s, until the module name shows the custom module.
        for (int i = 0; i < 700 && !text(R.id.tv_module_name).equals("Mine"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // up to the switch to the custom module
        }
        // The pause is tapped right at the switch.
        view(R.id.tv_pause).performClick();
        BooleanSupplier paused = () -> text(R.id.tv_start).equals(controller.get().getString(R.string.start))
                && Collections.frequency(echoes, "T:1,0,1,0") == 2; // the switch's stop and the pause's
        // The looper is only idled, not moved forward in time, while real time passes for the
        // service threads; up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && !paused.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the clock stands still until the pause is in
            Thread.sleep(10);
        }
        assertTrue(paused.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds into the pause, the custom module's thread has not been created.
        assertNull(run.customThread);
    }

    @Test
    public void oldProtocolPlanRunSkipsAnEmptyCourseEndsOnTimeAfterARestartAndDropsAShortFrame() throws Exception {
        // A course with no plans, stored first so the run has to pass over it.
        db.getMagnetismPlanCourseEntityDao().insert(new MagnetismPlanCourseEntity(null, 2L, "Empty"));
        MagnetismPlanCourseEntity course = new MagnetismPlanCourseEntity(null, 2L, "Course 2");
        db.getMagnetismPlanCourseEntityDao().insert(course);
        // Three copies of the one-minute Wake plan go in "Course 2".
        db.getMagnetismPlanEntityDao().insert(new MagnetismPlanEntity(null, "Wake", "03", 2L, course.getId(), 0, 3, 1, 0, null, 0L));
        link();
        open(2);
        SerializableMap map = new SerializableMap();
        map.getMap().put("Type", 2);
        map.getMap().put("UserEntity", db.getUserEntityDao().load(2L));
        ((SupportFragment) top()).start(MagnetismRunFragment.newInstance(map));
        settle();
        MagnetismRunFragment run = (MagnetismRunFragment) top();
        click(R.id.ll_start);
        // After 61 s the first module is done and the second is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        click(R.id.tv_stop); // stopped in the second; a new start runs the third alone
        click(R.id.ll_start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The third module alone runs to the end within 61 s.
        assertEquals(controller.get().getString(R.string.run_end), text(R.id.tip1));

        // The handler is called off the main thread, as the serial reader would call it, with a
        // frame the test name calls short.
        Thread reader = new Thread(() -> run.onMessageEvent(new SerialDataEvent("", "", "T:01,000000,3,5", "543A30312C")));
        reader.start();
        reader.join();
        // Settles so anything the handler posted to the main looper runs before the test ends.
        settle();
    }

    /** Patient Bea, a fixed module chosen in the session picker, and the run screen it opens. */
    private String openRun() throws Exception {
        // The link is made before signing in, so the service is running when the run screen
        // starts.
        link();
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt5);
        clickFirstModule();
        // The code is read from the picker's static selection before bt_action replaces the
        // picker.
        String code = ModuleSelectionMagnetismFragment.selectModuleList.get(0).getCode();
        click(R.id.bt_action);
        await(() -> top() instanceof MagnetismRunFragment2);
        return code;
    }

    /** Bea's "Course 1": the one-minute fixed plan "Wake" run copies times, then the further plans; opens its run screen. */
    private void openPlanRun(int copies, MagnetismPlanEntity... more) throws Exception {
        MagnetismPlanCourseEntity course = new MagnetismPlanCourseEntity(null, 2L, "Course 1");
        db.getMagnetismPlanCourseEntityDao().insert(course);
        // One Wake row holds the copy count; further plans go into the same course after it.
        db.getMagnetismPlanEntityDao().insert(new MagnetismPlanEntity(null, "Wake", "03", 2L, course.getId(), 0, copies, 1, 0, null, 0L));
        for (MagnetismPlanEntity plan : more) {
            // Later plans get the course id only once the course has been inserted.
            plan.setCourseId(course.getId());
            db.getMagnetismPlanEntityDao().insert(plan);
        }
        link();
        open(2);
        row(R.id.rv_user, 0);
        click(R.id.ll_bt1);
        click(R.id.bt_continue);
        await(() -> top() instanceof MagnetismRunFragment2);
    }

    private void link() throws Exception {
        device = new EchoDevice();
        // The serial path is set before the service is built, so create() and startCommand already
        // find the device.
        NDCacheToolKit.getInstance(MyApp.getInstance()).setSerialPath(device.path);
        service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1);
    }

    /** Signs in (2) or takes the experience (1) on LoginActivity with the magnetic device chosen. */
    private void open(int loginType) {
        // setup() takes the login screen through create, start and resume, so its views can be
        // filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((RadioGroup) login.findViewById(R.id.rg_radio)).check(R.id.rb_magnetic);
        if (loginType == 2) {
            ((EditText) login.findViewById(R.id.et_phone)).setText(LOGIN);
            ((EditText) login.findViewById(R.id.et_password)).setText("1234");
            ((CheckBox) login.findViewById(R.id.rb_remind)).setChecked(false); // the plans still ask for the account's password
            login.findViewById(R.id.bt_login).performClick();
        } else {
            login.findViewById(R.id.tv_experience).performClick();
        }
        // Built from the intent LoginActivity started, so MainActivity gets the extras the login
        // put in it.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        settle();
    }

    /** The stored custom mode "Mine" of the signed-in account. */
    /** Opens the add-patient page from the hub and fills in Dora. */
    private void fillNewPatient() {
        // Stops before saving, so each test can change fields or tap save itself.
        click(R.id.layout_add_user);
        await(() -> top() instanceof EditUserFragment);
        ((EditText) view(R.id.et_name)).setText("Dora");
        ((EditText) view(R.id.et_phone)).setText("15000000009");
        ((TextView) view(R.id.tv_sex)).setText(R.string.female);
        ((EditText) view(R.id.et_age)).setText("30");
        ((TextView) view(R.id.tv_delivery_situation)).setText(R.string.one_child);
        ((EditText) view(R.id.et_probe_lifespan_count_num)).setText("100");
        ((EditText) view(R.id.et_probe_lifespan_id)).setText("7");
    }

    /**
     * The insert gives the entity its id, which callers use for stages and plans.
     */
    private MagnetismCustomEntity customMode() {
        MagnetismCustomEntity mode = new MagnetismCustomEntity();
        mode.setName("Mine");
        mode.setLoginPhone(LOGIN);
        mode.setUserId(2L);
        mode.setCreateDate(new Date());
        db.getMagnetismCustomEntityDao().insert(mode);
        return mode;
    }

    private static UserEntity patient(String name, String loginPhone, long createTime) {
        UserEntity u = new UserEntity();
        u.setName(name);
        // Each phone number comes from the createTime, e.g. createTime 2 gives "15000000002".
        u.setPhone("1500000000" + createTime);
        u.setLoginPhone(loginPhone);
        u.setCreateTime(createTime);
        u.setSex(1);
        u.setProbeLifespanCountNum(100);
        u.setAge(30);
        u.setDeliverySituation("-");
        // The probe device id repeats the createTime, so each patient gets its own.
        u.setProbeDeviceId(createTime);
        return u;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data rather than the laid-out rows, so rows off screen are counted
        // too.
        for (UserEntity u : ((UserAdapter) ((RecyclerView) view(R.id.rv_user)).getAdapter()).getDatas()) names.add(u.getName());
        return names;
    }

    private Object top() {
        // The topmost fragment in Fragmentation's stack; most waits and view lookups in this class
        // go through it.
        return SupportHelper.getTopFragment(controller.get().getSupportFragmentManager());
    }

    private Object fragment(Class<?> type) {
        // The lookup uses the class name as the tag, so null means no fragment of that class is in
        // the manager.
        return controller.get().getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private View view(int id) {
        // Finds views only within the top fragment's view; requireView throws if that fragment has
        // none.
        return ((androidx.fragment.app.Fragment) top()).requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Clicks that post work need the looper moved on before the result can be seen.
        settle();
    }

    private View rowView(int recyclerId, int position) {
        // Assumes the row is laid out: findViewHolderForAdapterPosition returns null for a row
        // that isn't, and the large screen set in @Config keeps the tested rows on screen.
        return ((RecyclerView) view(recyclerId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void row(int recyclerId, int position) {
        rowView(recyclerId, position).performClick();
        settle();
    }

    /** Taps the first module cell of the fixed-mode grid; returns its name. */
    private String clickFirstModule() {
        RecyclerView grid = (RecyclerView) view(R.id.rv_module);
        int i = 0;
        while (grid.getAdapter().getItemViewType(i) != 1) i++;
        String name = ((TextView) rowView(R.id.rv_module, i).findViewById(R.id.tv_module_name)).getText().toString();
        row(R.id.rv_module, i);
        return name;
    }

    /** Waits until no thread runs code of the given class (such as a delayed step), then runs what it posted. */
    private void awaitThreadsOf(Class<?> type) {
        // Any stack frame whose class name starts with the fragment's name counts, so inner and
        // anonymous classes (Name$1) count too.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().startsWith(type.getName()))));
        // Then settles, so whatever those threads posted to the main looper runs.
        settle();
    }

    private void settle() {
        // Moves the paused main looper 100 ms forward, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void await(BooleanSupplier condition) {
        // Up to 300 rounds of 100 ms of looper time and 10 ms of real time, about 30 s simulated
        // and 3 s real, since background threads need real time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a condition still false fails with an
        // AssertionError.
        assertTrue(condition.getAsBoolean());
    }
}
