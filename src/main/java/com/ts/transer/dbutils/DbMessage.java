/*
 * Keeps a local copy of chat messages in the SQLite table message_info. Rows are looked up by user
 * id plus conversation id, by msg_id and by req_id. updateInfo-style calls find rows by req_id:
 * updateMessageInfo sets msg_id and state 1, and updateMessageStateByReqId changes only the state.
 * updateMessageState moves every state-0 row to state 2. Reads return one conversation newest
 * first by the time column, a page at a time. All methods share the writable handle opened in the
 * constructor, and closeDb releases it.
 */
package com.ts.transer.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ts.transer.model.MessageInfoSub;

import java.util.ArrayList;
import java.util.List;

public class DbMessage {
	
    private SqlLitesHelper helper;
    /**
     * The one handle used by every method; it is invalid after closeDb.
     */
    private SQLiteDatabase db;
    private DbMessage instance = null;
	
	public DbMessage(Context context){
		helper = new SqlLitesHelper(context);
		db = helper.getWritableDatabase();
	}
	
	public void closeDb(){
		db.close();
		helper.close();
	}
	
	public DbMessage getInstance(Context context){
		if (instance == null) {
			instance = new DbMessage(context);
		}
		return instance;
	}
	
	/**
	 * Removes every stored message for all users and conversations. Unlike the update methods, it
	 * lets SQL exceptions reach the caller.
	 */
	public void emptyMessageInfo()
	{
		String sqlStr = "delete from message_info";
		db.execSQL(sqlStr);
	}
	
