package com.zalrevik.inner.pelvicfloor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevik.inner.pelvicfloor.activity.*;
import com.zalrevik.inner.pelvicfloor.bean.DeviceBean;
import com.zalrevik.inner.pelvicfloor.entity.*;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.manage.DBManager;
import com.zalrevik.inner.pelvicfloor.service.SerialService;
import com.zalrevik.inner.pelvicfloor.utils.MD5Util;
import com.zalrevik.inner.pelvicfloor.utils.NDCacheToolKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportHelper;

/** qa2 throwaway: screenshots of the electric and magnetism screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Qa2Shots {
    static final File OUT = new File(System.getProperty("qa2.out", "/tmp/qa2-shots"));
    static final String LOGIN = "13800000001";
    final List<ActivityController<?>> screens = new ArrayList<>();
    EchoDevice device;
    ServiceController<SerialService> service;
    DaoSession db;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        OUT.mkdirs();
        if (System.getProperty("qa2.q") != null) org.robolectric.RuntimeEnvironment.setQualifiers(System.getProperty("qa2.q"));
        NDCacheToolKit.getInstance(MyApp.getInstance()).setNowLoginUserData("{\"mobile\":\"" + LOGIN + "\"}");
        NDCacheToolKit.getInstance(MyApp.getInstance()).setPd1DeviceId("000001");
        NDCacheToolKit.getInstance(MyApp.getInstance()).setPassWord("1234");
        db = DBManager.getInstance(MyApp.getInstance()).getWriteDaoSession();
        device = new EchoDevice();
        NDCacheToolKit.getInstance(MyApp.getInstance()).setSerialPath(device.path);
        service = Robolectric.buildService(SerialService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : screens) try { c.pause().stop().destroy(); } catch (Throwable t) { }
        if (service != null) service.destroy();
        if (device != null) device.close();
    }

    interface Step { void run() throws Exception; }

    static void step(String name, Step s) {
        try { s.run(); } catch (Throwable t) { System.out.println("QA2 STEP FAILED " + name + ": " + t); t.printStackTrace(System.out); }
    }

    @Test
    public void electric() throws Exception {
        db.getUserEntityDao().insert(patient("Anna"));
        db.getUserEntityDao().insert(patient("Bea"));
        kegel();
        UserActivity2 users = open(UserActivity2.class, new Intent());
        shot("e01_UserActivity2", users);
        step("select", () -> { row(users.findViewById(R.id.rv_user), "Anna").performClick(); idle(); shot("e02_UserActivity2_selected", users); });
        step("add", () -> { users.findViewById(R.id.layout_add_user).performClick(); idle();
            shot("e03_EditUserActivity2_add", open(EditUserActivity2.class, shadowOf(users).getNextStartedActivity())); });
        step("edit", () -> { users.findViewById(R.id.layout_edit).performClick(); idle();
            shot("e04_EditUserActivity2_edit", open(EditUserActivity2.class, shadowOf(users).getNextStartedActivity())); });
        step("delete", () -> { users.findViewById(R.id.layout_delete).performClick(); idle();
            Dialog d = ShadowDialog.getLatestDialog(); shot("e05_DeleteDialog", d); d.dismiss(); });
        users.findViewById(R.id.bt_next).performClick(); idle();
        ElectricShockActivity menu = open(ElectricShockActivity.class, shadowOf(users).getNextStartedActivity());
        shot("e06_ElectricShockActivity", menu);
        step("sel0", () -> { menu.OnAssessment(null); idle();
            SelectionDeviceElectric0Activity a = open(SelectionDeviceElectric0Activity.class, shadowOf(menu).getNextStartedActivity());
            shot("e07_SelectionDeviceElectric0", a);
            a.findViewById(R.id.ll_pd1).performClick(); idle(); shot("e08_SelectionDeviceElectric0_pd1", a);
            a.findViewById(R.id.bt_next).performClick(); waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            PelvicFloorAssessmentActivity p = open(PelvicFloorAssessmentActivity.class, shadowOf(a).getNextStartedActivity());
            shot("e09_PelvicFloorAssessment", p);
            p.findViewById(R.id.tv_start).performClick(); sleepIdle(1500); shot("e10_PelvicFloorAssessment_started", p); });
        step("sel1", () -> { menu.OnNext1(null); idle();
            SelectionDeviceElectric1Activity a = open(SelectionDeviceElectric1Activity.class, shadowOf(menu).getNextStartedActivity());
            shot("e11_SelectionDeviceElectric1", a);
            a.findViewById(R.id.ll_pd1).performClick(); idle(); shot("e12_SelectionDeviceElectric1_pd1", a);
            a.findViewById(R.id.bt_next).performClick(); waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent i = shadowOf(a).getNextStartedActivity(); System.out.println("QA2 sel1 next " + i);
            ModuleSelectionElectric1Activity m = open(ModuleSelectionElectric1Activity.class, i);
            shot("e13_ModuleSelectionElectric1", m);
            m.findViewById(R.id.tv_plan).performClick(); idle(); shot("e14_ModuleSelectionElectric1_plan", m); });
        step("sel2", () -> { menu.OnNext2(null); idle();
            SelectionDeviceElectric2Activity a = open(SelectionDeviceElectric2Activity.class, shadowOf(menu).getNextStartedActivity());
            shot("e15_SelectionDeviceElectric2", a); });
        step("sel3", () -> { menu.OnNext3(null); idle();
            SelectionDeviceElectric3Activity a = open(SelectionDeviceElectric3Activity.class, shadowOf(menu).getNextStartedActivity());
            shot("e16_SelectionDeviceElectric3", a); });
        SelectionDeviceElectric2Activity.deviceIdList.clear();
        SelectionDeviceElectric2Activity.deviceIdList.add(new DeviceBean("000001", 2));
        ModuleSelectionElectricActivity sel = open(ModuleSelectionElectricActivity.class, new Intent().putExtra("showType", 2));
        shot("e17_ModuleSelectionElectric", sel);
        step("addmodule", () -> { row(sel.findViewById(R.id.rv_module), "＋添加模式").performClick(); idle();
            AddModuleElectricActivity e = open(AddModuleElectricActivity.class, shadowOf(sel).getNextStartedActivity());
            shot("e18_AddModuleElectric", e);
            e.OnAddProject(null); idle(); Dialog d = ShadowDialog.getLatestDialog(); shot("e19_NewProjectDialog", d);
            ((EditText) d.findViewById(R.id.et_module_name)).setText("盆底康复"); d.findViewById(R.id.bt_add).performClick(); layout(e);
            row(e.findViewById(R.id.rv_module), "盆底康复").findViewById(R.id.ll_add_layout).performClick(); layout(e);
            shot("e20_AddModuleElectric_adding", e);
            row(e.findViewById(R.id.rv_module), "Kegel").performClick(); layout(e);
            shot("e21_AddModuleElectric_kegel", e); });
        step("addplan", () -> { sel.findViewById(R.id.tv_plan).performClick(); layout(sel); shot("e22_ModuleSelectionElectric_plan", sel);
            row(sel.findViewById(R.id.rv_plan), "＋添加方案").performClick(); idle();
            AddPlanElectricActivity e = open(AddPlanElectricActivity.class, shadowOf(sel).getNextStartedActivity());
            shot("e23_AddPlanElectric", e);
            e.OnAddProject(null); idle(); Dialog d = ShadowDialog.getLatestDialog(); shot("e24_NewProjectPlanDialog", d);
            ((EditText) d.findViewById(R.id.et_module_name)).setText("产后修复"); d.findViewById(R.id.bt_add).performClick(); layout(e);
            row(e.findViewById(R.id.rv_module), "产后修复").findViewById(R.id.ll_add_layout).performClick(); layout(e);
            shot("e25_AddPlanElectric_adding", e);
            e.OnAddCure(null); idle(); d = ShadowDialog.getLatestDialog(); shot("e26_NewCureDialog", d);
            ((EditText) d.findViewById(R.id.et_module_name)).setText("Course 1"); d.findViewById(R.id.bt_add).performClick(); layout(e);
            row(e.findViewById(R.id.rv_cure), "Course 1").findViewById(R.id.ll_add_layout).performClick(); idle();
            d = ShadowDialog.getLatestDialog(); shot("e27_SelectCureItemDialog", d);
            row(d.findViewById(R.id.rv_cure), "Kegel").performClick(); idle(); shot("e28_SelectCureItemDialog_sel", d);
            d.findViewById(R.id.bt_add).performClick(); layout(e);
            row(e.findViewById(R.id.rv_cure), "Course 1").performClick(); layout(e);
            shot("e29_AddPlanElectric_cure", e); });
        step("run", () -> { sel.findViewById(R.id.tv_module).performClick(); layout(sel);
            row(sel.findViewById(R.id.rv_module), "Kegel").performClick(); layout(sel); shot("e30_ModuleSelectionElectric_kegel", sel);
            sel.findViewById(R.id.bt_action).performClick(); idle();
            ElectricityRunActivity r = open(ElectricityRunActivity.class, shadowOf(sel).getNextStartedActivity());
            shot("e31_ElectricityRun", r);
            r.findViewById(R.id.tv_start).performClick(); sleepIdle(1500); shot("e32_ElectricityRun_started", r); });
    }

    @Test
    public void magnetism() throws Exception {
        UserEntity anna = patient("Anna");
        db.getUserEntityDao().insert(anna);
        UserActivityTemp users = open(UserActivityTemp.class, new Intent().putExtra("loginType", 2));
        shot("m01_UserActivityTemp", users);
        step("add", () -> { users.findViewById(R.id.layout_add_user).performClick(); idle();
            shot("m02_EditUserActivity_add", open(EditUserActivity.class, shadowOf(users).getNextStartedActivity())); });
        row(users.findViewById(R.id.rv_user), "Anna").performClick(); layout(users);
        shot("m03_UserActivityTemp_selected", users);
        step("edit", () -> { users.findViewById(R.id.layout_edit).performClick(); idle();
            shot("m04_EditUserActivity_edit", open(EditUserActivity.class, shadowOf(users).getNextStartedActivity())); });
        step("formal", () -> {
            ModuleSelectionMagnetismFormalActivity plans = open(ModuleSelectionMagnetismFormalActivity.class, new Intent());
            shot("m05_ModuleSelectionMagnetismFormal", plans);
            plans.findViewById(R.id.tv_add_course).performClick(); layout(plans);
            row(plans.findViewById(R.id.rv_module), "盆底唤醒").performClick(); layout(plans);
            shot("m06_ModuleSelectionMagnetismFormal_sel", plans);
            plans.findViewById(R.id.bt_action).performClick(); idle();
            InMagnetismSetPWActivity pw = open(InMagnetismSetPWActivity.class, shadowOf(plans).getNextStartedActivity());
            shot("m07_InMagnetismSetPW", pw);
            ((EditText) pw.findViewById(R.id.et_pw)).setText("1234"); pw.findViewById(R.id.bt_next).performClick(); idle(); });
        step("progress", () -> { users.findViewById(R.id.tv_sleep).performClick(); idle();
            Intent i = shadowOf(users).getNextStartedActivity(); System.out.println("QA2 progress " + i);
            shot("m08_TreatmentProgress", open(TreatmentProgressActivity.class, i)); });
        users.findViewById(R.id.bt_next).performClick(); idle();
        ElectromagnetismActivity profile = open(ElectromagnetismActivity.class, shadowOf(users).getNextStartedActivity());
        shot("m09_Electromagnetism", profile);
        profile.OnNext(null); idle();
        SelectionDeviceMagnetismActivity devs = open(SelectionDeviceMagnetismActivity.class, shadowOf(profile).getNextStartedActivity());
        shot("m10_SelectionDeviceMagnetism", devs);
        devs.findViewById(R.id.ll_pd1).performClick(); idle(); shot("m11_SelectionDeviceMagnetism_pd1", devs);
        devs.findViewById(R.id.bt_next).performClick(); waitFor(() -> shadowOf(devs).peekNextStartedActivity() != null);
        ModuleSelectionMagnetismActivity modes = open(ModuleSelectionMagnetismActivity.class, shadowOf(devs).getNextStartedActivity());
        shot("m12_ModuleSelectionMagnetism", modes);
        row(modes.findViewById(R.id.rv_module), "盆底唤醒").performClick(); layout(modes);
        shot("m13_ModuleSelectionMagnetism_sel", modes);
        modes.findViewById(R.id.bt_action).performClick(); idle();
        MagnetismRunActivity run = open(MagnetismRunActivity.class, shadowOf(modes).getNextStartedActivity());
        shot("m14_MagnetismRun", run);
        step("runstart", () -> { run.findViewById(R.id.ll_start).performClick(); sleepIdle(1500); shot("m15_MagnetismRun_started", run); });
        step("prompt", () -> { for (int t = 1; t <= 3; t++) { shot("m16_Prompt_type" + t, open(PromptActivity.class, new Intent().putExtra("type", t))); } });
        step("custom", () -> shot("m17_CreateCustomModuleMagnetism", open(CreateCustomModuleMagnetismActivity.class, new Intent())));
        step("formalcreate", () -> shot("m18_CreateModuleMagnetismFormal", open(CreateModuleMagnetismFormalActivity.class, new Intent())));
        step("exp", () -> { UserActivityTemp u1 = open(UserActivityTemp.class, new Intent()); shot("m19_UserActivityTemp_experience", u1); });
    }

    @Test
    public void fragments() throws Exception {
        LoginEntity account = new LoginEntity();
        account.setMobile(LOGIN);
        account.setPassword(MD5Util.encoder("1234"));
        db.getLoginEntityDao().insert(account);
        db.getUserEntityDao().insert(patient("Anna"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((RadioGroup) login.findViewById(R.id.rg_radio)).check(R.id.rb_magnetic);
        ((EditText) login.findViewById(R.id.et_phone)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.et_password)).setText("1234");
        ((CheckBox) login.findViewById(R.id.rb_remind)).setChecked(true);
        login.findViewById(R.id.bt_login).performClick();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().visible();
        screens.add(c);
        MainActivity main = c.get();
        settle();
        shot("f01_MagnetismUserFragment", main);
        fRow(main, R.id.rv_user, 0); shot("f02_MagnetismUserFragment_sel", main);
        step("add", () -> { fClick(main, R.id.layout_add_user); waitFor(() -> top(main) instanceof com.zalrevik.inner.pelvicfloor.fragment.EditUserFragment);
            shot("f03_EditUserFragment_add", main); main.onBackPressed(); settle(); });
        step("home", () -> { fRow(main, R.id.rv_user, 0); fClick(main, R.id.ll_bt1); settle(); shot("f04_MagnetismHomeFragment", main);
            System.out.println("QA2 top " + top(main));
            fClick(main, R.id.layout_edit); settle(); System.out.println("QA2 top " + top(main)); shot("f05_home_edit", main);
            main.onBackPressed(); settle(); main.onBackPressed(); settle(); });
        step("formal", () -> { fRow(main, R.id.rv_user, 0); fClick(main, R.id.ll_bt4); settle(); shot("f06_ModuleSelectionMagnetismFormalFragment", main);
            fRow(main, R.id.rv_select_module, 0); settle(); shot("f07_Formal_course", main);
            RecyclerView grid = (RecyclerView) fView(main, R.id.rv_module);
            int i = 0; while (grid.getAdapter().getItemViewType(i) != 1) i++;
            fRow(main, R.id.rv_module, i); shot("f08_Formal_sel", main);
            fClick(main, R.id.bt_action); waitFor(() -> top(main) instanceof com.zalrevik.inner.pelvicfloor.fragment.InMagnetismSetPWFragment);
            shot("f09_InMagnetismSetPWFragment", main);
            ((EditText) fView(main, R.id.et_pw)).setText("1234"); fClick(main, R.id.bt_next); settle();
            shot("f10_Formal_after_pw", main);
            main.onBackPressed(); settle(); });
        step("progress", () -> { fRow(main, R.id.rv_user, 0); fClick(main, R.id.ll_bt2); settle(); System.out.println("QA2 top " + top(main));
            shot("f11_TreatmentProgressFragment2", main); main.onBackPressed(); settle(); });
        step("session", () -> { fRow(main, R.id.rv_user, 0); fClick(main, R.id.ll_bt5); settle(); shot("f12_ModuleSelectionMagnetismFragment", main);
            fClick(main, R.id.tv_custom_module); settle(); shot("f13_ModuleSelection_custom", main);
            fRow(main, R.id.rv_plan, 0); waitFor(() -> top(main) instanceof com.zalrevik.inner.pelvicfloor.fragment.CreateCustomFragment2);
            shot("f14_CreateCustomFragment2", main);
            fClick(main, R.id.ll_save_parameters); Thread.sleep(200); settle();
            fClick(main, R.id.save_as); settle(); shot("f15_CustomSaveAsFragment", main);
            main.onBackPressed(); settle(); System.out.println("QA2 top " + top(main));
            step("adv", () -> { fClick(main, R.id.ll_advanced_set); settle(); System.out.println("QA2 top " + top(main)); shot("f16_advanced", main); main.onBackPressed(); settle(); });
            main.onBackPressed(); settle();
            System.out.println("QA2 top " + top(main));
            fClick(main, R.id.tv_regular_module); settle();
            RecyclerView grid = (RecyclerView) fView(main, R.id.rv_module);
            int i = 0; while (grid.getAdapter().getItemViewType(i) != 1) i++;
            fRow(main, R.id.rv_module, i); shot("f17_ModuleSelection_fixed_sel", main);
            fClick(main, R.id.bt_action); waitFor(() -> top(main) instanceof com.zalrevik.inner.pelvicfloor.fragment.MagnetismRunFragment2);
            shot("f18_MagnetismRunFragment2", main);
            fClick(main, R.id.ll_start); sleepIdle(1500); shot("f19_MagnetismRunFragment2_started", main);
            org.greenrobot.eventbus.EventBus.getDefault().post(new com.zalrevik.inner.pelvicfloor.event.SendDataEvent("T:1,0,6,1"));
            waitFor(() -> top(main) instanceof com.zalrevik.inner.pelvicfloor.fragment.PromptFragment2);
            shot("f20_PromptFragment2", main); });
    }

    // ---- helpers
    Object top(MainActivity m) { return SupportHelper.getTopFragment(m.getSupportFragmentManager()); }
    View fView(MainActivity m, int id) { return ((androidx.fragment.app.Fragment) top(m)).requireView().findViewById(id); }
    void fClick(MainActivity m, int id) { fView(m, id).performClick(); settle(); }
    void fRow(MainActivity m, int rv, int pos) { ((RecyclerView) fView(m, rv)).findViewHolderForAdapterPosition(pos).itemView.performClick(); settle(); }
    static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    UserEntity patient(String name) {
        UserEntity u = new UserEntity();
        u.setName(name); u.setPhone("13900000000"); u.setSex(1); u.setAge(30); u.setLoginPhone(LOGIN);
        u.setProbeLifespanCountNum(30); u.setProbeLifespanUseNum(5); u.setCreateTime(System.currentTimeMillis());
        u.setDeliverySituation("一胎"); u.setEvaluationScore("80"); u.setHealthDetails("良好"); u.setRemark("备注");
        return u;
    }

    void kegel() {
        ProjectEntity project = new ProjectEntity();
        project.setName("P");
        ShockModuleEntity mode = new ShockModuleEntity();
        mode.setProjectId(db.getProjectEntityDao().insert(project));
        mode.setName("Kegel"); mode.setRate(50); mode.setPulseWidth(200); mode.setQuickenTime(100); mode.setUpTime(100);
        mode.setUpKeepTime(200); mode.setDownTime(300); mode.setDownKeepTime(400); mode.setRunTime(5); mode.setPauseTime(6);
        db.getShockModuleEntityDao().insert(mode);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup().visible();
        screens.add(c);
        layout(c.get());
        return c.get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void sleepIdle(long ms) throws Exception { for (long t = 0; t < ms; t += 50) { Thread.sleep(50); idle(); } }
    static void waitFor(java.util.function.BooleanSupplier b) throws Exception { for (int i = 0; i < 300 && !b.getAsBoolean(); i++) { Thread.sleep(10); idle(); } }
    static void layout(Activity a) { idle(); View d = a.getWindow().getDecorView(); d.requestLayout(); idle(); }

    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }
    static View row(View list, String text) { return row((RecyclerView) list, text); }
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static void shot(String name, Activity a) throws Exception { idle(); shot(name, a.getWindow().getDecorView()); }
    static void shot(String name, Dialog d) throws Exception { idle(); shot(name, d.getWindow().getDecorView()); }
    static void shot(String name, View root) throws Exception {
        int W = root.getResources().getDisplayMetrics().widthPixels, H = root.getResources().getDisplayMetrics().heightPixels;
        if (root.getWidth() == 0 || root.isLayoutRequested()) {
            root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        try (PrintWriter w = new PrintWriter(new File(OUT, name + ".txt"))) { dump(root, "", w, root); }
        System.out.println("QA2 shot " + name);
    }

    static void dump(View v, String indent, PrintWriter w, View root) {
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getVisibility() != View.VISIBLE) line.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        if (v.getId() != View.NO_ID) {
            try { line.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (RuntimeException ignored) { }
        }
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        line.append(" [").append(xy[0]).append(',').append(xy[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (xy[0] + v.getWidth() > root.getWidth() || xy[1] + v.getHeight() > root.getHeight()) line.append(" OFFSCREEN");
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            line.append(" \"").append(t.getText()).append('"').append(String.format(" fg=%08x sz=%.0f", t.getCurrentTextColor(), t.getTextSize()));
            if (t.getText().length() == 0 && t.getHint() != null) line.append(" hint=\"").append(t.getHint()).append('"');
        }
        if (v.getBackground() instanceof ColorDrawable) line.append(String.format(" bg=%08x", ((ColorDrawable) v.getBackground()).getColor()));
        else if (v.getBackground() != null) line.append(" bg=").append(v.getBackground().getClass().getSimpleName());
        if (v instanceof ImageView) line.append(" img=").append(((ImageView) v).getDrawable() == null ? "NULL" : ((ImageView) v).getDrawable().getClass().getSimpleName());
        w.println(line);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", w, root);
        }
    }
}
