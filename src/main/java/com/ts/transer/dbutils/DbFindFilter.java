/*
 * Stores one search filter row per user in the SQLite table findfilter_info. Besides location and
 * gender, each row holds a minimum age, a maximum age and an online flag, all kept as integers.
 * The constructor opens a writable handle through the inner helper, and all methods share it until
 * closeDb. insertSearchFilter writes a row only when the user has none. updateInfoByUserId
 * overwrites every column of that row, and selectInfoByUserId maps it back into a
 * SearchFilterInfo.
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

public class DbFindFilter {
	
	private DbFindFilter instance = null;
	private SqlLitesHelper helper;
	/**
	 * Shared by every method; valid from construction until closeDb closes it.
	 */
	private SQLiteDatabase db;
	
	public DbFindFilter(Context context){
		helper = new SqlLitesHelper(context);
		// Getting a writable database here makes the helper run onCreate on first use, so
		// findfilter_info exists before any query.
		db = helper.getWritableDatabase();
	}
	
	public void closeDb(){
		db.close();
		helper.close();
	}
	
	public DbFindFilter getInstance(Context context){
		if (instance == null) {
			instance = new DbFindFilter(context);
		}
		return instance;
	}
	
	public boolean insertSearchFilter(SearchFilterInfo model)
	{
		boolean ret = false;
		String sqlStr = "";
		Cursor cus = null;
		try {
			sqlStr = "select * from findfilter_info where (user_id = ?)";
			cus = db.rawQuery(sqlStr, new String[] {String.valueOf(model.user_id)});
			// An existing row for this user counts as success. Nothing is written, so new filter
			// values reach the table only through updateInfoByUserId.
			if (cus.moveToFirst()) {
				ret = true;
				return ret;
			}
			List<SearchFilterInfo> list = new ArrayList<SearchFilterInfo>();
			list.add(model);
			// Twelve placeholders follow the column list. Columns 1 to 9 match the feed filter
			// table, and 10 to 12 take the age range and online flag.
			sqlStr = "insert into findfilter_info (user_id,gender,country_id,country_name,country_iso,state_id,state_name,city_id,city_name,filter_min_age,filter_max_age,is_online) values(?,?,?,?,?,?,?,?,?,?,?,?)";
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
				// Placeholder 10 reads from the loop variable, while 11 and 12 read from model.
				// These are the same object, because the list holds only model.
				stat.bindLong(10, sub.filter_min_age);
				stat.bindLong(11, model.filter_max_age);
				stat.bindLong(12, model.is_online);
				// A result of -1 means the insert failed. Returning before
				// setTransactionSuccessful makes endTransaction in finally roll it back.
				if (stat.executeInsert()<0) {
					return false;
				}
			}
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
			sqlStr = "select * from findfilter_info where (user_id = ?)";
			cus = db.rawQuery(sqlStr, new String[]{String.valueOf(user_id)});
	        // Index 0 is the _id column, so user_id is at 1 and is_online at 12. When several rows
	        // match, the last one read is returned. A miss or a swallowed exception returns null.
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
	        	// The age bounds and is_online come back as ints from the INTEGER columns.
	        	model.filter_min_age = cus.getInt(10);
	        	model.filter_max_age = cus.getInt(11);
	        	model.is_online = cus.getInt(12);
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
			sqlStr = "update findfilter_info set gender = ?,country_id = ?,country_name = ?,country_iso = ?,state_id = ?,state_name = ?,city_id = ?,city_name = ?,filter_min_age = ?,filter_max_age = ?,is_online = ? where user_id = ?";
			// The three integer fields are passed as strings here. The INTEGER column affinity
			// converts numeric text such as "18" back into a number when it is stored.
			db.execSQL(sqlStr, new String[]{model.gender,model.country_id,model.country_name,model.country_iso,model.state_id,
										    model.state_name,model.city_id,model.city_name,String.valueOf(model.filter_min_age),String.valueOf(model.filter_max_age),String.valueOf(model.is_online),String.valueOf(model.user_id)});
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
		private static final String DB_NAME = "com_ts_transer_findfilter_db";
		
		public SqlLitesHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			// user_id has no unique constraint, so keeping one row per user depends on the lookup
			// in insertSearchFilter.
			String sqlStr = "CREATE TABLE IF NOT EXISTS findfilter_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
					        "user_id INTEGER,gender text,country_id text,country_name text,country_iso text" +
					        ",state_id text,state_name text,city_id text,city_name text,filter_min_age INTEGER,filter_max_age INTEGER,is_online INTEGER)";
			database.execSQL(sqlStr);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// Raising DB_VERSION drops findfilter_info with all saved filters and recreates it
			// empty.
			dropTable(database);
			onCreate(database);
		}
		
		private void dropTable(SQLiteDatabase db)
		{
			String sqlStr = "DROP TABLE IF EXISTS findfilter_info";
			db.execSQL(sqlStr);
		}
	}
}
