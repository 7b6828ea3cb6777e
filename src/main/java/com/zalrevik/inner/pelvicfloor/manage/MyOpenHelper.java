/*
 * Opens the app's greenDAO database and migrates it, keeping stored rows, when the schema version
 * rises. onUpgrade hands twelve DAO classes to MigrationHelper. MigrationHelper saves their rows,
 * calls the listener below to drop and recreate the tables, then restores the saved rows into the
 * new layout.
 */
package com.zalrevik.inner.pelvicfloor.manage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoMaster;
import com.zalrevik.inner.pelvicfloor.greendao.gen.LoginEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismCustomStageEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanCourseEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.MagnetismPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ProjectEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ProjectPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockCureEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockCureItemEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockModuleEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.ShockPlanEntityDao;
import com.zalrevik.inner.pelvicfloor.greendao.gen.UserEntityDao;
import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * Called by the platform when the stored version is below the schema version. oldVersion and
     * newVersion are not read, so every upgrade runs the same full migration.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                // Recreates every generated table, passing on the flag MigrationHelper chooses.
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                // Drops every generated table; rows come back only for the tables of the DAO
                // classes listed after the listener.
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, ProjectEntityDao.class, ProjectPlanEntityDao.class, ShockCureEntityDao.class, ShockCureItemEntityDao.class,
                ShockModuleEntityDao.class, ShockPlanEntityDao.class, UserEntityDao.class, MagnetismPlanEntityDao.class,
                MagnetismPlanCourseEntityDao.class, MagnetismCustomEntityDao.class, MagnetismCustomStageEntityDao.class,
                LoginEntityDao.class);

    }
}
