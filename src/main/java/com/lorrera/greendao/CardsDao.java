/*
 * greenDAO access for CARDS, a table with a long primary key and three nullable text columns: card
 * type, date and time. bindValues writes an entity's fields to statement indexes 1 to 4, and
 * readEntity reads them back from cursor positions offset to offset + 3, in the same order as the
 * Properties ordinals and createTable. A Cards object gets its id back from updateKeyAfterInsert
 * after an insert.
 */
package com.lorrera.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lorrera.greendao.entry.Cards;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CARDS".
*/
public class CardsDao extends AbstractDao<Cards, Long> {

    public static final String TABLENAME = "CARDS";

    /**
     * Properties of entity Cards.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position in query results and matches the comment beside
         * its column in createTable.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property CardTyp = new Property(1, String.class, "cardTyp", false, "CARD_TYP");
        public final static Property CreDate = new Property(2, String.class, "creDate", false, "CRE_DATE");
        public final static Property CreTime = new Property(3, String.class, "creTime", false, "CRE_TIME");
    }


    public CardsDao(DaoConfig config) {
        super(config);
    }
    
    public CardsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All three text columns accept NULL, and only _id is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CARDS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"CARD_TYP\" TEXT," + // 1: cardTyp
                "\"CRE_DATE\" TEXT," + // 2: creDate
                "\"CRE_TIME\" TEXT);"); // 3: creTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARDS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Cards entity) {
        // Reset bindings first, because a skipped null field below must bind as NULL instead of
        // keeping a value left over from an earlier entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        // Each string is bound only when it is non-null. After clearBindings, a null field is
        // stored as SQL NULL.
        String cardTyp = entity.getCardTyp();
        if (cardTyp != null) {
            stmt.bindString(2, cardTyp);
        }
 
        String creDate = entity.getCreDate();
        if (creDate != null) {
            stmt.bindString(3, creDate);
        }
 
        String creTime = entity.getCreTime();
        if (creTime != null) {
            stmt.bindString(4, creTime);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Cards entity) {
        // This mirrors the Database overload above for a raw Android statement, so keep both in
        // step.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String cardTyp = entity.getCardTyp();
        if (cardTyp != null) {
            stmt.bindString(2, cardTyp);
        }
 
        String creDate = entity.getCreDate();
        if (creDate != null) {
            stmt.bindString(3, creDate);
        }
 
        String creTime = entity.getCreTime();
        if (creTime != null) {
            stmt.bindString(4, creTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, read at offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Cards readEntity(Cursor cursor, int offset) {
        Cards entity = new Cards( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cardTyp
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // creDate
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // creTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Cards entity, int offset) {
        // Overwrites all four fields of the given instance, including its id.
        entity.setId(cursor.getLong(offset + 0));
        entity.setCardTyp(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Cards entity, long rowId) {
        // Stores the SQLite rowid in the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Cards entity) {
        // A null entity returns a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Cards entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
