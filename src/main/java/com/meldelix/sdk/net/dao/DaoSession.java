/*
 * Sets up a greenDAO session over one SQLite database holding a single DAO, for Request entities.
 */
package com.meldelix.sdk.net.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig requestDaoConfig;

    private final RequestDao requestDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so this session gets its own identity scope rather than sharing one with other
        // sessions built from the same map.
        requestDaoConfig = daoConfigMap.get(RequestDao.class).clone();
        requestDaoConfig.initIdentityScope(type);

        requestDao = new RequestDao(requestDaoConfig, this);

        registerDao(Request.class, requestDao);
    }
    
    /**
     * Empties the cache of loaded Request objects; table rows are not touched.
     */
    public void clear() {
        requestDaoConfig.getIdentityScope().clear();
    }

    public RequestDao getRequestDao() {
        return requestDao;
    }

}
