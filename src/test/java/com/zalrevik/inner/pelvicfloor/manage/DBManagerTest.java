/*
 * Runs DBManager's greenDAO sessions under Robolectric the way the app's screens use them: writes
 * go through the write session and are read back through the read session. One test covers user
 * lists, login filters, searches, and stage replacement for a custom mode. The other builds an
 * older-version database file by hand before DBManager opens it, then checks that the upgrade
 * keeps the rows and their ids.
 */
package com.zalrevik.inner.pelvicfloor.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevik.inner.pelvicfloor.entity.LoginEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomEntity;
import com.zalrevik.inner.pelvicfloor.entity.MagnetismCustomStageEntity;
import com.zalrevik.inner.pelvicfloor.entity.UserEntity;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoMaster;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;
import com.zalrevik.inner.pelvicfloor.greendao.gen.LoginEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomStageEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;

import com.zalrevik.inner.pelvicfloor.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    private Context ctx;

    @Before
    public void freshManager() throws Exception {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void userListsSearchesAndCustomModesRunAsTheScreensQueryThem() {
        UserEntityDao dao = DBManager.getInstance(ctx).getWriteDaoSession().getUserEntityDao();
        // Create times 1, 3 and 2 fix the order; Anna and Bob belong to login A, Cara to login B.
        UserEntity anna = user("A", "Anna", "13800000001", 1L);
        dao.insert(anna);
        dao.insert(user("A", "Bob", "13900000002", 3L));
        dao.insert(user("B", "Cara", "13700000003", 2L));
        // greenDAO's insert wrote the new row id back into anna, so this same object can be
        // updated and later deleted.
        anna.setName("Annie");
        dao.update(anna);

        UserEntityDao read = DBManager.getInstance(ctx).getReadDaoSession().getUserEntityDao();
        // Newest first gives Bob (3), Cara (2), Annie (1): the read session sees the rename, and
        // CreateTime survived the update.
        assertEquals("Bob,Cara,Annie", names(read.queryBuilder().orderDesc(UserEntityDao.Properties.CreateTime).list()));
        assertEquals("Bob,Annie", names(read.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq("A"))
                .orderDesc(UserEntityDao.Properties.CreateTime).list()));
        // Within login A, only Bob's phone contains 139.
        assertEquals("Bob", names(search(read, "A", "139")));
        // Only the new name Annie contains nni.
        assertEquals("Annie", names(search(read, "A", "nni")));
        // Bob is under login A only, so this finds nothing and names gives an empty string.
        assertEquals("", names(search(read, "B", "Bob")));
        // No login filter here: 0003 occurs only in Cara's phone.
        assertEquals("Cara", names(read.queryBuilder().whereOr(UserEntityDao.Properties.Phone.like("%0003%"),
                UserEntityDao.Properties.Name.like("%0003%")).orderDesc(UserEntityDao.Properties.CreateTime).list()));
        dao.delete(anna);
        assertEquals("Bob,Cara", names(read.queryBuilder().orderDesc(UserEntityDao.Properties.CreateTime).list()));

        // A custom mode and its stages, saved as ModeMenuListFragment does, then re-saved (delete + insert InTx).
        DaoSession session = DBManager.getInstance(ctx).getWriteDaoSession();
        MagnetismCustomEntity mode = new MagnetismCustomEntity();
        mode.setLoginPhone("A");
        mode.setThyristorRate(12.5f);
        mode.setCreateDate(new Date(5000));
        // insert returns the new row id, which the stages store as their CustomModeId.
        long modeId = session.getMagnetismCustomEntityDao().insert(mode);
        MagnetismCustomStageEntityDao stages = session.getMagnetismCustomStageEntityDao();
        stages.insertInTx(Arrays.asList(stage(modeId, 4), stage(modeId, 8)));
        List<MagnetismCustomStageEntity> saved = stages.queryBuilder()
                .where(MagnetismCustomStageEntityDao.Properties.CustomModeId.eq(modeId)).list();
        assertEquals(2, saved.size());
        // Re-save: both old stages are deleted in one transaction, then a single rate-6 stage goes
        // in.
        stages.deleteInTx(saved);
        stages.insertInTx(Arrays.asList(stage(modeId, 6)));

        DaoSession r = DBManager.getInstance(ctx).getReadDaoSession();
        List<MagnetismCustomStageEntity> now = r.getMagnetismCustomStageEntityDao().queryBuilder()
                .where(MagnetismCustomStageEntityDao.Properties.CustomModeId.eq(modeId)).list();
        // The read session now sees only the rate-6 stage for this mode.
        assertEquals(1, now.size());
        assertEquals(Integer.valueOf(6), now.get(0).getRate());
        // This is the newest mode of login A, and only one was saved; 12.5 is exact in a float, so
        // a zero delta holds.
        MagnetismCustomEntity back = r.getMagnetismCustomEntityDao().queryBuilder()
                .where(MagnetismCustomEntityDao.Properties.LoginPhone.eq("A"))
                .orderDesc(MagnetismCustomEntityDao.Properties.CreateDate).list().get(0);
        assertEquals(12.5f, back.getThyristorRate(), 0f);
        assertEquals(5000, back.getCreateDate().getTime());
    }

    @Test
    public void upgradeFromAnOlderSchemaKeepsTheListedTablesRows() {
        // Created before DBManager opens anything in this test, under the name the test expects
        // DBManager to use.
        File file = ctx.getDatabasePath("pelvic_floor_inner_pad_db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // MOBILE and PASSWORD must exist in the new table too; GONE is copied back only if the new
        // table has it, and columns the old table lacks start as null.
        old.execSQL("CREATE TABLE \"LOGIN_ENTITY\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"MOBILE\" TEXT, \"PASSWORD\" TEXT, \"GONE\" TEXT)");
        old.execSQL("INSERT INTO \"LOGIN_ENTITY\" VALUES (?, ?, ?, ?)", new Object[]{7, "13800000001", "md5", "x"});
        old.execSQL("CREATE TABLE \"MAGNETISM_CUSTOM_STAGE_ENTITY\" (\"_id\" INTEGER PRIMARY KEY, \"CUSTOM_MODE_ID\" INTEGER, \"RATE\" INTEGER)");
        old.execSQL("INSERT INTO \"MAGNETISM_CUSTOM_STAGE_ENTITY\" VALUES (?, ?, ?)", new Object[]{3, 9, 4});
        old.execSQL("CREATE TABLE \"USER_ENTITY\" (\"_id\" INTEGER PRIMARY KEY, \"NAME\" TEXT, \"CREATE_TIME\" INTEGER)");
        old.execSQL("INSERT INTO \"USER_ENTITY\" VALUES (?, ?, ?)", new Object[]{1, "Anna", 1L});
        // Below DaoMaster.SCHEMA_VERSION, so an open helper at the current version runs onUpgrade
        // rather than onCreate.
        old.setVersion(DaoMaster.SCHEMA_VERSION - 1);
        // Closed so that DBManager opens the finished file on its own connection.
        old.close();

        DaoSession session = DBManager.getInstance(ctx).getWriteDaoSession();
        LoginEntity login = session.getLoginEntityDao().queryBuilder()
                .where(LoginEntityDao.Properties.Mobile.eq("13800000001")).unique();
        assertEquals(Long.valueOf(7), login.getId());
        assertEquals("md5", login.getPassword());
        // The old table had no nickname column, so the restored row holds null there.
        assertNull(login.getNickname());
        MagnetismCustomStageEntity stage = session.getMagnetismCustomStageEntityDao().load(3L);
        assertEquals(Long.valueOf(9), stage.getCustomModeId());
        assertEquals("Anna", session.getUserEntityDao().load(1L).getName());
        // the recreated tables are complete: a row with every column goes in
        assertEquals(8, session.getLoginEntityDao().insert(new LoginEntity(null, "1", "p", "n", "1", 0, 1, new Date())));
    }

    /**
     * Returns rows of one login phone whose phone or name contains text, newest first; text goes
     * into LIKE unescaped, so a % or _ in it matches as a wildcard.
     */
    private static List<UserEntity> search(UserEntityDao dao, String loginPhone, String text) {
        return dao.queryBuilder().where(UserEntityDao.Properties.LoginPhone.eq(loginPhone))
                .whereOr(UserEntityDao.Properties.Phone.like("%" + text + "%"), UserEntityDao.Properties.Name.like("%" + text + "%"))
                .orderDesc(UserEntityDao.Properties.CreateTime).list();
    }

    private static UserEntity user(String loginPhone, String name, String phone, long createTime) {
        UserEntity u = new UserEntity();
        u.setLoginPhone(loginPhone);
        u.setName(name);
        u.setPhone(phone);
        u.setCreateTime(createTime);
        return u;
    }

    private static MagnetismCustomStageEntity stage(long modeId, int rate) {
        MagnetismCustomStageEntity s = new MagnetismCustomStageEntity();
        s.setCustomModeId(modeId);
        s.setRate(rate);
        return s;
    }

    /**
     * Joins names in list order; an empty list gives the empty string.
     */
    private static String names(List<UserEntity> list) {
        List<String> n = new ArrayList<>();
        for (UserEntity u : list) {
            n.add(u.getName());
        }
        return String.join(",", n);
    }
}
