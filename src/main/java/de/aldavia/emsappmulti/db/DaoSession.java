/*
 * Builds one DAO per table from a shared config map and registers each under its entity class, so
 * generic session calls on a Konferenz or KonfObjectCache reach the matching DAO. The identity
 * scope is set up on a clone of each config rather than on the map's entry, giving this session
 * its own entity cache, and clear() empties both caches.
 */
package de.aldavia.emsappmulti.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig konferenzDaoConfig;
    private final DaoConfig konfObjectCacheDaoConfig;

    private final KonferenzDao konferenzDao;
    private final KonfObjectCacheDao konfObjectCacheDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold entries for both DAO classes; a missing one makes get return null and
        // the clone call throw a NullPointerException.
        konferenzDaoConfig = daoConfigMap.get(KonferenzDao.class).clone();
        konferenzDaoConfig.initIdentityScope(type);

        konfObjectCacheDaoConfig = daoConfigMap.get(KonfObjectCacheDao.class).clone();
        konfObjectCacheDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have their identity scopes, so each DAO
        // starts with its session's cache.
        konferenzDao = new KonferenzDao(konferenzDaoConfig, this);
        konfObjectCacheDao = new KonfObjectCacheDao(konfObjectCacheDaoConfig, this);

        registerDao(Konferenz.class, konferenzDao);
        registerDao(KonfObjectCache.class, konfObjectCacheDao);
    }
    
    /**
     * Emptying the caches means later loads build fresh objects instead of handing back cached
     * instances.
     */
    public void clear() {
        konferenzDaoConfig.getIdentityScope().clear();
        konfObjectCacheDaoConfig.getIdentityScope().clear();
    }

    public KonferenzDao getKonferenzDao() {
        return konferenzDao;
    }

    public KonfObjectCacheDao getKonfObjectCacheDao() {
        return konfObjectCacheDao;
    }

}
