/*
 * Connects the three DAOs to one database. For each table, the constructor clones that DAO's
 * config from the shared map, gives the copy an identity scope of the requested type, builds the
 * DAO with it and registers the DAO under its entity class. The getters return those same
 * instances, and clear() empties all three identity caches.
 */
package com.lorrera.greendao;

import com.lorrera.greendao.entry.CardReadCount;
import com.lorrera.greendao.entry.Cards;
import com.lorrera.greendao.entry.ModulesTable;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These configs belong to this session alone and hold its identity caches.
     */
    private final DaoConfig cardReadCountDaoConfig;
    private final DaoConfig cardsDaoConfig;
    private final DaoConfig modulesTableDaoConfig;

    private final CardReadCountDao cardReadCountDao;
    private final CardsDao cardsDao;
    private final ModulesTableDao modulesTableDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must contain an entry for each of the three DAO classes, or get() returns null
        // and the constructor throws NullPointerException. Cloning gives this session its own
        // cache instead of sharing one with other sessions built from the same map.
        cardReadCountDaoConfig = daoConfigMap.get(CardReadCountDao.class).clone();
        cardReadCountDaoConfig.initIdentityScope(type);

        cardsDaoConfig = daoConfigMap.get(CardsDao.class).clone();
        cardsDaoConfig.initIdentityScope(type);

        modulesTableDaoConfig = daoConfigMap.get(ModulesTableDao.class).clone();
        modulesTableDaoConfig.initIdentityScope(type);

        // The configs must be fully set up before this point, because each DAO keeps the config it
        // is given.
        cardReadCountDao = new CardReadCountDao(cardReadCountDaoConfig, this);
        cardsDao = new CardsDao(cardsDaoConfig, this);
        modulesTableDao = new ModulesTableDao(modulesTableDaoConfig, this);

        // Registering lets the session's generic entity methods find the right DAO from an
        // entity's class.
        registerDao(CardReadCount.class, cardReadCountDao);
        registerDao(Cards.class, cardsDao);
        registerDao(ModulesTable.class, modulesTableDao);
    }
    
    public void clear() {
        // After this runs, later loads read rows from the database again instead of returning
        // cached objects.
        cardReadCountDaoConfig.clearIdentityScope();
        cardsDaoConfig.clearIdentityScope();
        modulesTableDaoConfig.clearIdentityScope();
    }

    public CardReadCountDao getCardReadCountDao() {
        return cardReadCountDao;
    }

    public CardsDao getCardsDao() {
        return cardsDao;
    }

    public ModulesTableDao getModulesTableDao() {
        return modulesTableDao;
    }

}
