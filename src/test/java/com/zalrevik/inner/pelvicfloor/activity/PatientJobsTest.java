/*
 * Drives the app's screens under Robolectric to cover patient entry, the management grid with
 * search and delete, and the run screen that talks to the device. Each test starts from
 * TestSupport.reset and a freshly set-up HomeActivity. Every later screen is built from the intent
 * the previous one started, so it gets the same extras. During run tests the test object itself is
 * subscribed to EventBus and acts as the device: it acknowledges each SendBleDataEvent and records
 * its message in frames. Replies and some sends happen off the main thread, so helpers poll frames
 * with short sleeps and then idle the main looper so that the UI work those replies posted runs.
 */
package com.zalrevik.inner.pelvicfloor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.MyApp;
import com.zalrevik.inner.pelvicfloor.R;
import com.zalrevik.inner.pelvicfloor.TestSupport;
import com.zalrevik.inner.pelvicfloor.bean.ModuleBean;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.event.SendBleDataEvent;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Home tiles 1-6: add, list, search and delete patients; pick patient and modules, then run. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {
    private HomeActivity home;
    /**
     * Read from the write session rather than from the screens, so assertions see what was
     * actually stored.
     */
    private UserEntityDao dao;

    @Before
    public void setUp() {
        // The reset comes before the DAO and the activity are obtained, so both start from the
        // state it leaves.
        TestSupport.reset();
        dao = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWriteDaoSession().getUserEntityDao();
        // setup() runs create, start and resume, so the home tiles exist and can be clicked.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void idle() {
        // Robolectric's main looper runs posted messages only when told to; idle runs everything
        // due now, so toasts, dialogs and adapter updates posted by a click are visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Tile 1 opens the add-patient dialog, which the shadow reports as the latest dialog.
     */
    private Dialog openAddDialog() {
        click(home, R.id.layout_tab1);
        return ShadowDialog.getLatestDialog();
    }

    private void pick(Dialog d, int field, int pos) {
        d.findViewById(field).performClick();
        // Clicking a field shows a popup window with a ListView; passing pos as both position and
        // id selects entry pos, e.g. entry 0 of the sex list is stored as sex 1 in
        // addedPatientIsListedInManagement.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        list.performItemClick(null, pos, pos);
        idle();
    }

    private void addPatient(String name, String phone) {
        // Age is always "30", sex entry 0 and delivery entry 1; whether the save succeeded is left
        // for the caller to assert.
        Dialog d = openAddDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText(name);
        ((EditText) d.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) d.findViewById(R.id.et_age)).setText("30");
        pick(d, R.id.tv_sex, 0);
        pick(d, R.id.tv_delivery_situation, 1);
        d.findViewById(R.id.bt_next).performClick();
        idle();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once; building from that intent passes its extras on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView grid(Object owner, int id) {
        RecyclerView rv = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        // A RecyclerView has no child rows until it is measured and laid out, so the forced
        // 800x800 pass is what makes getChildAt and findViewHolderForAdapterPosition return rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 800);
        return rv;
    }

    @Test
    public void addedPatientIsListedInManagement() {
        addPatient("Alice", "13800001111");
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        // With one patient saved, sex entry 0 became 1 and delivery entry 1 became "One".
        UserEntity saved = dao.loadAll().get(0);
        assertEquals(Integer.valueOf(1), saved.getSex());
        assertEquals("One", saved.getDeliverySituation());

        click(home, R.id.layout_tab2);
        UserManageActivity manage = next(home, UserManageActivity.class);
        RecyclerView rv = grid(manage, R.id.rv_user);
        assertEquals(1, rv.getAdapter().getItemCount());
        // Tapping the row fills the detail panel beside the grid, where the phone number shows.
        rv.getChildAt(0).performClick();
        assertEquals("13800001111", ((TextView) manage.findViewById(R.id.tv_phone_number)).getText().toString());

        click(manage, R.id.tv_train_records);
        TrainingRecordActivity records = next(manage, TrainingRecordActivity.class);
        // The return button finishes the records screen rather than starting another one.
        click(records, R.id.layout_return);
        assertTrue(records.isFinishing());
    }

    @Test
    public void emptyNameOrAnAgeBeyondAnIntIsRefused() {
        Dialog d = openAddDialog();
        ((EditText) d.findViewById(R.id.et_phone)).setText("13800001111");
        // With no name the dialog refuses the save, shows a toast and stays open.
        d.findViewById(R.id.bt_next).performClick();
        idle();
        assertEquals("Please enter the name", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(0, dao.count());

        ((EditText) d.findViewById(R.id.et_name)).setText("Alice");
        ((EditText) d.findViewById(R.id.et_age)).setText("30000000000");
        pick(d, R.id.tv_sex, 0);
        pick(d, R.id.tv_delivery_situation, 1);
        d.findViewById(R.id.bt_next).performClick();
        idle();
        assertEquals("Please enter the age", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(0, dao.count());
    }

    @Test
    public void searchNarrowsTheGridAndDeleteNeedsConfirm() {
        addPatient("Alice", "13800001111");
        addPatient("Bob", "13900002222");
        click(home, R.id.layout_tab2);
        UserManageActivity manage = next(home, UserManageActivity.class);
        ((EditText) manage.findViewById(R.id.et_input_search)).setText("Bo");
        click(manage, R.id.tv_search);
        RecyclerView rv = grid(manage, R.id.rv_user);
        assertEquals(1, rv.getAdapter().getItemCount());

        rv.getChildAt(0).performClick();
        click(manage, R.id.layout_delete);
        // Cancel closes the confirm dialog without deleting, so both patients remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        assertEquals(2, dao.count());
        click(manage, R.id.layout_delete);
        // Confirm deletes the selected Bob; Alice is left, and the grid reloads to one row.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        idle();
        assertEquals(1, dao.count());
        assertEquals("Alice", dao.loadAll().get(0).getName());
        assertEquals(1, grid(manage, R.id.rv_user).getAdapter().getItemCount());
    }

    /**
     * Copy-on-write because onSend can run on sender threads while the test thread reads and
     * clears the list.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();

    /** Plays the connected BLE device: takes each frame and acknowledges it. */
    @Subscribe
    public void onSend(SendBleDataEvent event) {
        // Events without a listener are only recorded, with no acknowledgement.
        if (event.getSendDataListens() != null) event.getSendDataListens().SendBackListen(true);
        frames.add(event.getMsg());
    }

    @Test
    public void chosenModulesRunOverBle() throws Exception {
        addPatient("Alice", "13800001111");
        click(home, R.id.layout_tab4);
        Dialog select = ShadowDialog.getLatestDialog();
        // Tile 4 opens a patient picker; the first row is Alice, and Next moves on to module
        // selection.
        grid(select, R.id.rv_user).getChildAt(0).performClick();
        select.findViewById(R.id.bt_next).performClick();
        SelectModeActivity mode = next(home, SelectModeActivity.class);
        assertEquals("Private care", ((TextView) mode.findViewById(R.id.tv_model_name)).getText().toString());
        grid(mode, R.id.rv_model).getChildAt(0).performClick();
        // Rows 0 and 2 are chosen, and the button text counts the selection.
        grid(mode, R.id.rv_model).getChildAt(2).performClick();
        assertEquals("Next (2 selected)", ((TextView) mode.findViewById(R.id.bt_next)).getText().toString());
        click(mode, R.id.bt_next);

        RunPFActivity run = next(mode, RunPFActivity.class);
        assertEquals("Alice", ((TextView) run.findViewById(R.id.tv_name)).getText().toString());
        // The countdown shows the total time of the chosen modules.
        assertEquals("20:00", ((TextView) run.findViewById(R.id.tv_countdown)).getText().toString());
        // Registered only now, so frames counts only what the start button sends.
        EventBus.getDefault().register(this);
        try {
            click(run, R.id.iv_start);
            // Polls up to 100 times 20 ms, about 2 s, for the three frames, because the sends
            // arrive asynchronously.
            for (int i = 0; i < 100 && frames.size() < 3; i++) {
                Thread.sleep(20);
            }
        } finally {
            // Unregistering in finally keeps a failed test from leaving this subscriber on the
            // shared default bus.
            EventBus.getDefault().unregister(this);
        }
        // Frames are compared in send order.
        assertEquals(List.of("T:1,0,2,004", "T:1,0,3,005", "T:1,0,1,1"), frames);
    }

    @Test
    public void noFrameReachesTheDeviceAfterTheRunningScreenIsLeft() throws Exception {
        // The modules go straight into the app's selection, so the run screen opens without the
        // home screen.
        for (String code : new String[]{"003", "004"}) {
            ModuleBean module = new ModuleBean();
            module.setCode(code); // 10 minutes each
            ((MyApp) RuntimeEnvironment.getApplication()).getSelectedModules().add(module);
        }
        // The controller is kept so the lifecycle can later be driven through pause, stop and
        // destroy.
        ActivityController<RunPFActivity> run = Robolectric.buildActivity(RunPFActivity.class).setup();
        TextView countdown = run.get().findViewById(R.id.tv_countdown);
        EventBus.getDefault().register(this);
        try {
            click(run.get(), R.id.iv_start);
            for (int i = 0; i < 100 && frames.size() < 3; i++) {
                Thread.sleep(20);
            }
            // Advancing the looper clock by one second fires exactly one countdown tick, from
            // 20:00 to 19:59.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("19:59", countdown.getText().toString()); // running
            run.pause().stop().destroy();
            // The start frames are discarded, so only sends after the screen is gone are counted.
            frames.clear();
            // 21 minutes covers the switch at 10 minutes and the end at 20, and both must stay
            // silent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21)); // past the module switch and the end
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(List.of(), frames);
    }

    /** The run screen on one-minute modules; module i has code "00i" and frequency "Fi". */
    private RunPFActivity runOf(int modules) {
        for (int i = 1; i <= modules; i++) {
            ModuleBean module = new ModuleBean();
            // Codes run "001", "002" and so on.
            module.setCode("00" + i);
            module.setFrequency("F" + i);
            ((MyApp) RuntimeEnvironment.getApplication()).getSelectedModules().add(module);
        }
        RunPFActivity run = Robolectric.buildActivity(RunPFActivity.class).setup().get();
        for (int i = 0; i < modules; i++) {
            // Nine minus taps take each row from 10 minutes to 1, as 10 − 9 = 1.
            for (int k = 0; k < 9; k++) row(run, i).findViewById(R.id.tv_minus).performClick();
        }
        return run;
    }

    private static View row(RunPFActivity run, int position) {
        // Goes through grid first so the holder for that adapter position exists.
        return grid(run, R.id.rv_model).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the device has taken this frame n times, then runs what the replies posted to the screen. */
    private void awaitFrame(String frame, long n) throws InterruptedException {
        // Counts occurrences rather than presence, so a repeated frame can be awaited; the wait
        // ends after 500 times 10 ms, about 5 s.
        for (int i = 0; i < 500 && frames.stream().filter(frame::equals).count() < n; i++) {
            Thread.sleep(10);
        }
        // The idle runs what the acknowledgements posted to the main thread.
        idle();
    }

    /** Taps the button and waits for the frame that its reply acts on. */
    private void tap(Activity a, int id, String frame) throws InterruptedException {
        // One more than already seen, so an earlier copy of the same frame cannot end the wait.
        long n = frames.stream().filter(frame::equals).count() + 1;
        a.findViewById(id).performClick();
        awaitFrame(frame, n);
    }

    /** Runs the screen's clock on; returns the threads started meanwhile (a module switch's delayed sends). */
    private static List<Thread> idleFor(Duration d) {
        // Threads alive before the clock runs are excluded, so only threads started during it are
        // returned.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        shadowOf(Looper.getMainLooper()).idleFor(d);
        List<Thread> started = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" plus a number is the JVM's default name for unnamed threads, which keeps
            // named library and runtime threads out.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) started.add(t);
        }
        return started;
    }

    private static void join(List<Thread> threads) throws InterruptedException {
        // Each join is capped at 10 s, so a thread that never ends cannot hang the test.
        for (Thread t : threads) t.join(10000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The countdown in seconds (the screen's clock ticks a fraction of a second after each start). */
    private static int countdown(Activity a) {
        String[] t = text(a, R.id.tv_countdown).split(":");
        // "03:40" gives 3 × 60 + 40 = 220; the minutes part may be longer than two digits, as in
        // "200:00".
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    @Test
    public void pausedEditedOrStoppedRunGoesOnFromWhereItWasAndSwitchesModulesOnTime() throws Exception {
        RunPFActivity run = runOf(4);
        EventBus.getDefault().register(this);
        try {
            // Four one-minute modules give a 240 s total.
            tap(run, R.id.iv_start, "T:1,0,1,1");
            // Joining the threads started meanwhile lets any delayed sends finish before the next
            // step.
            join(idleFor(Duration.ofSeconds(20)));
            // 240 − 20 = 220, with 1 s tolerance because each tick lands a fraction of a second
            // after the start.
            assertEquals(220, countdown(run), 1);
            tap(run, R.id.iv_start, "T:1,0,1,0"); // pause
            row(run, 1).findViewById(R.id.tv_add).performClick(); // second module: 2 minutes
            tap(run, R.id.iv_start, "T:1,0,1,1"); // resume
            assertEquals(280, countdown(run), 1); // 40 s + 2 + 1 + 1 minutes left
            // After 20 + 43 = 63 s of running time, the first module (60 s) has ended.
            join(idleFor(Duration.ofSeconds(43)));
            assertEquals("F2", text(run, R.id.tv_frequency)); // the switch 1 minute after the start
            // 63 + 114 = 177 s, still inside the second module, which runs from 60 to 180 s.
            join(idleFor(Duration.ofSeconds(114)));
            assertEquals("F2", text(run, R.id.tv_frequency));
            // 177 + 6 = 183 s, past the 180 s end of the second module.
            join(idleFor(Duration.ofSeconds(6)));
            assertEquals("F3", text(run, R.id.tv_frequency)); // the switch 3 minutes after the start

            tap(run, R.id.iv_stop, "T:1,0,1,0");
            tap(run, R.id.iv_start, "T:1,0,1,1"); // only the fourth module is left
            assertEquals(60, countdown(run), 1);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void aDoubleStartOrAPauseJustAfterAModuleSwitchLeavesTheRunPaused() throws Exception {
        RunPFActivity run = runOf(2);
        String paused;
        EventBus.getDefault().register(this);
        try {
            // The second tap comes before the device has acknowledged the first.
            run.findViewById(R.id.iv_start).performClick();
            run.findViewById(R.id.iv_start).performClick(); // before the device confirmed the first
            // Both start taps sent the same frame, so two copies are awaited.
            awaitFrame("T:1,0,1,1", 2);
            // 61 s passes the first module's 60 s; the threads started for that switch are kept so
            // they can be joined after the pause.
            List<Thread> switchSends = idleFor(Duration.ofSeconds(61));
            assertEquals("F2", text(run, R.id.tv_frequency));
            tap(run, R.id.iv_start, "T:1,0,1,0"); // pause within the switch's 2 s
            paused = text(run, R.id.tv_countdown);
            // Frames sent before and by the pause are dropped, so only what the switch threads
            // send afterwards is counted.
            frames.clear();
            join(switchSends);
            // Five more seconds would move the countdown if the run had resumed.
            idleFor(Duration.ofSeconds(5));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(List.of(), frames);
        assertEquals(paused, text(run, R.id.tv_countdown));
    }

    @Test
    public void moduleMinutesStayWithinOneTo200AndTheTotalFollows() {
        ModuleBean module = new ModuleBean();
        module.setName("Relaxation");
        module.setCode("003");
        ((MyApp) RuntimeEnvironment.getApplication()).getSelectedModules().add(module);
        RunPFActivity run = Robolectric.buildActivity(RunPFActivity.class).setup().get();
        // Ten taps from 10 minutes would reach 0, but the value stops at 1.
        for (int i = 0; i < 10; i++) {
            grid(run, R.id.rv_model).getChildAt(0).findViewById(R.id.tv_minus).performClick();
        }
        assertEquals(1, module.getMinute());
        assertEquals("01:00", ((TextView) run.findViewById(R.id.tv_countdown)).getText().toString());
        // 205 taps from 1 would reach 206, but the value stops at 200, and the countdown follows
        // with "200:00".
        for (int i = 0; i < 205; i++) {
            grid(run, R.id.rv_model).getChildAt(0).findViewById(R.id.tv_add).performClick();
        }
        assertEquals(200, module.getMinute());
        assertEquals("200:00", ((TextView) run.findViewById(R.id.tv_countdown)).getText().toString());
    }
}
