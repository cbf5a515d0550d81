/*
 * Keeps a process-wide greenDAO session over one SQLite database and wraps the reads and writes
 * for three tables: one row per card read, one row of per-type read counts per day, and a single
 * row of module and hex info. initDatabase must run first, because every method reaches the tables
 * through the static session it sets. Until then, getDaoSession returns null. addReadCardData
 * inserts the read record and then updates that day's counts with the same timestamp and date
 * string. Most methods catch and print exceptions, but addReadCardData and queryCards let them
 * propagate.
 */
package com.lorrera.greendao.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belvolix.cardlibrary.card.vo.CardInfo;
import com.lorrera.card.util.LibraryConstants;
import com.lorrera.card.util.LoggerUtil;
import com.lorrera.greendao.CardReadCountDao;
import com.lorrera.greendao.DaoMaster;
import com.lorrera.greendao.DaoSession;
import com.lorrera.greendao.entry.CardReadCount;
import com.lorrera.greendao.entry.Cards;
import com.lorrera.greendao.entry.ModulesTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * <h2>用于GreenDao数据库的增删改查</h2>
 * 
 */
public class BelvolixDaoUtil {
	private BelvolixDaoUtil() {
	}

	

	private static class SingletonLoader {
		private static final BelvolixDaoUtil INSTANCE = new BelvolixDaoUtil();
	}

	public static BelvolixDaoUtil getInstance() {
		return SingletonLoader.INSTANCE;
	}

	/**
	 * Static, so every caller of getInstance shares the one session that initDatabase builds.
	 */
	private static DaoSession mDaoSession;

	private static SQLiteDatabase db;

	/**
	 * 添加一张表记录
	 *
	 * @param cardInfo
	 */
	public void addReadCardData(CardInfo cardInfo) {
		// The millisecond timestamp is the Cards primary key, and it also becomes the
		// CardReadCount key when this is the first read of the day.
		long timeMillis = new Date().getTime();
		String yyyyMMdd = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
		String HHmmss = new SimpleDateFormat("HHmmss").format(new Date());
		String cardType = cardInfo.getCardType();
		Cards cards = new Cards(timeMillis, cardType, yyyyMMdd, HHmmss);
		// The read record is stored before the counts change, so if counting fails the Cards row
		// is still kept.
		getDaoSession().getCardsDao().insert(cards);
		LoggerUtil.i("statisticReadCard");
//		 统计读卡数目
		statisticReadCard(timeMillis, yyyyMMdd, cardType);
	}




