/*
 * Redirects the database files of a wrapped Context into a chosen directory, so a helper built on
 * it opens its file there. getDatabasePath creates that directory and an empty file if needed, and
 * both openOrCreateDatabase overloads open that file directly.
 */
package com.lorrera.greendao.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class DatabaseContext extends ContextWrapper {

	/**
	 * Static, so the last non-empty path given to any instance applies to all of them.
	 */
	public static String dbPath = "";

	public DatabaseContext(Context base, String databasePath) {
		super(base);
		// An empty or null path leaves the previous value in place.
		if (!TextUtils.isEmpty(databasePath)) {
			dbPath = databasePath;
		}
	}

	public File getDatabasePath(String name) {
		File dir = new File(dbPath);
		// mkdirs also creates the missing parents, such as Belvolix on a fresh device.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dbPath, name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		SQLiteDatabase result = null;
		try {
			// mode and factory are ignored, and null is returned if opening fails.
			result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

		SQLiteDatabase result = null;
		try {
			// errorHandler is ignored as well, so this overload behaves like the one above.
			result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
