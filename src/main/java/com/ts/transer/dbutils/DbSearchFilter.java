/*
 * Keeps one search filter per user in a private SQLite database, holding gender, location ids and
 * names, an age range and a verified flag. The constructor opens a writable connection through the
 * nested open helper, which creates the searchfilter_info table, and all methods share it until
 * closeDb. insertSearchFilter adds a user's row only when none exists, selectInfoByUserId reads it
 * back, and updateInfoByUserId overwrites an existing row in place, so callers insert once and
 * then update.
 */
package com.ts.transer.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ts.transer.model.SearchFilterInfo;

import java.util.ArrayList;
import java.util.List;

public class DbSearchFilter {

	private SqlLitesHelper helper;
	private SQLiteDatabase db;

	private DbSearchFilter instance = null;

	public DbSearchFilter(Context context) {
		helper = new SqlLitesHelper(context);
		db = helper.getWritableDatabase();
	}

	public void closeDb() {
		db.close();
		helper.close();
	}

	public DbSearchFilter getInstance(Context context) {
		if (instance == null) {
			instance = new DbSearchFilter(context);
		}
		return instance;
	}
	
	/**
	 * Returns true both when a new row is committed and when a row for this user already exists; a
	 * failed insert or an exception, such as a null string field rejected by bindString, gives
	 * false.
	 */
	public boolean insertSearchFilter(SearchFilterInfo model) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String querySql = "select * from searchfilter_info where (user_id = ?)";
			cursor = db.rawQuery(querySql, new String[]{String.valueOf(model.user_id)});
			// only insert when no row exists for this user yet
			if(!cursor.moveToFirst()) {
				List<SearchFilterInfo> list = new ArrayList<SearchFilterInfo>();
				list.add(model);
				String savesql = "insert into searchfilter_info (user_id,gender,country_id,country_name,country_iso,state_id,state_name,city_id,city_name,filter_min_age,filter_max_age,verified) values(?,?,?,?,?,?,?,?,?,?,?,?)";
				SQLiteStatement stat = db.compileStatement(savesql);
				db.beginTransaction();
				for (SearchFilterInfo m : list) {
					stat.bindLong(1, m.user_id);
					stat.bindString(2, m.gender);
					stat.bindString(3, m.country_id);
					stat.bindString(4, m.country_name);
					stat.bindString(5, m.country_iso);
					stat.bindString(6, m.state_id);
					stat.bindString(7, m.state_name);
					stat.bindString(8, m.city_id);
					stat.bindString(9, m.city_name);
					stat.bindLong(10, m.filter_min_age);
					stat.bindLong(11, model.filter_max_age);
					stat.bindLong(12, model.verified);
					// Returning here skips setTransactionSuccessful, so the endTransaction in
					// finally rolls the insert back.
					if (stat.executeInsert() < 0) {
						return false;
					}
				}
				this.db.setTransactionSuccessful();
				result = true;
			}else {
				// The stored filter is left unchanged here; changing it goes through
				// updateInfoByUserId.
				return true;
			}
		} catch (Exception e) {

		} finally {
			try {
				if (this.db != null) {
					this.db.endTransaction();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
		
	/**
	 * Returns null when no row matches or the query fails; if several rows share the user_id, the
	 * loop keeps overwriting model, so the last row read is returned.
	 */
	public SearchFilterInfo selectInfoByUserId(int user_id) {
		SearchFilterInfo model = null;
		Cursor cursor = null;
		try {
			String querySql = "select * from searchfilter_info where (user_id = ?)";
			cursor = db.rawQuery(querySql, new String[]{String.valueOf(user_id)});
			while (cursor.moveToNext()) {
				model = new SearchFilterInfo();
				// Index 0 is _id; indices 1 to 12 follow the column order of the CREATE TABLE
				// statement.
				model.user_id = cursor.getInt(1);
				model.gender = cursor.getString(2);
				model.country_id = cursor.getString(3);
				model.country_name = cursor.getString(4);
				model.country_iso = cursor.getString(5);
				model.state_id = cursor.getString(6);
				model.state_name = cursor.getString(7);
				model.city_id = cursor.getString(8);
				model.city_name = cursor.getString(9);
				model.filter_min_age = cursor.getInt(10);
				model.filter_max_age = cursor.getInt(11);
				model.verified = cursor.getInt(12);
			}
		} catch(Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return model;
	}
	
	/**
	 * Changes only an existing row: with no row for this user_id nothing is written, and
	 * exceptions are caught here rather than passed to the caller.
	 */
	public void updateInfoByUserId(SearchFilterInfo model) {
		Cursor cursor = null;
		try {
			final String UpdateSql = "update searchfilter_info set gender = ?,country_id = ?,country_name = ?,country_iso = ?,state_id = ?,state_name = ?,city_id = ?,city_name = ?,filter_min_age = ?,filter_max_age = ?,verified = ? where user_id = ?";
			// Numbers are passed as text, for example filter_min_age 18 as "18", and the INTEGER
			// affinity of those columns makes SQLite store them as integers. The argument order
			// must match the placeholders, with user_id last for the where clause.
			db.execSQL(UpdateSql, new String[] { 
					model.gender, model.country_id, model.country_name,
					model.country_iso, model.state_id, model.state_name, model.city_id,
					model.city_name, String.valueOf(model.filter_min_age), String.valueOf(model.filter_max_age), String.valueOf(model.verified),
					String.valueOf(model.user_id) });
			
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	private class SqlLitesHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "com_ts_transer_searchfilter_db";
		private static final int DB_VERSION = 1;

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String savesql = "CREATE TABLE IF NOT EXISTS searchfilter_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER,gender text,country_id text,country_name text,country_iso text,state_id text,state_name text,city_id text,city_name text,filter_min_age INTEGER,filter_max_age INTEGER,verified INTEGER)";
			db.execSQL(savesql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it empty, discarding every stored
			// filter.
			dropTable(db);
			onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {
			String sql = "DROP TABLE IF EXISTS searchfilter_info";
			db.execSQL(sql);
		}

	}
}
