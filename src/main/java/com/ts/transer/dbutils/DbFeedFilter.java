/*
 * Stores one search filter row per user in a private SQLite table, feedfilter_info, which the
 * inner helper creates. The constructor opens a writable database through that helper. Every query
 * method then runs on this shared handle, so closeDb must be the last call. insertSearchFilter
 * adds a row only when the user id has none. Later changes go through updateInfoByUserId, and
 * selectInfoByUserId reads the row back into a SearchFilterInfo.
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

public class DbFeedFilter {
	
	private DbFeedFilter instance = null;
	/**
	 * Owns the database file; closeDb closes it after the db handle.
	 */
	private SqlLitesHelper helper;
	private SQLiteDatabase db;
	
	public DbFeedFilter(Context context){
		helper = new SqlLitesHelper(context);
		// Opening the database here makes the helper run onCreate on first use, so the table
		// exists before any other method runs.
		db = helper.getWritableDatabase();
	}
	
	public void closeDb(){
		db.close();
		helper.close();
	}
	
	public DbFeedFilter getInstance(Context context){
		if (instance == null) {
			instance = new DbFeedFilter(context);
		}
		return instance;
	}
	
	public boolean insertSearchFilter(SearchFilterInfo model)
	{
		boolean ret = false;
		String sqlStr = "";
		Cursor cus = null;
		try {
			sqlStr = "select * from feedfilter_info where (user_id = ?)";
			cus = db.rawQuery(sqlStr, new String[] {String.valueOf(model.user_id)});
			// If a row for this user already exists, the method reports success. The stored row
			// stays as it is and the new values are not written, so callers must use
			// updateInfoByUserId to change it.
			if (cus.moveToFirst()) {
				ret = true;
				return ret;
			}
			// The list holds only this model, so the bind-and-insert loop below runs exactly once.
			List<SearchFilterInfo> list = new ArrayList<SearchFilterInfo>();
			list.add(model);
			sqlStr = "insert into feedfilter_info (user_id,gender,country_id,country_name,country_iso,state_id,state_name,city_id,city_name) values(?,?,?,?,?,?,?,?,?)";
			// Placeholders 1 to 9 follow the column order of the insert. user_id is bound as a
			// long and the rest as strings. A null string field makes bindString throw, and the
			// catch turns that into false.
			SQLiteStatement stat = db.compileStatement(sqlStr);
			db.beginTransaction();  
			for (SearchFilterInfo sub : list) {
				stat.bindLong(1, sub.user_id);
				stat.bindString(2, sub.gender);
				stat.bindString(3, sub.country_id);
				stat.bindString(4, sub.country_name);
				stat.bindString(5, sub.country_iso);
				stat.bindString(6, sub.state_id);
				stat.bindString(7, sub.state_name);
				stat.bindString(8, sub.city_id);
				stat.bindString(9, sub.city_name);
				// executeInsert returns the new row id, or -1 on failure. Returning here skips
				// setTransactionSuccessful, so the endTransaction call in finally rolls the insert
				// back.
				if (stat.executeInsert()<0) {
					return false;
				}
			}
			// Marking the transaction successful before endTransaction is what makes the finally
			// block commit rather than roll back.
			db.setTransactionSuccessful();
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		finally{
			try {
				if (db != null) {
					db.endTransaction();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cus != null) {
				cus.close();
			}
		}
		return ret;
	}
	
	public SearchFilterInfo selectInfoByUserId(int user_id)
	{
		SearchFilterInfo model = null;
		String sqlStr = "";
		Cursor cus = null;
		try {
			sqlStr = "select * from feedfilter_info where (user_id = ?)";
			cus = db.rawQuery(sqlStr, new String[]{String.valueOf(user_id)});
	        // Cursor index 0 is _id from select *, so the fields start at index 1 in
	        // table-creation order. If several rows match, the last one wins. No match, or a
	        // swallowed exception, leaves the result null.
	        while (cus.moveToNext()) {
	        	model = new SearchFilterInfo();
	        	model.user_id = cus.getInt(1);
	        	model.gender = cus.getString(2);
	        	model.country_id = cus.getString(3);
	        	model.country_name = cus.getString(4);
	        	model.country_iso = cus.getString(5);
	        	model.state_id = cus.getString(6);
	        	model.state_name = cus.getString(7);
	        	model.city_id = cus.getString(8);
	        	model.city_name = cus.getString(9);
	        }
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
		return model;
	}
	
	public void updateInfoByUserId(SearchFilterInfo model)
	{
		String sqlStr = "";
		Cursor cus = null;
		try {
			// Rewrites every filter column of the row matching model.user_id. If no row matches,
			// nothing changes and no error is raised. Exceptions are swallowed, so the caller
			// cannot tell whether the update succeeded.
			sqlStr = "update feedfilter_info set gender = ?,country_id = ?,country_name = ?,country_iso = ?,state_id = ?,state_name = ?,city_id = ?,city_name = ? where user_id = ?";
			db.execSQL(sqlStr, new String[]{model.gender,model.country_id,model.country_name,model.country_iso,model.state_id,
										    model.state_name,model.city_id,model.city_name,String.valueOf(model.user_id)});
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
	}
	
	private class SqlLitesHelper extends SQLiteOpenHelper{

		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "com_ts_transer_feedfilter_db";
		
		public SqlLitesHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			// _id is the autoincrement key. user_id has no unique constraint, so one row per user
			// depends only on the check in insertSearchFilter.
			String sqlStr = "CREATE TABLE IF NOT EXISTS feedfilter_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
					        "user_id INTEGER,gender text,country_id text,country_name text,country_iso text,state_id text,state_name text,city_id text,city_name text)";
			database.execSQL(sqlStr);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// An upgrade drops the table with every stored filter and recreates it empty; rows are
			// not migrated.
			dropTable(database);
			onCreate(database);
		}
		
		private void dropTable(SQLiteDatabase db)
		{
			String sqlStr = "DROP TABLE IF EXISTS feedfilter_info";
			db.execSQL(sqlStr);
		}
	}
}
