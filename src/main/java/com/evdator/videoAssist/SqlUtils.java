/*
 * Runs table maintenance on the db connection: renaming, dropping, counting rows and checking
 * existence, with every exception turned into false or -1.
 */
package com.evdator.videoAssist;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SqlUtils {
	protected SQLiteDatabase db;


	/**
	 * Check to see if the file exists given a full path.
	 */
	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	public boolean renameTable(String tableName, String newTableName) {
		try {
			db.execSQL("alter table " + tableName + " rename  to "
					+ newTableName);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public boolean deleteTable(String tableName) {
		try {
			db.execSQL("drop table if exists " + tableName + "");
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public int recordCount(String tableName) {
		try {
			Cursor cur = db.rawQuery("select count(*) from " + tableName, null);
			cur.moveToFirst();
			int count = cur.getInt(0);
			cur.close();
			return count;
		} catch (Exception e) {
			// -1 marks any failure, keeping it apart from a real count of 0.
			return -1;
		}
	}

	public boolean tableExists(String tableName) {
		// A failing count query, such as one on a missing table, means no table; an empty table
		// still counts as existing.
		int count = recordCount(tableName);
		return count >= 0;
	}
}
