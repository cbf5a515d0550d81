/*
 * Exercises BelvolixDaoUtil against the Belvolix-DB file under Robolectric: per-day read counting
 * next to the Cards log, the single module row, and upgrading a hand-built version-1 database
 * while keeping its rows. Before each test the library's whole folder is removed so initDatabase
 * has to create everything anew, and after each test the open database is closed so the next test
 * can delete the file and reopen it. Every test calls initDatabase before its first query.
 */
package com.lorrera.greendao.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.greendao.entry.CardReadCount;
import com.lorrera.greendao.entry.Cards;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The library's database through BelvolixDaoUtil. */
@RunWith(RobolectricTestRunner.class)
public class BelvolixDaoUtilTest {
    /**
     * Folder holding the Belvolix-DB file; its parent is the folder wiped before every test.
     */
    private final File dir = new File(LibraryConstants.SQLITE_FILE_DIR);
    private final BelvolixDaoUtil dao = BelvolixDaoUtil.getInstance();

    @Before
    public void freshDevice() {
        // Removing the parent folder too means initDatabase must create the whole path, as on a
        // device where the library never ran.
        delete(dir.getParentFile());
    }

    @After
    public void closeDb() {
        // Closing releases the file before the next test deletes it; the null check lets this hook
        // run even where no database was opened.
        if (dao.getDb() != null) {
            dao.getDb().close();
        }
    }

    @Test
    public void readsAreStoredAndCountedPerDay() throws Exception {
        BelvolixDaoUtil.initDatabase(RuntimeEnvironment.getApplication());
        assertTrue(new File(dir, "Belvolix-DB").isFile());
        // Five reads of types 1, 2, 2, 5 and X: the asserts below expect 1 to count as JC, 2 as
        // FJ, 5 as SFZ, none as CT, and all five, X included, to be kept as Cards rows in
        // insertion order.
        for (String type : new String[]{"1", "2", "2", "5", "X"}) {
            dao.addReadCardData(new CardInfo("no", type));
            Thread.sleep(2); // a Cards row's id is the time in ms
        }
        // The day key is yyyyMMdd of today, which must match the date addReadCardData files the
        // counts under.
        CardReadCount today = dao.queryCardRead(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        assertEquals(1, today.getCARD_JC());
        assertEquals(2, today.getCARD_FJ());
        assertEquals(0, today.getCARD_CT());
        assertEquals(1, today.getCARD_SFZ());
        assertEquals(5, dao.queryCards().size());
        assertEquals("X", dao.queryCards().get(4).getCardTyp());

        // deleteCardRead empties the Cards log but leaves the day counts alone: FJ is still 2
        // afterwards.
        dao.deleteCardRead();
        assertEquals(0, dao.queryCards().size());
        assertEquals(2, dao.queryCardRead(today.getCreDate()).getCARD_FJ());
        // A day without any reads gives null, not a row of zeros.
        assertNull(dao.queryCardRead("19990101"));
    }

    @Test
    public void moduleInfoKeepsOneRow() {
        BelvolixDaoUtil.initDatabase(RuntimeEnvironment.getApplication());
        // The second save replaces the first, so the table keeps one row holding the latest module
        // list and hex info.
        dao.saveModuleAndHexInfo("A,B,C", "v1");
        dao.saveModuleAndHexInfo("D2,E,D1,A,B,C", "v2");
        assertEquals(1, dao.getDaoSession().getModulesTableDao().loadAll().size());
        assertEquals("D2,E,D1,A,B,C", dao.getModules().getModule());
        assertEquals("v2", dao.getModules().getHexInfo());
        dao.deleteModules();
        assertNull(dao.getModules());
    }

    @Test
    public void olderDatabaseIsUpgradedWithItsRows() {
        // The folder is made by hand because SQLiteDatabase.openOrCreateDatabase does not create
        // missing directories.
        dir.mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(dir, "Belvolix-DB"), null);
        // Version-1 schema: CARD_READ_COUNT holds only the FJ and JC counts plus an extra OLD
        // column, and CARDS has no creation-time column; row 7 below stores a NULL JC count.
        old.execSQL("CREATE TABLE \"CARD_READ_COUNT\" (\"_id\" INTEGER PRIMARY KEY NOT NULL,\"CRE_DATE\" TEXT,"
                + "\"CARD__FJ\" INTEGER,\"CARD__JC\" INTEGER,\"OLD\" TEXT)");
        old.execSQL("INSERT INTO CARD_READ_COUNT VALUES (7,'20240101',3,NULL,'x')");
        old.execSQL("CREATE TABLE \"CARDS\" (\"_id\" INTEGER PRIMARY KEY NOT NULL,\"CARD_TYP\" TEXT,\"CRE_DATE\" TEXT)");
        old.execSQL("INSERT INTO CARDS VALUES (11,'2','20240101')");
        // Marking the file as version 1 is what the test relies on to make initDatabase upgrade it
        // rather than build fresh tables.
        old.setVersion(1);
        old.close();

        BelvolixDaoUtil.initDatabase(RuntimeEnvironment.getApplication());
        assertNotNull(dao.getDaoSession());
        CardReadCount count = dao.queryCardRead("20240101");
        assertEquals(7, count.getId());
        assertEquals(3, count.getCARD_FJ());
        // The NULL JC count and the SFZ count, which version 1 lacked, both read back as 0, while
        // the id 7 and FJ value 3 survive unchanged.
        assertEquals(0, count.getCARD_JC());
        assertEquals(0, count.getCARD_SFZ());
        Cards card = dao.queryCards().get(0);
        assertEquals(11, card.getId());
        assertEquals("2", card.getCardTyp());
        // The old CARDS row keeps its id and type; its creation time, a column version 1 lacked,
        // comes back null.
        assertNull(card.getCreTime());
        // The module table did not exist in version 1, so this save only works if the upgrade
        // created it.
        dao.saveModuleAndHexInfo("A,B,C", "v1");
        assertEquals("v1", dao.getModules().getHexInfo());
        // No temporary tables may be left in the connection once the upgrade is done.
        try (Cursor temp = dao.getDb().rawQuery("SELECT name FROM sqlite_temp_master", null)) {
            assertEquals(0, temp.getCount());
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty folder; listFiles gives null
     * for a plain file or a missing path, which ends the recursion there.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