	public boolean insertMessageListBySql(List<MessageInfoSub> list)
	{
		boolean ret = false;
		String sqlStr = "";
		try {
			sqlStr = "insert into message_info (msg_id,req_id,user_id,conv_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?,?)";
			SQLiteStatement stat = db.compileStatement(sqlStr);
			// The whole list goes in one transaction, so a failed insert or an exception leaves
			// none of it stored. An empty list commits nothing and returns true. There is no check
			// for an existing msg_id here.
			db.beginTransaction();  
			for (MessageInfoSub sub : list) {
				// sub.id fills the msg_id column and sub.msg_type fills the type column; the model
				// names differ from the column names.
				stat.bindLong(1, sub.id);
				stat.bindLong(2, sub.reqId);
				stat.bindLong(3, sub.user_id);
				stat.bindLong(4, sub.conv_id);
				stat.bindLong(5, sub.msg_type);
				stat.bindString(6, sub.message);
				stat.bindLong(7, sub.time);
				stat.bindString(8, sub.addtime);
				stat.bindLong(9, sub.state);
				if (stat.executeInsert() < 0) {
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
		}
		return ret;
	}
	
	public boolean insertMessageInfoBySql(MessageInfoSub model)
	{
		boolean ret = false;
		String sqlStr = "";
		Cursor cus = null;
		boolean ishave = false;
		try {
			sqlStr = "select * from message_info where (msg_id = ?)";
			cus = db.rawQuery(sqlStr, new String[]{String.valueOf(model.id)});
	        // A row with the same msg_id makes the call return true without writing, so repeated
	        // delivery of one message stores it once. For example, if a row with msg_id 0 exists,
	        // another message with id 0 is not inserted.
	        if (cus.moveToFirst()) {
	            ishave = true;
	        }
	        if (ishave) {
	            ret = true;
			}
	        else {
	            List<MessageInfoSub> list = new ArrayList<MessageInfoSub>();
	            list.add(model);
	            sqlStr = "insert into message_info (msg_id,req_id,user_id,conv_id,type,message,time,addtime,state) values(?,?,?,?,?,?,?,?,?)";
	            SQLiteStatement stat = db.compileStatement(sqlStr);
	            db.beginTransaction();  
	            for (MessageInfoSub sub : list) {
	            	stat.bindLong(1, sub.id);
	            	stat.bindLong(2, sub.reqId);
	            	stat.bindLong(3, sub.user_id);
	            	stat.bindLong(4, sub.conv_id);
	            	stat.bindLong(5, sub.msg_type);
	            	stat.bindString(6, sub.message);
	            	stat.bindLong(7, sub.time);
	            	stat.bindString(8, sub.addtime);
	            	// state is read from model, which is the same object as sub because the list
	            	// holds only model.
	            	stat.bindLong(9, model.state);
	            	if (stat.executeInsert() < 0) {
	            		return false;
	            	}
	            }
	            db.setTransactionSuccessful();
	            ret = true;
			}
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
	
	public List<MessageInfoSub> selectMessageInfoByUserId(int user_id,int conv_id,int page,int per_page)
	{
		MessageInfoSub model = null;
		List<MessageInfoSub> list = new ArrayList<MessageInfoSub>();
		String sqlStr = "";
		Cursor cus = null;
		try {
			// page is 1-based. For page 3 with per_page 20, firstResult is (3 - 1) * 20 = 40,
			// giving LIMIT 40,20, which is rows 41 to 60 counted from the newest.
			int firstResult = (page - 1) * per_page;
			// The offset and count are ints computed here and are concatenated into the SQL. Only
			// user_id and conv_id are bound as arguments.
			sqlStr = "select * from message_info where (user_id = ? and conv_id = ?) order by time DESC limit "+String.valueOf(firstResult)+","+String.valueOf(per_page);
			cus = db.rawQuery(sqlStr, new String[]{String.valueOf(user_id),String.valueOf(conv_id)});
	        while (cus.moveToNext()) {
	        	model = new MessageInfoSub();
	        	// Index 0 is _id, so msg_id starts at 1. reqId and time are read as longs, the
	        	// other numbers as ints.
	        	model.id = cus.getInt(1);
	        	model.reqId = cus.getLong(2);
	        	model.user_id = cus.getInt(3);
	        	model.conv_id = cus.getInt(4);
	        	model.msg_type = cus.getInt(5);
	        	model.message = cus.getString(6);
	        	model.time = cus.getLong(7);
	        	model.addtime = cus.getString(8);
	        	model.state = cus.getInt(9);
	        	// Each row gets a new model, so list entries are distinct objects. If an exception
	        	// occurs midway, it is swallowed and the rows read so far are returned.
	        	list.add(model);
	        }
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
		return list;
	}
	
	public void delMessageInfo(int user_id,int conv_id)
	{
		// Deletes one conversation's messages for one user; exceptions reach the caller.
		String sqlStr = "delete from message_info where (user_id = ? and conv_id = ?)";
		db.execSQL(sqlStr, new String[]{String.valueOf(user_id),String.valueOf(conv_id)});
	}
	
	public long selectMinIdByUserId(int user_id,int conv_id)
	{
		MessageInfoSub model = null;
		String sqlStr = "";
		Cursor cus = null;
		try {
			// Among rows with a non-zero msg_id, this picks the one with the greatest time.
			// Because of limit 1, the loop runs at most once.
			sqlStr = "select * from message_info where (user_id = ? and conv_id = ? and msg_id != 0) order by time DESC limit 1";
			cus = db.rawQuery(sqlStr, new String[]{String.valueOf(user_id),String.valueOf(conv_id)});
	        while (cus.moveToNext()) {
	        	model = new MessageInfoSub();
	        	model.id = cus.getInt(1);
	        	model.reqId = cus.getLong(2);
	        	model.user_id = cus.getInt(3);
	        	model.conv_id = cus.getInt(4);
	        	model.msg_type = cus.getInt(5);
	        	model.message = cus.getString(6);
	        	model.time = cus.getLong(7);
	        	model.addtime = cus.getString(8);
	        	model.state = cus.getInt(9);
	        }
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
		// Returns that row's msg_id, or 0 when the conversation has no row with a non-zero msg_id.
		return (model == null)?0:model.id;
	}
	
	public void updateMessageInfo(int msg_id,long reqId)
	{
		String sqlStr = "";
		Cursor cus = null;
		try {
			// Every row with this req_id gets the given msg_id and state 1. If the req_id is
			// unknown, nothing changes and no error is raised.
			sqlStr = "update message_info set msg_id = ?,state = 1 where req_id = ?";
			db.execSQL(sqlStr, new String[]{String.valueOf(msg_id),String.valueOf(reqId)});
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
	}
	
	public void updateMessageStateByReqId(long req_id,int state)
	{
		String sqlStr = "";
		Cursor cus = null;
		try {
			// Changes only the state of the rows with this req_id; msg_id and the message text are
			// untouched.
			sqlStr = "update message_info set state = ? where req_id = ?";
			db.execSQL(sqlStr, new String[]{String.valueOf(state),String.valueOf(req_id)});
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
	}
	
	public void updateMessageState()
	{
		String sqlStr = "";
		Cursor cus = null;
		try {
			// A single statement moves every row in state 0 to state 2, across all conversations.
			// Rows in any other state keep their state.
			sqlStr = "update message_info set state = 2 where state = 0";
			db.execSQL(sqlStr);
		} catch (Exception e) {
			
		}
		finally{
			if (cus != null) {
				cus.close();
			}
		}
	}
	
	public void updateMessageContent(String content,int msg_id)
	{
		String sqlStr = "";
		Cursor cus = null;
		try {
			sqlStr = "update message_info set message = ? where msg_id = ?";
			// Replaces the text of every row carrying this msg_id. Any exception is swallowed.
			db.execSQL(sqlStr, new String[]{content,String.valueOf(msg_id)});
			db.execSQL(sqlStr);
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
		private static final String DB_NAME = "com_ts_transer_message_db";
		
		public SqlLitesHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			// The type column holds msg_type. time is an INTEGER used for ordering, and addtime is
			// text stored as given.
			String sqlStr = "CREATE TABLE IF NOT EXISTS message_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
					        "msg_id INTEGER,req_id INTEGER,user_id INTEGER,conv_id INTEGER,type INTEGER,message text" +
							",time INTEGER,addtime text,state INTEGER)";
			database.execSQL(sqlStr);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// An upgrade drops message_info with every cached message and recreates it empty.
			dropTable(database);
			onCreate(database);
		}
		
		private void dropTable(SQLiteDatabase db)
		{
			String sqlStr = "DROP TABLE IF EXISTS message_info";
			db.execSQL(sqlStr);
		}
		
	}

}
