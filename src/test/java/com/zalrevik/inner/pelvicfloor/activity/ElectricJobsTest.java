/*
 * Walks the electric-stimulation screens under Robolectric the way a user would: choosing
 * patients, picking devices, building modes and plans, then running and assessing them. Each test
 * clears the DBManager and NDCacheToolKit singletons, stores a signed-in mobile and writes its
 * data straight to the database through db. open() builds each screen, lays it out and keeps its
 * controller, so tearDown can destroy it. Tests that need hardware call startLink, which points
 * SerialService at an EchoDevice and registers onSerialData. Every frame a screen sends then comes
 * back into echoes, where nextEcho reads the frames in order.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrevik.inner.pelvicfloor.TestSupport.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.android.xhapimanager.XHApiManager;
import com.zalrevik.inner.pelvicfloor.EchoDevice;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.bean.DeviceBean;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanCourseEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.ProjectEntity;
import com.zalrevik.inner.pelvicfloor.entity.ProjectPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockCureEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockModuleEntity;
import com.zalrevik.inner.pelvicfloor.entity.ShockPlanEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SendDataEvent;
import com.zalrevik.inner.pelvicfloor.event.SerialDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The electric-stimulation jobs, through the screens as the app joins them, against the stand-in serial device. */
@RunWith(RobolectricTestRunner.class)
public class ElectricJobsTest {
    /**
     * Stored as the signed-in mobile in signedIn and given to every patient() as its login phone.
     */
    private static final String LOGIN = "13800000001";
    /**
     * Every controller from open(), paused, stopped and destroyed in tearDown in the order the
     * screens were opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Frame strings from onSerialData. The queue has no bound, so echoes that no test reads simply
     * pile up.
     */
    private final BlockingQueue<String> echoes = new LinkedBlockingQueue<>();
    /**
     * Set only by startLink; tearDown closes it only when it was set.
     */
    private EchoDevice device;
    /**
     * Set only by startLink; tearDown destroys it only when it was set.
     */
    private ServiceController<SerialService> service;
    /**
     * The write session of the DBManager built after the reset in signedIn; tearDown closes its
     * database.
     */
    private DaoSession db;

