/*
 * greenDAO access for CARD_READ_COUNT, a table with a long primary key, a nullable text date and
 * five NOT NULL integer columns. Entities are written through bindValues and read back through
 * readEntity. The Property ordinal n, the cursor position offset + n and the bind index n + 1 all
 * refer to the same column, so those three, together with createTable, must be changed together.
 * DaoSession constructs this DAO from a cloned config and registers it for CardReadCount.
 */
package com.lorrera.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lorrera.greendao.entry.CardReadCount;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CARD_READ_COUNT".
*/
public class CardReadCountDao extends AbstractDao<CardReadCount, Long> {

    /**
     * This name must match the table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "CARD_READ_COUNT";

    /**
     * Properties of entity CardReadCount.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in query results, and the last is the SQL
         * column name. For the card fields the SQL name differs from the Java name (CARD_FJ is
         * stored as CARD__FJ), so queries should go through these constants.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property CreDate = new Property(1, String.class, "creDate", false, "CRE_DATE");
        public final static Property CARD_FJ = new Property(2, int.class, "CARD_FJ", false, "CARD__FJ");
        public final static Property CARD_JC = new Property(3, int.class, "CARD_JC", false, "CARD__JC");
        public final static Property CARD_CT = new Property(4, int.class, "CARD_CT", false, "CARD__CT");
        public final static Property CARD_SCAN = new Property(5, int.class, "CARD_SCAN", false, "CARD__SCAN");
        public final static Property CARD_SFZ = new Property(6, int.class, "CARD_SFZ", false, "CARD__SFZ");
    }


    public CardReadCountDao(DaoConfig config) {
        super(config);
    }
    
    public CardReadCountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set to true, running this against a database that already has the table
        // does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CARD_READ_COUNT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"CRE_DATE\" TEXT," + // 1: creDate
                "\"CARD__FJ\" INTEGER NOT NULL ," + // 2: CARD_FJ
                "\"CARD__JC\" INTEGER NOT NULL ," + // 3: CARD_JC
                "\"CARD__CT\" INTEGER NOT NULL ," + // 4: CARD_CT
                "\"CARD__SCAN\" INTEGER NOT NULL ," + // 5: CARD_SCAN
                "\"CARD__SFZ\" INTEGER NOT NULL );"); // 6: CARD_SFZ
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD_READ_COUNT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CardReadCount entity) {
        // Clearing first matters because a statement can be reused for the next entity. Otherwise
        // a null creDate would keep the previous entity's date at index 2 instead of becoming
        // NULL.
        stmt.clearBindings();
        // The key is always bound, so the entity's primitive id value is what gets stored in _id.
        stmt.bindLong(1, entity.getId());
 
        String creDate = entity.getCreDate();
        if (creDate != null) {
            stmt.bindString(2, creDate);
        }
        // The int values are widened to long for SQLite INTEGER columns, at bind indexes 3 to 7.
        stmt.bindLong(3, entity.getCARD_FJ());
        stmt.bindLong(4, entity.getCARD_JC());
        stmt.bindLong(5, entity.getCARD_CT());
        stmt.bindLong(6, entity.getCARD_SCAN());
        stmt.bindLong(7, entity.getCARD_SFZ());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CardReadCount entity) {
        // This overload binds the same values for a raw Android statement, so any change to it
        // must be copied to the Database overload above, and the reverse.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String creDate = entity.getCreDate();
        if (creDate != null) {
            stmt.bindString(2, creDate);
        }
        stmt.bindLong(3, entity.getCARD_FJ());
        stmt.bindLong(4, entity.getCARD_JC());
        stmt.bindLong(5, entity.getCARD_CT());
        stmt.bindLong(6, entity.getCARD_SCAN());
        stmt.bindLong(7, entity.getCARD_SFZ());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // This entity's columns start at offset, which is nonzero when the cursor holds other
        // tables' columns in front of them.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CardReadCount readEntity(Cursor cursor, int offset) {
        CardReadCount entity = new CardReadCount( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // creDate
            cursor.getInt(offset + 2), // CARD_FJ
            cursor.getInt(offset + 3), // CARD_JC
            cursor.getInt(offset + 4), // CARD_CT
            cursor.getInt(offset + 5), // CARD_SCAN
            cursor.getInt(offset + 6) // CARD_SFZ
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CardReadCount entity, int offset) {
        // Refills an existing instance in place, using the same column positions as the
        // constructor path above.
        entity.setId(cursor.getLong(offset + 0));
        entity.setCreDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCARD_FJ(cursor.getInt(offset + 2));
        entity.setCARD_JC(cursor.getInt(offset + 3));
        entity.setCARD_CT(cursor.getInt(offset + 4));
        entity.setCARD_SCAN(cursor.getInt(offset + 5));
        entity.setCARD_SFZ(cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(CardReadCount entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so the object carries its key after an
        // insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CardReadCount entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(CardReadCount entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
