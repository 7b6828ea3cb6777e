/*
 * Keeps one process-wide DBManager that owns a greenDAO open helper for a fixed database name and
 * hands out DaoSessions. Callers get the instance from getInstance, then call getWriteDaoSession
 * or getReadDaoSession. Each of those calls builds a new DaoMaster over the database the helper
 * opens, so sessions are not shared between calls.
 */
package com.zalrevik.inner.pelvicfloor.manage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoMaster;
import com.zalrevik.inner.pelvicfloor.greendao.gen.DaoSession;

public class DBManager {

    /**
     * Fixed file name, so every helper built here opens the same database.
     */
    private static final String dbName = "pelvic_floor_inner_pad_db";
    /**
     * DaoSession
     */
    private DaoSession mDaoSession;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 数据库
     */
    private SQLiteDatabase db;

    /**
     * 数据库开启工具类
     */
    private MyOpenHelper openHelper;

    private static DBManager mInstance;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public DBManager(Context context) {
        this.context = context;
        openHelper = new MyOpenHelper(context, dbName, null);
    }

    /**
     * 使用单例模式获取DBManager的对象
     */
    public static DBManager getInstance(Context context) {
        // Only the first call's context is kept; later calls get the same instance whatever
        // context they pass.
        if (mInstance == null) {
            synchronized (DBManager.class) {
                if (mInstance == null) {
                    mInstance = new DBManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取可读数据库
     */
    public SQLiteDatabase getReadableDatabase() {
        // The constructor always sets the helper, so this branch only matters if the field has
        // been cleared.
        if (openHelper == null) {
            openHelper = new MyOpenHelper(context, dbName, null);
        }
        return openHelper.getReadableDatabase();
    }

    /**
     * 获取可写数据库
     */
    public SQLiteDatabase getWritableDatabase() {
        if (openHelper == null) {
            openHelper = new MyOpenHelper(context, dbName, null);
        }
        db = openHelper.getWritableDatabase();
        return db;
    }

    /**
     * 获取可写数据库的DaoSession
     */
    public DaoSession getWriteDaoSession() {
        mDaoSession = new DaoMaster(getWritableDatabase()).newSession();
        return mDaoSession;
    }

    /**
     * 获取可读数据库的DaoSession
     */
    public DaoSession getReadDaoSession() {
        mDaoSession = new DaoMaster(getReadableDatabase()).newSession();
        return mDaoSession;
    }
}