	/**
	 * 进行读卡成功后的 数目统计
	 * @param id 新建统计记录的id
	 * @param yyyyMMdd 时间
	 * @param cardType 卡类型
	 */
	private void statisticReadCard(long id, String yyyyMMdd, String cardType) {
		try {
			LoggerUtil.i("date :"+yyyyMMdd);
			// Counts are grouped by the "yyyyMMdd" string alone, so the first row matching that
			// date is the one that is incremented.
			List<CardReadCount> list = getDaoSession().getCardReadCountDao().queryBuilder().where(CardReadCountDao.Properties.CreDate.eq(yyyyMMdd)).build().list();
            LoggerUtil.i("list :"+list.isEmpty());
			if (null!=list&&list.size()>0) {
				//存在有之前日期的表数据
				CardReadCount cardReadCount = list.get(0);
				// cardType must parse as an integer. A non-numeric value throws, and the catch
				// below skips the count, while a number outside 1 to 5 changes no counter.
				switch (Integer.parseInt(cardType)) {
					case 1:
						//接触非接触式
						cardReadCount.setCARD_JC(cardReadCount.getCARD_JC() + 1);
						break;
					case 2:
						//非接触式
						cardReadCount.setCARD_FJ(cardReadCount.getCARD_FJ() + 1);
						break;
					case 3:
						//接触式
						cardReadCount.setCARD_CT(cardReadCount.getCARD_CT() + 1);
						break;
					case 4:
						//扫码
						cardReadCount.setCARD_SCAN(cardReadCount.getCARD_SCAN() + 1);
						break;
					case 5:
						//身份证
						cardReadCount.setCARD_SFZ(cardReadCount.getCARD_SFZ() + 1);
						break;
				}
				// Example: if the day's row has CARD_FJ at 3 and cardType is "2", that row is
				// written back with CARD_FJ at 4.
				getDaoSession().getCardReadCountDao().update(cardReadCount);
			}else {
				//数据库字段无相同的日期数据
				CardReadCount newCardReadCount = new CardReadCount();
				newCardReadCount.setCreDate(yyyyMMdd);
                // The id is the same one used for the Cards row inserted just before.
                newCardReadCount.setId(id);
				switch (Integer.parseInt(cardType)) {
					case 1:
						//接触非接触式
						newCardReadCount.setCARD_JC(1);
						break;
					case 2:
						//非接触式
						newCardReadCount.setCARD_FJ(1);
						break;
					case 3:
						//接触式
						newCardReadCount.setCARD_CT(1);
						break;
					case 4:
						//扫码
						newCardReadCount.setCARD_SCAN(1);
						break;
					case 5:
						//身份证
						newCardReadCount.setCARD_SFZ(1);
						break;
				}
				// A type outside 1 to 5 still inserts a row for the date, with no counter set.
				getDaoSession().getCardReadCountDao().insert(newCardReadCount);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询cardReadCount表数据
	 *
	 * @param yyyyMMdd
	 * @return
	 */
	public CardReadCount queryCardRead(String yyyyMMdd) {
		try {
			// Returns the first row for that date, or null if none matches or the query throws.
			List<CardReadCount> list = getDaoSession().getCardReadCountDao().queryBuilder()
					.where(CardReadCountDao.Properties.CreDate.eq(yyyyMMdd)).build().list();
			if (null != list && list.size() > 0) {
				return list.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * @return 所有的读卡记录
	 */
	public List<Cards> queryCards() {
        // Not guarded, so it throws if initDatabase has not set the session.
        return getDaoSession().getCardsDao().loadAll();
	}

    /**
     * @desc:保存模块和hex信息到数据库
     */
    public void saveModuleAndHexInfo(String module,String hexInfo) {
        try {
            // The table is kept to one row: an existing first row is overwritten, and an empty
            // table gets a new row.
            List<ModulesTable> modulesTables = getDaoSession().getModulesTableDao().loadAll();

            if (null != modulesTables && !modulesTables.isEmpty()) {
                // A fresh object with the first row's id replaces every column of that row on
                // update.
                ModulesTable modulesTable = new ModulesTable();
                modulesTable.setId(modulesTables.get(0).getId());
                modulesTable.setHexInfo(hexInfo);
                modulesTable.setModule(module);
                getDaoSession().getModulesTableDao().update(modulesTable);
            }else {
                long timeMillis = new Date().getTime();
                ModulesTable modulesTable = new ModulesTable();
                // The current time in milliseconds becomes the key of the only row.
                modulesTable.setId(timeMillis);
                modulesTable.setHexInfo(hexInfo);
                modulesTable.setModule(module);
                getDaoSession().getModulesTableDao().insert(modulesTable);
            }
            LoggerUtil.i_file("执行模块信息插入数据库--");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取模块信息
     * @return
     */
    public ModulesTable getModules() {
        try {
            List<ModulesTable> modulesTables = getDaoSession().getModulesTableDao().loadAll();
            if (null != modulesTables&&modulesTables.size()>0) {
                // Returns the single stored row, or null when the table is empty or the load
                // fails.
                return modulesTables.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteModules(){
        try {
            // After this, the next saveModuleAndHexInfo takes the insert branch.
            getDaoSession().getModulesTableDao().deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * @param context 初始化数据库
	 */
	public static void initDatabase(Context context){
		DbOpenHelper helper = null;
		try {
			//数据库文件放在指定目录下
			helper = new DbOpenHelper(new DatabaseContext(context, LibraryConstants.SQLITE_FILE_DIR), "Belvolix-DB");
			// Opening for writing is what makes DbOpenHelper create the schema or run its upgrade.
			db = helper.getWritableDatabase();
			mDaoSession = new DaoMaster(db).newSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空单表所有数据
	 */
	public void deleteCardRead() {
		try {
            // Only the per-read records are removed, and the daily CardReadCount totals stay.
            getDaoSession().getCardsDao().deleteAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 获取mDaoSession
	 * @return DaoSession
	 */
	public DaoSession getDaoSession() {
		return mDaoSession;
	}
	
	/**
	 * 获取SQLiteDatabase
	 * 
	 * @return
	 */
	public SQLiteDatabase getDb() {

		return db;
	}

	
}
