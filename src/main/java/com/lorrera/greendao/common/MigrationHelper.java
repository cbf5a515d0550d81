package com.lorrera.greendao.common;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Upgrades the tables of the given DAOs to the current schema and keeps their rows. Each existing
 * table is copied to a temporary "<T>_TEMP", all tables are dropped and created again, and the
 * columns found in both the copy and the new table are copied back. Columns no longer in the
 * schema are lost. Meant to run inside the upgrade transaction, so a failure rolls everything back.
 */
public class MigrationHelper {

    @SafeVarargs
    public static void migrate(StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> copied = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            // DaoConfig gives the table name the DAO maps to, so any DAO class passed in can be
            // migrated.
            String table = new DaoConfig(db, daoClass).tablename;
            // Tables that are new in this version have nothing to keep.
            if (tableExists(db, table)) {
                // CREATE ... AS SELECT copies the rows and column names but no constraints, so
                // every old value is kept as it was. A temporary table lives in the connection's
                // temp schema.
                db.execSQL("CREATE TEMPORARY TABLE " + quote(table + "_TEMP") + " AS SELECT * FROM " + quote(table));
                copied.add(table);
            }
        }
        // All copies are made before anything is dropped.
        for (Class<?> daoClass : daoClasses) {
            callStatic(db, daoClass, "dropTable", true);
        }
        // Every table is created only after all of them are dropped. createTable runs with
        // ifNotExists false, so a table still present makes it throw, and that aborts the upgrade.
        for (Class<?> daoClass : daoClasses) {
            callStatic(db, daoClass, "createTable", false);
        }
        // Only tables that existed before are restored; a table that is new in this version stays
        // empty.
        for (String table : copied) {
            restore(db, table);
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds and the count alone
            // decides.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /** Calls the DAO's static dropTable(Database, boolean) or createTable(Database, boolean). */
    private static void callStatic(Database db, Class<?> daoClass, String method, boolean flag) {
        try {
            // getMethod finds only a public method with exactly the parameters Database and
            // primitive boolean. invoke with a null target works because the method is static.
            daoClass.getMethod(method, Database.class, boolean.class).invoke(null, db, flag);
        } catch (ReflectiveOperationException e) {
            // A missing method and an exception thrown inside the method (wrapped as
            // InvocationTargetException) both end here as an unchecked RuntimeException.
            throw new RuntimeException(daoClass.getSimpleName() + "." + method + " failed", e);
        }
    }

    /**
     * Copies the common columns back from "<T>_TEMP" and drops the copy. A NOT NULL column of the
     * new table gets 0, or '' for a text type, where it is new or where the old value is NULL;
     * greenDAO declares such columns with no DEFAULT, so a missing value would fail the insert.
     */
    private static void restore(Database db, String table) {
        String temp = table + "_TEMP";
        // Names are upper-cased with Locale.US because SQLite compares identifiers without case,
        // and under a locale such as Turkish the letter i would upper-case to a dotted capital and
        // fail to match.
        Set<String> oldColumns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(temp) + ")", null);
        try {
            while (cursor.moveToNext()) {
                oldColumns.add(cursor.getString(1).toUpperCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        StringBuilder into = new StringBuilder();
        StringBuilder select = new StringBuilder();
        List<Object> args = new ArrayList<>();
        // table_info columns: cid, name, type, notnull, dflt_value, pk.
        cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                boolean common = oldColumns.contains(name.toUpperCase(Locale.US));
                // fill marks NOT NULL columns that are not part of the primary key. A key column
                // is only ever copied from the old table, never given a default value.
                boolean fill = cursor.getInt(3) != 0 && cursor.getInt(5) == 0;
                // Skipped are columns that exist only in the new table and may hold NULL; the
                // insert leaves them NULL.
                if (!common && !fill) {
                    continue;
                }
                // A column declared with no type reads as '' here and so falls to the numeric 0
                // below.
                String type = cursor.isNull(2) ? "" : cursor.getString(2).toUpperCase(Locale.US);
                if (fill) {
                    // Only text types get ''; every other type, REAL and BLOB included, gets 0L.
                    // Example: a new NOT NULL column NAME TEXT gets '' and a new NOT NULL column
                    // COUNT INTEGER gets 0.
                    args.add(type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT") ? "" : (Object) 0L);
                }
                // into and select grow in step, one entry per kept column, so the nth inserted
                // column takes the nth selected expression. args follows the same order because
                // each value is added just as its ? is appended.
                into.append(into.length() > 0 ? ", " : "").append(quote(name));
                select.append(select.length() > 0 ? ", " : "")
                        .append(!fill ? quote(name) : common ? "COALESCE(" + quote(name) + ", ?)" : "?");
            }
        } finally {
            cursor.close();
        }
        db.execSQL("INSERT INTO " + quote(table) + " (" + into + ") SELECT " + select + " FROM " + quote(temp), args.toArray());
        // Dropping the copy here keeps a later migrate on the same connection from running into an
        // existing _TEMP table.
        db.execSQL("DROP TABLE " + quote(temp));
    }

    private static String quote(String identifier) {
        // Double quotes make the text an SQL identifier, and an embedded quote is doubled: a"b
        // becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
