/*
 * Stores notification records in a private SQLite database and reads or deletes them by no_id. The
 * constructor opens a writable connection through the nested open helper, which creates the
 * notification_info_1 table on first use, and every method shares that connection until closeDb.
 * Inserting first queries for and deletes rows with the same no_id, then writes the new row inside
 * a transaction.
 */
package com.ts.transer.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ts.transer.model.NotificationInfo_1;

import java.util.Vector;

public class DbNotification {
	private SqlLitesHelper helper;
	private SQLiteDatabase db;

	private DbNotification instance = null;

	public DbNotification(Context context) {
		helper = new SqlLitesHelper(context);
		db = helper.getWritableDatabase();
	}

	public void closeDb() {
		db.close();
		helper.close();
	}

	public DbNotification getInstance(Context context) {
		if (instance == null) {
			instance = new DbNotification(context);
		}
		return instance;
	}

	/**
	 * Returns true only when the row is committed; a failed insert, a null string field (which
	 * bindString rejects with an exception) or any other exception gives false.
	 */
	public boolean insertNotificationInfoBySql(NotificationInfo_1 model) {
		boolean resultBool = false;
		Cursor cursor = null;
		try {
			// an existing entry with the same no_id is replaced
			// Deleting any existing no_id first keeps at most one row per no_id for rows written
			// through this method.
			if (this.selectNotificationInfoById(model.no_id).size() > 0) {
				delNotification(model.no_id);
			}

			Vector<NotificationInfo_1> list = new Vector<NotificationInfo_1>();
			list.add(model);
			String insertSql = "insert into notification_info_1 (no_id,push_type,match_user_id,photo_url,nickname) values(?,?,?,?,?)";
			SQLiteStatement insertStmt = this.db.compileStatement(insertSql);
			this.db.beginTransaction();
			for (NotificationInfo_1 dto : list) {
				insertStmt.bindLong(1, model.no_id);
				insertStmt.bindString(2, dto.push_type);
				insertStmt.bindLong(3, model.match_user_id);
				insertStmt.bindString(4, dto.photo_url);
				insertStmt.bindString(5, dto.nickname);
				// Returning here skips setTransactionSuccessful, so the endTransaction in finally
				// rolls the insert back; the earlier delete ran outside the transaction and stays.
				if (insertStmt.executeInsert() < 0) {
					return false;
				}
			}
			db.setTransactionSuccessful();
			resultBool = true;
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
		return resultBool;
	}


	/**
	 * Returns every matching row, or an empty vector when none match; if an exception occurs part
	 * way, the rows read so far are returned.
	 */
	public Vector<NotificationInfo_1> selectNotificationInfoById(int no_id){
		NotificationInfo_1 model;
		Vector<NotificationInfo_1> vec = new Vector<NotificationInfo_1>();
		Cursor cursor = null;
		try{
			String querySql = "select * from notification_info_1 where (no_id = ?)";
			cursor = db.rawQuery(querySql, new String[]{String.valueOf(no_id)});
			while(cursor.moveToNext()){
				model = new NotificationInfo_1();
				// Column 0 is the _id key, so the fields start at index 1 in the order of the
				// CREATE TABLE statement.
				model.no_id = cursor.getInt(1);
				model.push_type = cursor.getString(2);
				model.match_user_id = cursor.getInt(3);
				model.photo_url = cursor.getString(4);
				model.nickname = cursor.getString(5);
				vec.add(model);
			}
		}catch(Exception e){
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return vec;
	}


	/**
	 * Removes all rows with this no_id and does nothing when none exist; unlike the other methods
	 * it does not catch SQL errors.
	 */
	public void delNotification(int no_id) {
		String deleteSql = "delete from notification_info_1 where (no_id = ?)";
		db.execSQL(deleteSql, new String[]{String.valueOf(no_id)});
	}


	private class SqlLitesHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "com_ts_transer_notification_db";
		private static final int DB_VERSION = 1;

		public SqlLitesHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String savesql = "CREATE TABLE IF NOT EXISTS notification_info_1 ( _id INTEGER PRIMARY KEY AUTOINCREMENT,no_id INTEGER,push_type text,match_user_id INTEGER,photo_url text,nickname text)";
			db.execSQL(savesql);
		}

		/**
		 * Any version change drops the table and recreates it empty, so all stored notifications
		 * are lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dropTable(db);
			onCreate(db);
		}

		private void dropTable(SQLiteDatabase db) {
			String sql = "DROP TABLE IF EXISTS notification_info_1";
			db.execSQL(sql);
		}

	}
}
