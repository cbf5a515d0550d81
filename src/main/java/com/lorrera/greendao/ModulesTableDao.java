/*
 * greenDAO access for MODULES_TABLE, a table with a long primary key and two nullable text
 * columns, module and hexInfo. Values go out through the two matching bindValues overloads at
 * indexes 1 to 3 and come back through readEntity at cursor positions offset to offset + 2. Those
 * positions, the Properties ordinals and createTable must stay aligned.
 */
package com.lorrera.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lorrera.greendao.entry.ModulesTable;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MODULES_TABLE".
*/
public class ModulesTableDao extends AbstractDao<ModulesTable, Long> {

    public static final String TABLENAME = "MODULES_TABLE";

    /**
     * Properties of entity ModulesTable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the result-column position used by readEntity, and the last argument is
         * the SQL column name.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Module = new Property(1, String.class, "module", false, "MODULE");
        public final static Property HexInfo = new Property(2, String.class, "hexInfo", false, "HEX_INFO");
    }


    public ModulesTableDao(DaoConfig config) {
        super(config);
    }
    
    public ModulesTableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id is NOT NULL, so both text fields may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MODULES_TABLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"MODULE\" TEXT," + // 1: module
                "\"HEX_INFO\" TEXT);"); // 2: hexInfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MODULES_TABLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ModulesTable entity) {
        // Clearing comes first so that a null field stays NULL instead of keeping a binding from
        // the previous entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        // Strings are bound only when they are non-null, at indexes 2 and 3.
        String module = entity.getModule();
        if (module != null) {
            stmt.bindString(2, module);
        }
 
        String hexInfo = entity.getHexInfo();
        if (hexInfo != null) {
            stmt.bindString(3, hexInfo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ModulesTable entity) {
        // This is the same sequence as the Database overload above and must match it if columns
        // change.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String module = entity.getModule();
        if (module != null) {
            stmt.bindString(2, module);
        }
 
        String hexInfo = entity.getHexInfo();
        if (hexInfo != null) {
            stmt.bindString(3, hexInfo);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets this read work when the entity's columns do not start at position 0 of the
        // cursor.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ModulesTable readEntity(Cursor cursor, int offset) {
        // NULL text columns become null fields. Reading the id with getLong gives 0 if _id were
        // ever NULL.
        ModulesTable entity = new ModulesTable( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // module
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // hexInfo
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ModulesTable entity, int offset) {
        // Updates the given instance in place instead of allocating a new one.
        entity.setId(cursor.getLong(offset + 0));
        entity.setModule(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHexInfo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ModulesTable entity, long rowId) {
        // After an insert, the entity is given SQLite's rowid as its id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ModulesTable entity) {
        // A null entity returns a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(ModulesTable entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