    @Before
    public void signedIn() throws Exception {
        // DBManager and NDCacheToolKit keep the first app's context: each test starts on its own app
        for (String[] s : new String[][]{{"manage.DBManager", "mInstance"}, {"utils.NDCacheToolKit", "toolkit"}}) {
            // Each pair names a class under the app package and the static field that holds its
            // instance. Setting the field to null makes the next getInstance build a new one on
            // this test's app.
            Field f = Class.forName("com.zalrevik.inner.pelvicfloor." + s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // what LoginActivity stores on sign-in
        NDCacheToolKit.getInstance(MyApp.getInstance()).setNowLoginUserData("{\"mobile\":\"" + LOGIN + "\"}");
        // Device id 000001 is the one the pelvic-floor frames in these tests carry, as in
        // C:02,000001,....
        NDCacheToolKit.getInstance(MyApp.getInstance()).setPd1DeviceId("000001");
        // Obtained after the reset, so it belongs to this test's app.
        db = DBManager.getInstance(MyApp.getInstance()).getWriteDaoSession();
    }

    @After
    public void tearDown() throws Exception {
        // Screens go first, then the EventBus registration, the service and the device. The
        // database closes last, after everything that might still use it.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        // Also runs for tests that never called startLink.
        EventBus.getDefault().unregister(this);
        if (service != null) service.destroy();
        if (device != null) device.close();
        db.getDatabase().close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // after the screens' own MAIN subscribers have had the frame
    public void onSerialData(SerialDataEvent event) {
        // Keeps only the frame text; the assertions compare strings such as C:02,000001,12,Anna
        // 0D.
        echoes.add(event.getData());
    }

    @Test
    public void patientChosenInUserActivity2ReachesTheFunctionMenu() {
        db.getUserEntityDao().insert(patient("Anna"));
        UserActivity2 users = open(UserActivity2.class, new Intent());
        RecyclerView grid = users.findViewById(R.id.rv_user);
        // row() finds the patient by name; selecting it and pressing bt_next hands the patient to
        // ElectricShockActivity, whose header then shows the name.
        row(grid, "Anna").performClick();
        users.findViewById(R.id.bt_next).performClick();

        ElectricShockActivity menu = open(ElectricShockActivity.class, shadowOf(users).getNextStartedActivity());
        assertEquals("Anna", ((TextView) menu.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void patientAddedInEditUserActivity2IsListedOnceItsAgeIsAnInt() {
        UserActivity2 users = open(UserActivity2.class, new Intent());
        users.findViewById(R.id.layout_add_user).performClick();
        EditUserActivity2 add = open(EditUserActivity2.class, shadowOf(users).getNextStartedActivity());
        // Parallel arrays: fields[i] gets values[i], set as text whether the view is an EditText
        // or a plain TextView.
        int[] fields = {R.id.et_name, R.id.et_phone, R.id.tv_sex, R.id.et_age, R.id.tv_delivery_situation};
        // The age 30000000000 is larger than Integer.MAX_VALUE, which is 2147483647, so the first
        // submit must be refused.
        String[] values = {"Anna", "13900000000", "女", "30000000000", "一胎"};
        for (int i = 0; i < fields.length; i++) ((TextView) add.findViewById(fields[i])).setText(values[i]);
        add.findViewById(R.id.bt_next).performClick(); // an age beyond an int is asked for again
        assertEquals(0, db.getUserEntityDao().count());
        ((TextView) add.findViewById(R.id.et_age)).setText("30");
        add.findViewById(R.id.bt_next).performClick();
        // Lays the list screen out again so its RecyclerView binds the new row before row()
        // searches it.
        layout(users);
        assertNotNull(row(users.findViewById(R.id.rv_user), "Anna"));
    }

    @Test
    public void aThirdPatientIsRefusedUntilALongPressRemovesOne() {
        for (String name : new String[]{"Anna", "Bea", "Cleo"}) db.getUserEntityDao().insert(patient(name));
        UserActivity2 users = open(UserActivity2.class, new Intent());
        RecyclerView grid = users.findViewById(R.id.rv_user);
        // Each name is selected and bt_next is pressed. The three reads below show that only the
        // first two presses started a screen: two intents, then null.
        for (String name : new String[]{"Anna", "Bea", "Cleo"}) {
            row(grid, name).performClick();
            users.findViewById(R.id.bt_next).performClick();
        }
        assertNotNull(shadowOf(users).getNextStartedActivity());
        assertNotNull(shadowOf(users).getNextStartedActivity());
        assertNull(shadowOf(users).getNextStartedActivity());
        layout(users);
        RecyclerView chosen = users.findViewById(R.id.rv_use_user);
        assertEquals(2, chosen.getAdapter().getItemCount());
        // The long press removes Anna from the chosen list. The next bt_next, with Cleo still
        // selected, then starts a screen and lists Cleo.
        row(chosen, "Anna").performLongClick();
        users.findViewById(R.id.bt_next).performClick();
        assertNotNull(shadowOf(users).getNextStartedActivity());
        layout(users);
        assertNotNull(row(chosen, "Cleo"));
        assertNull(row(chosen, "Anna"));
    }

    @Test
    public void devicePickSendsItsFrameAndMovesOnAndRefusesASecondPelvicFloorDevice() throws Exception {
        startLink();
        // Sets the patient straight on the static field instead of choosing one in UserActivity2.
        UserActivity2.editTempUser = patient("Anna");
        ElectricShockActivity menu = open(ElectricShockActivity.class, new Intent());
        // Calls the menu's click handler directly with a null view.
        menu.OnAssessment(null);
        SelectionDeviceElectric0Activity pick = open(SelectionDeviceElectric0Activity.class, shadowOf(menu).getNextStartedActivity());
        pick.findViewById(R.id.ll_pd1).performClick();
        // Clicked after ll_pd1; rb_pd2 stays unchecked because a second pelvic-floor device is
        // refused.
        pick.findViewById(R.id.ll_pd2).performClick();
        assertFalse(((RadioButton) pick.findViewById(R.id.rb_pd2)).isChecked());
        pick.findViewById(R.id.bt_next).performClick();

        // The frame for the picked device: type 02, id 000001 from signedIn, command 12 and the
        // patient's name.
        assertEquals("C:02,000001,12,Anna 0D", nextEcho());
        assertEquals(PelvicFloorAssessmentActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void devicePickScreenRecreatedBlursTheMenusScreenshotAgain() {
        UserActivity2.editTempUser = patient("Anna");
        ElectricShockActivity menu = open(ElectricShockActivity.class, new Intent());
        menu.OnNext1(null);
        open(SelectionDeviceElectric1Activity.class, shadowOf(menu).getNextStartedActivity());
        // open() appends its controller, so the last entry is the pick screen.
        ActivityController<?> pick = screens.get(screens.size() - 1);
        // Rebuilds the pick screen; its background must be set again from the menu's screenshot.
        pick.recreate();
        assertNotNull(((ImageView) ((Activity) pick.get()).findViewById(R.id.img_root_bg)).getDrawable());
    }

    @Test
    public void devicePickScreensOutliveTheirPrunedSendRecords() throws Exception {
        startLink();
        UserActivity2.editTempUser = patient("Anna");
        ElectricShockActivity menu = open(ElectricShockActivity.class, new Intent());
        menu.OnNext1(null);
        Activity one = open(SelectionDeviceElectric1Activity.class, shadowOf(menu).getNextStartedActivity());
        menu.OnNext2(null);
        Activity two = open(SelectionDeviceElectric2Activity.class, shadowOf(menu).getNextStartedActivity());
        for (Activity pick : new Activity[]{one, two}) {
            pick.findViewById(R.id.ll_pd1).performClick();
            pick.findViewById(R.id.bt_next).performClick();
            assertEquals("C:02,000001,12,Anna 0D", nextEcho());
        }
        // Waits until the same success message has been logged under MsgWork twice, once for each
        // pick screen.
        awaitLog("执行成功", 2);
        // WorkManager prunes finished records; the screens' observers are then handed null
        WorkManager.getInstance(MyApp.getInstance()).pruneWork().getResult().get();
        // Each of the two screens logs null, which shows both are still observing after their
        // records are gone.
        awaitLog("null", 2);
    }

    @Test
    public void modeSavedInAddModuleAppearsInTheSelectionGrid() {
        // showType 2 opens the grid this test adds a mode to.
        ModuleSelectionElectricActivity selection = open(ModuleSelectionElectricActivity.class, new Intent().putExtra("showType", 2));
        RecyclerView grid = selection.findViewById(R.id.rv_module);
        row(grid, "＋添加模式").performClick();
        AddModuleElectricActivity editor = open(AddModuleElectricActivity.class, shadowOf(selection).getNextStartedActivity());
        editor.OnAddProject(null);
        // getLatestDialog returns the project-name dialog that OnAddProject has just shown.
        Dialog newProject = ShadowDialog.getLatestDialog();
        ((EditText) newProject.findViewById(R.id.et_module_name)).setText("盆底康复");
        newProject.findViewById(R.id.bt_add).performClick();
        // Lays the editor out again so the new project row is bound before row() looks for it.
        layout(editor);
        // ll_add_layout inside the project row opens the mode form for that project.
        row(editor.findViewById(R.id.rv_module), "盆底康复").findViewById(R.id.ll_add_layout).performClick();
        ((EditText) editor.findViewById(R.id.et_module_name)).setText("Kegel");
        editor.findViewById(R.id.bt_add_module).performClick();

        layout(selection);
        assertNotNull(row(grid, "Kegel"));
        assertNotNull(row(grid, "盆底康复"));
    }

    @Test
    public void twoDeviceRunSendsBothDevicesFramesAndTakesEachDevicesIntensityFromItsEchoAndTheKnob() throws Exception {
        startLink();
        kegel();
        // deviceIdList is static, so it is cleared before use. Type 2 goes with 000001 and type 1
        // with 000003, as the C:02 and C:01 prefixes below show.
        SelectionDeviceElectric2Activity.deviceIdList.clear();
        SelectionDeviceElectric2Activity.deviceIdList.add(new DeviceBean("000001", 2));
        SelectionDeviceElectric2Activity.deviceIdList.add(new DeviceBean("000003", 1));
        ModuleSelectionElectricActivity selection = open(ModuleSelectionElectricActivity.class, new Intent().putExtra("showType", 2));
        row(selection.findViewById(R.id.rv_module), "Kegel").performClick();
        selection.findViewById(R.id.bt_action).performClick();

        ElectricityRunActivity run = open(ElectricityRunActivity.class, shadowOf(selection).getNextStartedActivity());
        run.findViewById(R.id.tv_start).performClick();
        // each device's chain goes on only after its own echo: both chains come through, each in order
        List<String> sent = new ArrayList<>();
        // 20 frames, 10 from kegelFrames for each of the two devices. The two chains may
        // interleave, so the frames are split by device prefix and each part is compared in order.
        for (int i = 0; i < 20; i++) sent.add(nextEcho());
        for (String d : new String[]{"C:02,000001,", "C:01,000003,"}) {
            List<String> frames = new ArrayList<>();
            for (String f : sent) if (f.startsWith(d)) frames.add(f);
            assertEquals(kegelFrames(d), frames);
        }
        TextView intensity = run.findViewById(R.id.tv_intensity_value);
        // the intensity +1 (the module rows hold a bt_add of their own)
        ((View) run.findViewById(R.id.bt_add_5).getParent()).findViewById(R.id.bt_add).performClick();
        // Right after the click the shown value is still 0; it changes only once the echoes are
        // handled on the main looper.
        assertEquals("0", intensity.getText().toString());
        // One echo per device, sorted because the order between the two devices is not fixed. Each
        // has command 2 and value 01.
        List<String> both = new ArrayList<>(List.of(nextEcho(), nextEcho()));
        both.sort(null);
        assertEquals(List.of("C:01,000003,2,01 0D", "C:02,000001,2,01 0D"), both);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", intensity.getText().toString());
        // a body-part device's own report
        EventBus.getDefault().post(new SendDataEvent("C:01,000003,2,07 0D"));
        // Removes that echo from the queue before the screen is checked.
        nextEcho();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", intensity.getText().toString());
        // the hardware knob turned right (pin 3 held, then released) raises every device's intensity by one
        CountDownLatch held = new CountDownLatch(1); // the screen's poll has read the pin held
        // apiManager is replaced by reflection with a subclass that still returns the real pin
        // value. It counts down held once the screen's poll reads pin 3 as 0.
        Field pins = ElectricityRunActivity.class.getDeclaredField("apiManager");
        pins.setAccessible(true);
        pins.set(run, new XHApiManager() {
            @Override
            public int XHReadGpioValue(int gpio) {
                int value = super.XHReadGpioValue(gpio);
                if (gpio == 3 && value == 0) held.countDown();
                return value;
            }
        });
        // A separate XHApiManager drives the pin: 0 holds it and 2 releases it.
        XHApiManager gpio = new XHApiManager();
        gpio.XHSetGpioValue(3, 0);
        // The pin is released only after the screen has seen it held, so the turn cannot be
        // missed.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        gpio.XHSetGpioValue(3, 2);
        both = new ArrayList<>(List.of(nextEcho(), nextEcho()));
        both.sort(null);
        // Both devices receive 08, one above the 7 shown before the turn.
        assertEquals(List.of("C:01,000003,2,08 0D", "C:02,000001,2,08 0D"), both);
    }

    @Test
    public void planSavedInAddPlanWithAnOpenCourseStoresJustItsCoursesAppearsOnThePlanPageAndRunsItsModes() throws Exception {
        startLink();
        kegel();
        SelectionDeviceElectric2Activity.deviceIdList.clear();
        SelectionDeviceElectric2Activity.deviceIdList.add(new DeviceBean("000001", 2));
        ModuleSelectionElectricActivity selection = open(ModuleSelectionElectricActivity.class, new Intent().putExtra("showType", 2));
        // Switches the selection screen to its plan page, which holds rv_plan.
        selection.findViewById(R.id.tv_plan).performClick();
        layout(selection);
        RecyclerView plans = selection.findViewById(R.id.rv_plan);
        row(plans, "＋添加方案").performClick();
        AddPlanElectricActivity editor = open(AddPlanElectricActivity.class, shadowOf(selection).getNextStartedActivity());
        editor.OnAddProject(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_module_name)).setText("产后修复");
        dialog.findViewById(R.id.bt_add).performClick();
        layout(editor);
        row(editor.findViewById(R.id.rv_module), "产后修复").findViewById(R.id.ll_add_layout).performClick();
        ((EditText) editor.findViewById(R.id.et_plan_name)).setText("Plan A");
        RecyclerView cure = courseWithKegel(editor, "Course 1");
        // Tapping the course row opens it and shows its mode rows.
        row(cure, "Course 1").performClick();
        layout(editor);
        row(cure, "Kegel").findViewById(R.id.bt_add).performClick(); // 11 minutes
        // Saved while Course 1 is still open, so its Kegel mode row is shown beside the course
        // when the plan is stored.
        editor.findViewById(R.id.bt_add_module).performClick();
        List<ShockCureEntity> courses = db.getShockCureEntityDao().loadAll();
        assertEquals(1, courses.size()); // not also a course for the open course's mode row
        assertEquals("Course 1", courses.get(0).getName());

        layout(selection);
        row(plans, "Plan A").performClick();
        selection.findViewById(R.id.bt_action).performClick();
        ElectricityRunActivity run = open(ElectricityRunActivity.class, shadowOf(selection).getNextStartedActivity());
        // The run clock starts from the 11 minutes set on the course's Kegel row, shown as hours,
        // minutes and seconds.
        assertEquals("00:11:00", ((TextView) run.findViewById(R.id.tv_count_time)).getText().toString());
        run.findViewById(R.id.tv_start).performClick();
        // Only one device is linked, so its frames arrive in kegelFrames order with nothing
        // between them.
        for (String f : kegelFrames("C:02,000001,")) assertEquals(f, nextEcho());
    }

    @Test
    public void savedPlanTappedInAddPlanIsRenamedOnThePlanPageButNotToAnotherPlansName() {
        // insert returns the new row id, which becomes the parent of both plans.
        long project = db.getProjectPlanEntityDao().insert(new ProjectPlanEntity(null, "产后修复", 0));
        for (String name : new String[]{"Plan A", "Plan B"}) db.getShockPlanEntityDao().insert(new ShockPlanEntity(null, project, name));
        ModuleSelectionElectricActivity selection = open(ModuleSelectionElectricActivity.class, new Intent().putExtra("showType", 2));
        selection.findViewById(R.id.tv_plan).performClick();
        AddPlanElectricActivity editor = open(AddPlanElectricActivity.class, new Intent());
        RecyclerView tree = editor.findViewById(R.id.rv_module);
        // Tapping the project row expands it, and the layout binds its plans.
        row(tree, "产后修复").performClick();
        layout(editor);
        row(tree, "Plan A").performClick();
        Button save = editor.findViewById(R.id.bt_add_module);
        assertTrue(save.isShown());
        // When a saved plan is tapped, the save button shows the edit label instead of the add
        // label.
        assertEquals("修改方案", save.getText().toString());
        EditText name = editor.findViewById(R.id.et_plan_name);
        assertEquals("Plan A", name.getText().toString());
        // Plan B is another plan's name, so this rename is refused, and the rename to Plan C then
        // succeeds. The list ends with Plan B and Plan C and no Plan A.
        name.setText("Plan B");
        save.performClick();
        name.setText("Plan C");
        save.performClick();

        layout(selection);
        RecyclerView plans = selection.findViewById(R.id.rv_plan);
        assertNotNull(row(plans, "Plan C"));
        assertNotNull(row(plans, "Plan B"));
        assertNull(row(plans, "Plan A"));
    }

    @Test
    public void courseAndModeDeletedFromTheCourseTreeAreNotStoredWithThePlan() {
        kegel();
        db.getProjectPlanEntityDao().insert(new ProjectPlanEntity(null, "产后修复", 0));
        AddPlanElectricActivity editor = open(AddPlanElectricActivity.class, new Intent());
        row(editor.findViewById(R.id.rv_module), "产后修复").findViewById(R.id.ll_add_layout).performClick();
        ((EditText) editor.findViewById(R.id.et_plan_name)).setText("Plan A");
        // Course 1 is added and left closed. Both calls return the same rv_cure tree, so cure
        // serves for both courses.
        courseWithKegel(editor, "Course 1");
        RecyclerView cure = courseWithKegel(editor, "Course 2");
        row(cure, "Course 2").performClick();
        layout(editor);
        // Deletes the Kegel row under the open Course 2 first, then Course 1 itself.
        row(cure, "Kegel").findViewById(R.id.ll_delect_layout).performClick();
        row(cure, "Course 1").findViewById(R.id.ll_delect_layout).performClick();
        layout(editor);
        assertNull(row(cure, "Course 1"));
        assertNull(row(cure, "Kegel"));
        editor.findViewById(R.id.bt_add_module).performClick();

        List<ShockCureEntity> courses = db.getShockCureEntityDao().loadAll();
        assertEquals(1, courses.size());
        assertEquals("Course 2", courses.get(0).getName());
        // No mode items are stored, since the only one was deleted before saving.
        assertEquals(0, db.getShockCureItemEntityDao().count());
    }

    @Test
    public void assessmentDrawsTheReceivedValues() throws Exception {
        startLink();
        // Static list, cleared so that only 000001 is assessed.
        SelectionDeviceElectric0Activity.deviceIdList.clear();
        SelectionDeviceElectric0Activity.deviceIdList.add(new DeviceBean("000001", 2));
        PelvicFloorAssessmentActivity assessment = open(PelvicFloorAssessmentActivity.class, new Intent());
        assessment.findViewById(R.id.tv_start).performClick();
        // Starting sends the C start frame, then the S frame for the one device.
        assertEquals("C:02,000001,1,1 0D", nextEcho());
        assertEquals("S:02,000001,0,1 0D", nextEcho());
        // a pelvic-floor reading, sent down the port so that the stand-in device returns it as the sensor would
        EventBus.getDefault().post(new SendDataEvent("S:02,000001,2,12.5 0D"));
        // Removes the echo from the queue; the screen gets the frame on the main looper.
        nextEcho();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(" 12.5μV", ((TextView) assessment.findViewById(R.id.tv_rec)).getText().toString());
        // The pelvic-floor wave has drawn at least one pixel of the value drawsWave looks for, and
        // the belly wave has drawn none.
        assertTrue(drawsWave(assessment.findViewById(R.id.pelvic_floor_waves)));
        assertFalse(drawsWave(assessment.findViewById(R.id.belly_waves)));
    }

    @Test
    public void rehabilitationPathSendsThePickedDevicesFramesAndAssessesThoseDevices() throws Exception {
        startLink();
        kegel();
        // The body-part id that ll_bw1 picks, carried in the C:01 frames below.
        NDCacheToolKit.getInstance(MyApp.getInstance()).setBw1DeviceId("000003");
        UserActivity2.editTempUser = patient("Anna");
        ElectricShockActivity menu = open(ElectricShockActivity.class, new Intent());
        menu.OnNext1(null);
        SelectionDeviceElectric1Activity pick = open(SelectionDeviceElectric1Activity.class, shadowOf(menu).getNextStartedActivity());
        pick.findViewById(R.id.ll_pd1).performClick();
        pick.findViewById(R.id.ll_bw1).performClick();
        pick.findViewById(R.id.bt_next).performClick();
        // One command-12 frame per picked device, the pelvic-floor device first, then the
        // body-part device.
        assertEquals("C:02,000001,12,Anna 0D", nextEcho());
        assertEquals("C:01,000003,12,Anna 0D", nextEcho());

        ModuleSelectionElectric1Activity plan = open(ModuleSelectionElectric1Activity.class, shadowOf(pick).getNextStartedActivity());
        row(plan.findViewById(R.id.rv_module), "Kegel").performClick();
        plan.findViewById(R.id.bt_action).performClick();
        PelvicFloorAssessmentActivity assessment = open(PelvicFloorAssessmentActivity.class, shadowOf(plan).getNextStartedActivity());
        assessment.findViewById(R.id.tv_start).performClick();
        // All C start frames come before all S frames, each group in the order the devices were
        // picked.
        for (String f : new String[]{"C:02,000001,1,1 0D", "C:01,000003,1,1 0D", "S:02,000001,0,1 0D", "S:01,000003,0,1 0D"}) {
            assertEquals(f, nextEcho());
        }
    }

    @Test
    public void threeDevicePickSendsEachDevicesFrameInTurnAndHandsAllThreeOn() throws Exception {
        startLink();
        NDCacheToolKit.getInstance(MyApp.getInstance()).setBw1DeviceId("000003");
        NDCacheToolKit.getInstance(MyApp.getInstance()).setBw2DeviceId("000004");
        UserActivity2.editTempUser = patient("Anna");
        ElectricShockActivity menu = open(ElectricShockActivity.class, new Intent());
        menu.OnNext3(null);
        SelectionDeviceElectric3Activity pick = open(SelectionDeviceElectric3Activity.class, shadowOf(menu).getNextStartedActivity());
        // ll_bw3 is the fourth click; rb_bw3 stays unchecked, so at most three devices are picked.
        for (int id : new int[]{R.id.ll_pd1, R.id.ll_bw1, R.id.ll_bw2, R.id.ll_bw3}) pick.findViewById(id).performClick();
        assertFalse(((RadioButton) pick.findViewById(R.id.rb_bw3)).isChecked());
        pick.findViewById(R.id.bt_next).performClick();

        List<String> ids = new ArrayList<>();
        for (String id : new String[]{"02,000001", "01,000003", "01,000004"}) {
            assertEquals("C:" + id + ",12,Anna 0D", nextEcho());
            // substring(3) drops the type and comma, so 02,000001 gives 000001.
            ids.add(id.substring(3));
        }
        open(ModuleSelectionElectricActivity.class, shadowOf(pick).getNextStartedActivity());
        List<String> handed = new ArrayList<>();
        // The order must match the order of the frames.
        for (DeviceBean d : ModuleSelectionElectricActivity.deviceIdList) handed.add(d.getDeviceId());
        assertEquals(ids, handed);
    }

    @Test
    public void offlineRunStepsItsOwnIntensityAndClockAndTheAssessmentShellOpens() {
        // No serial link here, so the run screen steps its intensity and clock on its own.
        ModuleBean mode = new ModuleBean();
        mode.setName("Kegel");
        ModuleSelectionElectricActivity.selectModuleList.clear();
        ModuleSelectionElectricActivity.selectModuleList.add(mode);
        ElectricityRunActivity2 run = open(ElectricityRunActivity2.class, new Intent());
        // The mode row shows 10 min although the mode set no time.
        assertTrue(TestSupport.shows(row(run.findViewById(R.id.rv_module), "Kegel"), "10 min"));
        assertEquals("00:03:00", ((TextView) run.findViewById(R.id.tv_count_time)).getText().toString());
        View knob = (View) run.findViewById(R.id.bt_add_5).getParent();
        knob.findViewById(R.id.bt_add_5).performClick();
        knob.findViewById(R.id.bt_sub).performClick();
        // bt_add_5 then bt_sub, starting from 0: 0 + 5 − 1 = 4.
        assertEquals("4", ((TextView) run.findViewById(R.id.tv_intensity_value)).getText().toString());
        TextView clock = run.findViewById(R.id.chronometer_now_time);
        run.findViewById(R.id.tv_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500)); // ticks each second from the start
        run.findViewById(R.id.tv_pause).performClick();
        // Five paused seconds add nothing to the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 5.5 s of one-second ticks shows 5 seconds.
        assertEquals("00:05", clock.getText().toString());
        run.findViewById(R.id.tv_start).performClick(); // resumes from the paused count
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Two more ticks within 2.5 s: 5 + 2 = 7.
        assertEquals("00:07", clock.getText().toString());
        run.findViewById(R.id.tv_stop).performClick();
        // Stop puts the clock back to 00:00.
        assertEquals("00:00", clock.getText().toString());
        run.findViewById(R.id.ll_back).performClick();
        assertTrue(run.isFinishing());

        // the assessment shell opens and its buttons do nothing
        PelvicFloorAssessmentActivity2 shell = open(PelvicFloorAssessmentActivity2.class, new Intent());
        for (int id : new int[]{R.id.tv_start, R.id.tv_pause, R.id.tv_stop}) shell.findViewById(id).performClick();
        assertFalse(shell.isFinishing());
    }

    @Test
    public void treatmentProgressListsThePatientsCoursesEachWithItsNumberedPlans() {
        UserEntity anna = patient("Anna");
        db.getUserEntityDao().insert(anna);
        MagnetismPlanCourseEntity course = new MagnetismPlanCourseEntity(null, anna.getId(), "Course 1");
        db.getMagnetismPlanCourseEntityDao().insert(course);
        // Each entry is a name, an owner id and a cure count. Other belongs to user 99 and must
        // not be listed.
        for (Object[] p : new Object[][]{{"Plan A", anna.getId(), 2}, {"Plan B", anna.getId(), 1}, {"Plan C", anna.getId(), 0}, {"Other", 99L, 0}}) {
            MagnetismPlanEntity plan = new MagnetismPlanEntity();
            plan.setName((String) p[0]);
            plan.setUserId((Long) p[1]);
            plan.setCourseId(course.getId());
            plan.setCureCount((Integer) p[2]);
            // Every plan has treatCount 2. Cure count 2 shows Completed, 1 shows Trained 1 times
            // and 0 shows Not started.
            plan.setTreatCount(2);
            plan.setTreatTime(20);
            db.getMagnetismPlanEntityDao().insert(plan);
        }
        // The progress screen gets Anna through this static field.
        UserActivityTemp.editTempUser = anna;
        TreatmentProgressActivity progress = open(TreatmentProgressActivity.class, new Intent());
        RecyclerView rows = progress.findViewById(R.id.rv_data);
        // Four rows: the course header plus Anna's three plans.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertNotNull(row(rows, "Course 1"));
        assertTrue(TestSupport.shows(row(rows, "Plan A"), "Completed"));
        assertTrue(TestSupport.shows(row(rows, "Plan B"), "Trained 1 times"));
        assertTrue(TestSupport.shows(row(rows, "Plan C"), "Not started"));
        // Plan C's row also shows 3, its number in the list.
        assertTrue(TestSupport.shows(row(rows, "Plan C"), "3"));
        progress.findViewById(R.id.ll_close).performClick();
        assertTrue(progress.isFinishing());

        TreatmentProgressActivity2 shell = open(TreatmentProgressActivity2.class, new Intent());
        // The second progress screen lists nothing.
        assertEquals(0, ((RecyclerView) shell.findViewById(R.id.rv_data)).getAdapter().getItemCount());
        shell.findViewById(R.id.ll_close).performClick();
        assertTrue(shell.isFinishing());
    }

    private UserEntity patient(String name) {
        // Not inserted here; callers insert the patient or hand it to a screen's static field.
        // loginPhone is LOGIN, and createTime is the current clock.
        UserEntity u = new UserEntity();
        u.setName(name);
        u.setPhone("13900000000");
        u.setSex(1);
        u.setAge(30);
        u.setLoginPhone(LOGIN);
        u.setProbeLifespanCountNum(30);
        u.setCreateTime(System.currentTimeMillis());
        return u;
    }

    private void kegel() {
        // Stores project P with one Kegel mode under it. Its values are the ones kegelFrames
        // expects, for example rate 50 becomes 3,0050 and runTime 5 becomes 9,05.
        ProjectEntity project = new ProjectEntity();
        project.setName("P");
        ShockModuleEntity mode = new ShockModuleEntity();
        mode.setProjectId(db.getProjectEntityDao().insert(project));
        mode.setName("Kegel");
        mode.setRate(50);
        mode.setPulseWidth(200);
        mode.setQuickenTime(100);
        mode.setUpTime(100);
        mode.setUpKeepTime(200);
        mode.setDownTime(300);
        mode.setDownKeepTime(400);
        mode.setRunTime(5);
        mode.setPauseTime(6);
        db.getShockModuleEntityDao().insert(mode);
    }

    /** Adds a course to AddPlan's course tree with the Kegel mode in it (closed); returns the tree. */
    private RecyclerView courseWithKegel(AddPlanElectricActivity editor, String course) {
        editor.OnAddCure(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_module_name)).setText(course);
        dialog.findViewById(R.id.bt_add).performClick();
        layout(editor);
        RecyclerView cure = editor.findViewById(R.id.rv_cure);
        row(cure, course).findViewById(R.id.ll_add_layout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        TestSupport.layout(dialog.getWindow().getDecorView());
        row(dialog.findViewById(R.id.rv_cure), "Kegel").performClick();
        dialog.findViewById(R.id.bt_add).performClick();
        layout(editor);
        return cure;
    }

    /** The frames that set Kegel's parameters on one device and start it, in order. */
    private static List<String> kegelFrames(String device) {
        List<String> frames = new ArrayList<>();
        // Command and value pairs: 1,0 first, then rate up to downKeepTime as four digits, run and
        // pause times as two digits, and 0,1 last, which starts the mode.
        for (String f : new String[]{"1,0", "3,0050", "4,0200", "5,0100", "6,0200", "7,0300", "8,0400", "9,05", "10,06", "0,1"}) {
            frames.add(device + f + " 0D");
        }
        return frames;
    }

    private void startLink() throws Exception {
        device = new EchoDevice();
        // The path is stored before the service starts, and the registration comes last, after the
        // service is running.
        NDCacheToolKit.getInstance(MyApp.getInstance()).setSerialPath(device.path);
        service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1);
        EventBus.getDefault().register(this);
    }

    private String nextEcho() throws InterruptedException {
        // Takes the next frame from echoes through TestSupport.next.
        return TestSupport.next(echoes);
    }

    /** Runs the main looper until the screens have logged msg n times under "MsgWork" (up to 10 s). */
    private static void awaitLog(String msg, int n) throws InterruptedException {
        // Counts log entries whose message equals msg exactly, over 1000 rounds of 10 ms each,
        // idling the main looper before each count.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("MsgWork").stream().filter(l -> msg.equals(l.msg)).count() >= n) return;
            Thread.sleep(10);
        }
        throw new AssertionError(msg + " was not logged " + n + " times");
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The controller is kept for tearDown; the layout then measures and binds RecyclerView
        // rows before tests search them.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().visible();
        screens.add(c);
        layout(c.get());
        return c.get();
    }

    private static void layout(Activity a) {
        // Lays out the whole window from the decor view down.
        TestSupport.layout(a.getWindow().getDecorView());
    }


    private static boolean drawsWave(View wave) {
        // Renders the view into an ARGB bitmap of its own size; createBitmap throws if the width
        // or height is zero.
        Bitmap bmp = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bmp));
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Only an exact match on this one pixel value counts as a drawn wave.
        for (int p : px) if (p == 0xFF0AE741) return true;
        return false;
    }
}
