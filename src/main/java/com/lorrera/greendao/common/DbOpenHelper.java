/*
 * Opens the greenDAO database and replaces the inherited upgrade behaviour. When the schema
 * version rises, the read records, daily counts and modules tables are migrated through
 * MigrationHelper.
 */
package com.lorrera.greendao.common;

import android.content.Context;

import com.lorrera.greendao.CardReadCountDao;
import com.lorrera.greendao.CardsDao;
import com.lorrera.greendao.DaoMaster;
import com.lorrera.greendao.ModulesTableDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;

public class DbOpenHelper extends DaoMaster.DevOpenHelper {
    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            // The cast requires the helper to hand over a StandardDatabase.
            MigrationHelper.migrate((StandardDatabase) db, CardReadCountDao.class, CardsDao.class,ModulesTableDao.class);
        }
    }
}
