/*
 * Creates the app's single database handle and hands out the FileBean table helper. getInstance
 * builds the store lazily from BaseApplication.application and rebuilds it if that context object
 * changes. The constructor opens a writable database at once, so the first call does disk work on
 * the calling thread.
 */
package com.galvania.tecordtotext.db;

import android.content.Context;

import com.elmemex.base.BaseApplication;
import com.galvania.tecordtotext.db.gen.DaoMaster;
import com.galvania.tecordtotext.db.gen.DaoSession;

/**
 * 数据库操作入口
 */
public class DaoUtilsStore {
    private static final String DB_NAME = "tecordtotext.db";
    /**
     * Declared volatile so that the double-checked null test in getInstance sees a fully built
     * instance.
     */
    private static volatile DaoUtilsStore instance;

    private final Context context;
    private final CommonDaoUtils<FileBean> fileDaoUtils;

    private DaoUtilsStore(Context context) {
        this.context = context;
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME) {
        };
        DaoSession daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        fileDaoUtils = new CommonDaoUtils<>(daoSession, daoSession.getFileBeanDao());
    }

    public static DaoUtilsStore getInstance() {
        Context context = BaseApplication.application;
        if (instance == null || instance.context != context) {
            synchronized (DaoUtilsStore.class) {
                if (instance == null || instance.context != context) {
                    instance = new DaoUtilsStore(context);
                }
            }
        }
        return instance;
    }

    public CommonDaoUtils<FileBean> getFileDaoUtils() {
        return fileDaoUtils;
    }
}
