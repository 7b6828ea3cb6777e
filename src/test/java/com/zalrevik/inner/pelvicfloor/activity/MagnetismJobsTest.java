/*
 * Walks the magnetic-stimulation screens under Robolectric, chaining them by opening the intent
 * each screen started last. open builds an activity, makes it visible and lays it out, and records
 * its controller so tearDown can close every screen. signedIn resets shared state through
 * TestSupport, stores a signed-in mobile and password in NDCacheToolKit, and takes a writable
 * DaoSession, so tests can seed rows and count what the screens saved. Tests that need the device
 * call startLink, which points the serial path at an EchoDevice, starts SerialService and
 * subscribes this object, so echoed lines fill a queue that nextEcho reads. Timed runs are driven
 * by moving the main looper clock by set amounts.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrevik.inner.pelvicfloor.TestSupport.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.EchoDevice;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.event.UpdateCurrentUserEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The magnetic-stimulation activity jobs, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MagnetismJobsTest {
    /**
     * insertAnna stamps seeded patients with the same value that signedIn stores as the session's
     * mobile.
     */
    private static final String LOGIN = "13800000002";
    /**
     * Every screen opened, in order; tearDown closes each of them, and a test may remove the last
     * one to close it early.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * onSerialData uses EventBus's default posting mode, so lines arrive on whichever thread posts
     * them; the blocking queue lets nextEcho wait for them.
     */
    private final BlockingQueue<String> echoes = new LinkedBlockingQueue<>();
    private EchoDevice device;
    /**
     * Both service and device stay null unless startLink ran, which is why tearDown checks them.
     */
    private ServiceController<SerialService> service;
    private DaoSession db;

    @Before
    public void signedIn() {
        // Reset runs before anything writes to the cache or opens the database, so tests do not
        // see each other's rows.
        TestSupport.reset();
        // what LoginActivity stores on sign-in
        NDCacheToolKit.getInstance(MyApp.getInstance()).setNowLoginUserData("{\"mobile\":\"" + LOGIN + "\"}");
        NDCacheToolKit.getInstance(MyApp.getInstance()).setPassWord("1234");
        // Tests write and count through this session directly, side by side with the screens.
        db = DBManager.getInstance(MyApp.getInstance()).getWriteDaoSession();
    }

    @After
    public void tearDown() throws Exception {
        // Screens are paused, stopped and destroyed in the order they were opened, before the
        // jobs, bus subscription, service and device are released.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        TestSupport.stopJobs();
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy();
        if (device != null) device.close();
    }

    @Subscribe
    public void onSerialData(SerialDataEvent event) {
        // Queued rather than overwritten, because several lines can arrive in a row and each is
        // checked in turn.
        echoes.add(event.getData());
    }

    @Test
    public void patientAddedAndEditedInEditUserActivityShowsInUserActivityTemp() {
        UserActivityTemp users = open(UserActivityTemp.class, new Intent().putExtra("loginType", 2));
        users.findViewById(R.id.layout_add_user).performClick();
        EditUserActivity add = open(EditUserActivity.class, shadowOf(users).getNextStartedActivity());
        // Each pair maps a field id to an index into the value array; the age value is beyond the
        // int range, so the first bt_next is turned away.
        for (int[] f : new int[][]{{R.id.et_name, 0}, {R.id.et_phone, 1}, {R.id.tv_sex, 2}, {R.id.et_age, 3}, {R.id.tv_delivery_situation, 4}}) {
            ((TextView) add.findViewById(f[0])).setText(new String[]{"Anna", "13900000000", "女", "30000000000", "一胎"}[f[1]]);
        }
        add.findViewById(R.id.bt_next).performClick(); // an age beyond an int is asked for again
        // No patient row shows that nothing was saved for the rejected age.
        assertEquals(0, db.getUserEntityDao().count());
        ((TextView) add.findViewById(R.id.et_age)).setText("30");
        add.findViewById(R.id.bt_next).performClick();
        // Relaid out so the new patient's row exists in the grid before row() searches it.
        layout(users);
        RecyclerView grid = users.findViewById(R.id.rv_user);
        row(grid, "Anna").performClick();

        // The edit screen opens on the patient selected by the tap above.
        users.findViewById(R.id.layout_edit).performClick();
        EditUserActivity edit = open(EditUserActivity.class, shadowOf(users).getNextStartedActivity());
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("Anna", name.getText().toString());
        name.setText("Bea");
        edit.findViewById(R.id.bt_next).performClick();
        layout(users);
        assertNull(row(grid, "Anna"));
        assertNotNull(row(grid, "Bea"));
        // Editing renamed the same row rather than adding one, so the count is still 1.
        assertEquals(1, db.getUserEntityDao().count());
    }

    @Test
    public void fixedModesRunOverTheSerialLinkWithEchoedIntensityAndStatusPrompt() throws Exception {
        // The link is started first, so SerialService is running before the run screen sends
        // anything.
        startLink();
        UserActivityTemp users = open(UserActivityTemp.class, new Intent());
        row(users.findViewById(R.id.rv_user), "体验和评估").performClick();
        users.findViewById(R.id.bt_next).performClick();
        ElectromagnetismActivity profile = open(ElectromagnetismActivity.class, shadowOf(users).getNextStartedActivity());
        assertEquals("体验和评估", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
        // Called directly with a null view instead of a tap.
        profile.OnNext(null);
        SelectionDeviceMagnetismActivity devices = open(SelectionDeviceMagnetismActivity.class, shadowOf(profile).getNextStartedActivity());
        assertNotNull(((ImageView) devices.findViewById(R.id.img_root_bg)).getDrawable());
        devices.findViewById(R.id.ll_pd1).performClick();
        devices.findViewById(R.id.bt_next).performClick();
        ModuleSelectionMagnetismActivity modes = open(ModuleSelectionMagnetismActivity.class, shadowOf(devices).getNextStartedActivity());
        row(modes.findViewById(R.id.rv_module), "盆底唤醒").performClick();
        modes.findViewById(R.id.bt_action).performClick();

        MagnetismRunActivity run = open(MagnetismRunActivity.class, shadowOf(modes).getNextStartedActivity());
        run.findViewById(R.id.ll_start).performClick();
        // Compared as sets because pressing start sends three frames whose echoes may come back in
        // any order.
        assertEquals(Set.of("T:01,000000,2,01 0D", "T:01,000000,3,005005005 0D", "T:01,000000,1,1 0D"),
                Set.of(nextEcho(), nextEcho(), nextEcho()));
        TextView intensity = run.findViewById(R.id.tv_intensity_value);
        run.findViewById(R.id.bt_add_5).performClick();
        assertEquals("5", intensity.getText().toString());
        // The display shows 5 at once while the frame sent carries 010 in each field; once its
        // echo is handled on the main thread, the display settles at 10.
        assertEquals("T:01,000000,3,010010010 0D", nextEcho());
        // idleUntil tries up to 500 times with 10 ms sleeps, so it gives up after about 5 s of
        // real time.
        idleUntil(() -> "10".equals(intensity.getText().toString()));
        assertEquals("10", intensity.getText().toString());

        // the device reports over-temperature (status 3)
        EventBus.getDefault().post(new SendDataEvent("T:01,000000,5,3 0D"));
        // The status line's own echo is taken off the queue; its text is not checked.
        nextEcho();
        // The prompt screen starts only after the main thread has handled the status line.
        idleUntil(() -> shadowOf(run).peekNextStartedActivity() != null);
        PromptActivity prompt = open(PromptActivity.class, shadowOf(run).getNextStartedActivity());
        assertTrue(((TextView) prompt.findViewById(R.id.tv_msg)).getText().toString().startsWith("过温提示"));
    }

    @Test
    public void coursePlanIsSavedOnlyAfterTheRightPasswordThenRunsAndShowsItsProgress() {
        UserEntity anna = insertAnna();
        UserActivityTemp users = open(UserActivityTemp.class, new Intent().putExtra("loginType", 2));
        row(users.findViewById(R.id.rv_user), "Anna").performClick();
        users.findViewById(R.id.bt_next).performClick();

        // Opened directly with an empty intent rather than from a started intent.
        ModuleSelectionMagnetismFormalActivity plans = open(ModuleSelectionMagnetismFormalActivity.class, new Intent());
        plans.findViewById(R.id.tv_add_course).performClick();
        row(plans.findViewById(R.id.rv_module), "盆底唤醒").performClick();
        plans.findViewById(R.id.bt_action).performClick();
        InMagnetismSetPWActivity password = open(InMagnetismSetPWActivity.class, shadowOf(plans).getNextStartedActivity());
        EditText pw = password.findViewById(R.id.et_pw);
        pw.setText("0000");
        // A password that differs from the one stored in signedIn saves no plan.
        password.findViewById(R.id.bt_next).performClick();
        assertEquals(0, db.getMagnetismPlanEntityDao().count());
        pw.setText("1234");
        // The password stored in signedIn saves exactly one plan.
        password.findViewById(R.id.bt_next).performClick();
        assertEquals(1, db.getMagnetismPlanEntityDao().count());

        // The profile comes from the intent that the users screen started on the earlier bt_next
        // tap.
        ElectromagnetismActivity profile = open(ElectromagnetismActivity.class, shadowOf(users).getNextStartedActivity());
        assertEquals("0/1", ((TextView) profile.findViewById(R.id.tv_progress)).getText().toString());
        profile.findViewById(R.id.bt_continue).performClick();
        MagnetismRunActivity run = open(MagnetismRunActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals("第1节课程", ((TextView) run.findViewById(R.id.tv_plan_title)).getText().toString());
        assertNotNull(row(run.findViewById(R.id.rv_module), "盆底唤醒"));
        run.findViewById(R.id.ll_start).performClick();
        // 598 s plus the 3 s below makes 601 s, just past the 10-minute module's 600 s, so the
        // event is posted while the module is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(598));
        EventBus.getDefault().post(new UpdateCurrentUserEvent()); // as a screen closing: the screens read the plans now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the plan's 10-minute module ends
        // Taking the run's controller out of screens also keeps tearDown from closing it a second
        // time.
        screens.remove(screens.size() - 1).pause().stop().destroy(); // leaving the run refreshes the progress
        assertEquals("1/1", ((TextView) profile.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals("1/1", ((TextView) users.findViewById(R.id.tv_progress)).getText().toString());

        users.findViewById(R.id.tv_sleep).performClick();
        // Opened from the intent started by the tv_sleep tap.
        TreatmentProgressActivity progress = open(TreatmentProgressActivity.class, shadowOf(users).getNextStartedActivity());
        assertNotNull(row(progress.findViewById(R.id.rv_data), "第1节课程"));
        assertNotNull(row(progress.findViewById(R.id.rv_data), "盆底唤醒"));
    }

    @Test
    public void courseTreeRowsFollowClosingAndAHeaderTapActsOnItsCurrentRow() {
        ModuleSelectionMagnetismFormalActivity plans = open(ModuleSelectionMagnetismFormalActivity.class, new Intent());
        RecyclerView tree = plans.findViewById(R.id.rv_select_module);
        plans.findViewById(R.id.tv_add_course).performClick();
        row(plans.findViewById(R.id.rv_module), "盆底唤醒").performClick();
        layout(plans);
        RecyclerView.Adapter<?> adapter = tree.getAdapter();
        // told starts at the item count and follows each insert and remove notice; a change
        // reported without range notices would leave it out of step with getItemCount.
        int[] told = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });
        row(tree, "第1节课程").performClick(); // the last course closes: its mode row goes, the add row stays
        assertEquals(adapter.getItemCount(), told[0]); // the list is told of each row that went or came
        layout(plans);
        assertNull(row(tree, "盆底唤醒"));
        assertNotNull(row(tree, "Add course"));

        row(tree, "第1节课程").performClick(); // open again, then add two courses below
        // With the first course open again, two taps add the second and third courses.
        plans.findViewById(R.id.tv_add_course).performClick();
        plans.findViewById(R.id.tv_add_course).performClick();
        layout(plans);
        row(tree, "第1节课程").performClick(); // closing moves the second course up two rows
        layout(plans);
        // Deletes the second course; the third course then takes the second course's label.
        row(tree, "第2节课程").findViewById(R.id.ll_delect_layout).performClick();
        layout(plans);
        assertNull(row(tree, "第3节课程")); // the third is renumbered second
        assertNotNull(row(tree, "第2节课程"));
        assertNotNull(row(tree, "Add course"));
    }

    @Test
    public void deletingAPatientAlsoErasesItsCoursesAndPlans() {
        UserEntity anna = insertAnna();
        MagnetismPlanCourseEntity course = new MagnetismPlanCourseEntity();
        course.setName("第1节课程");
        course.setUserId(anna.getId());
        MagnetismPlanEntity plan = new MagnetismPlanEntity();
        plan.setName("盆底唤醒");
        plan.setCureCount(0);
        plan.setTreatCount(1);
        plan.setUserId(anna.getId());
        // insert returns the new course's row id, which links the plan to the course; anna.getId()
        // is read after insertAnna's own insert.
        plan.setCourseId(db.getMagnetismPlanCourseEntityDao().insert(course));
        db.getMagnetismPlanEntityDao().insert(plan);
        UserActivityTemp users = open(UserActivityTemp.class, new Intent().putExtra("loginType", 2));
        row(users.findViewById(R.id.rv_user), "Anna").performClick();
        users.findViewById(R.id.layout_delete).performClick();
        // The delete tap opens a confirmation dialog, and the patient is removed only once it is
        // confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        assertEquals(0, db.getUserEntityDao().count());
        // Plans and courses tied to the patient's id are gone along with the patient.
        assertEquals(0, db.getMagnetismPlanEntityDao().count());
        assertEquals(0, db.getMagnetismPlanCourseEntityDao().count());
    }

    @Test
    public void aRunStoppedAndStartedAgainEndsWhenItsRemainingModulesEnd() {
        MagnetismRunActivity run = runOf("盆底唤醒", "肌力增强");
        TextView state = run.findViewById(R.id.tip1);
        run.findViewById(R.id.ll_start).performClick();
        // 300 s into the first module, the run is stopped and then started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        run.findViewById(R.id.tv_stop).performClick(); // the first module is taken as run
        run.findViewById(R.id.ll_start).performClick(); // only the second, 10 minutes, is queued
        assertEquals("磁刺激运行中", state.getText().toString());
        // 601 s covers the second module's 600 s with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        assertEquals("磁刺激已结束", state.getText().toString());
    }

    @Test
    public void aMinuteTakenOffAQueuedModuleWhilePausedBringsTheNextOneForward() {
        MagnetismRunActivity run = runOf("盆底唤醒", "肌力增强", "放松舒缓");
        run.findViewById(R.id.ll_start).performClick();
        // 120 s into the first module, the run is paused before the queued second module is
        // shortened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        run.findViewById(R.id.tv_pause).performClick();
        ((RecyclerView) run.findViewById(R.id.rv_module)).getChildAt(1).findViewById(R.id.bt_sub).performClick(); // 10 -> 9 minutes
        run.findViewById(R.id.ll_start).performClick();
        // 120 + 1021 = 1141 s of running in total; the first module's 600 s plus the second's 540
        // s ends at 1140, so the third module is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1021)); // 1141 s run: the second ended at 1140
        assertEquals("放松舒缓", ((TextView) run.findViewById(R.id.tv_module_name)).getText().toString());
    }

    @Test
    public void customTabOpensItsScreenAndFormalBarsLabelTheirUnits() {
        ModuleSelectionMagnetismFormalActivity plans = open(ModuleSelectionMagnetismFormalActivity.class, new Intent());
        plans.findViewById(R.id.tv_custom_module).performClick();
        Intent custom = shadowOf(plans).getNextStartedActivity();
        assertEquals(CreateCustomModuleMagnetismActivity.class.getName(), custom.getComponent().getClassName());
        open(CreateCustomModuleMagnetismActivity.class, custom);

        CreateModuleMagnetismFormalActivity form = open(CreateModuleMagnetismFormalActivity.class, new Intent());
        // Expected label of each of the nine bars when pressed half-way up.
        String[] labels = {"0.5Hz", "50Hz", "1000μS", "5000mS", "5000mS", "5000mS", "5000mS", "50S", "50S"};
        for (int i = 1; i <= 9; i++) {
            // Bar and label ids are looked up by name, as my_seekbar1 to my_seekbar9 and tv_value1
            // to tv_value9.
            touch(form.findViewById(form.getResources().getIdentifier("my_seekbar" + i, "id", form.getPackageName())), 0.5f);
            TextView value = form.findViewById(form.getResources().getIdentifier("tv_value" + i, "id", form.getPackageName()));
            assertEquals(labels[i - 1], value.getText().toString());
        }
        touch(form.findViewById(R.id.my_seekbar1), 0f); // a bar at zero keeps its last label
        assertEquals("0.5Hz", ((TextView) form.findViewById(R.id.tv_value1)).getText().toString());
    }

    /** Presses a bar at this fraction of its height from the bottom, then lifts. */
    private static void touch(View bar, float level) {
        // y is measured from the top: level 0.5 gives half the height, and level 0 gives the full
        // height, the bottom edge.
        float y = bar.getHeight() * (1 - level);
        // obtain takes down time, event time, action, x, y and meta state; x is fixed at 1 px.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
    }

    private UserEntity insertAnna() {
        UserEntity anna = new UserEntity();
        anna.setName("Anna");
        anna.setSex(1);
        anna.setAge(30);
        // A nonzero probe count is set on each seeded patient.
        anna.setProbeLifespanCountNum(10);
        anna.setLoginPhone(LOGIN);
        anna.setCreateTime(System.currentTimeMillis());
        db.getUserEntityDao().insert(anna);
        return anna;
    }

    /** The run screen of these fixed modes, picked in their selection screen. */
    private MagnetismRunActivity runOf(String... modules) {
        ModuleSelectionMagnetismActivity modes = open(ModuleSelectionMagnetismActivity.class, new Intent());
        // Each mode is tapped in the order given.
        for (String name : modules) row(modes.findViewById(R.id.rv_module), name).performClick();
        modes.findViewById(R.id.bt_action).performClick();
        return open(MagnetismRunActivity.class, shadowOf(modes).getNextStartedActivity());
    }

    private void startLink() throws Exception {
        device = new EchoDevice();
        NDCacheToolKit.getInstance(MyApp.getInstance()).setSerialPath(device.path);
        // Starts the command with flags 0 and start id 1.
        service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1);
        // Registered last, so only lines echoed after the service is up reach the queue.
        EventBus.getDefault().register(this);
    }

    private String nextEcho() throws InterruptedException {
        // TestSupport.next takes the next line from the queue, waiting for one to arrive.
        return TestSupport.next(echoes);
    }

    /** The screens hear the device on the main thread, after this test's own subscriber. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Stops as soon as done holds; each pass sleeps 10 ms, then runs what is due on the main
        // looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // visible() attaches the window, so layout gives views real sizes.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().visible();
        screens.add(c);
        layout(c.get());
        return c.get();
    }

    private static void layout(Activity a) {
        // Lays out the whole decor view, so RecyclerView rows exist before row() searches them.
        TestSupport.layout(a.getWindow().getDecorView());
    }

}
