/*
 * Wraps one greenDAO table DAO with Long keys and turns its calls into booleans, entities or
 * lists. update and delete catch any exception and report false, and insert reports false only for
 * a -1 row id. clean clears the cache of the session passed in, which DaoSession.clear limits to
 * FileBean objects.
 */
package com.galvania.tecordtotext.db;

import com.galvania.tecordtotext.db.gen.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.List;

/**
 * 单表增删改查
 */
public class CommonDaoUtils<T> {
    private final DaoSession daoSession;
    private final AbstractDao<T, Long> dao;

    public CommonDaoUtils(DaoSession daoSession, AbstractDao<T, Long> dao) {
        this.daoSession = daoSession;
        this.dao = dao;
    }

    public boolean insert(T entity) {
        // An exception thrown by insert is not caught here and reaches the caller.
        return dao.insert(entity) != -1;
    }

    public boolean update(T entity) {
        try {
            dao.update(entity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean delete(T entity) {
        try {
            dao.delete(entity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public T queryById(long id) {
        // Returns null when no row has this id.
        return dao.load(id);
    }

    public List<T> queryAll() {
        return dao.loadAll();
    }

    public List<T> queryByQueryBuilder(WhereCondition cond, WhereCondition... condMore) {
        return dao.queryBuilder().where(cond, condMore).list();
    }

    /**
     * 清除缓存，下次查询重新读取数据库
     */
    public void clean() {
        daoSession.clear();
    }
}
