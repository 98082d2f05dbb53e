/*
 * A SQLiteOpenHelper for the database named in global, which creates the download and config
 * tables from the SQL strings held there. An upgrade drops both tables and recreates them, so the
 * stored rows are lost. Each data method takes m_lock, opens the database, runs one statement and
 * closes it again. SetLock must be called before any of these methods, because m_lock stays null
 * until then.
 */
package cn.tt25;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class untxSql extends SQLiteOpenHelper {

	private static final String Tag = "untxSql";
	private ReentrantLock m_lock ;
	/**
	 * The version comes from global.DATABASE_VERSION, and raising it makes onUpgrade run on the
	 * next open.
	 */
	public untxSql(Context context) {
		super(context, global.DATABASE_NAME, null, global.DATABASE_VERSION);
		Logger.d(Tag, Tag);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
        	db.execSQL(global.SQL_CREATE_ENTRIES);
            db.execSQL(global.SQL_CREATE_ENTRIES_CONFIG);
            Logger.d(Tag, "onCreate");
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
        db.execSQL(global.SQL_DELETE_ENTRIES);
        db.execSQL(global.SQL_DELETE_ENTRIES_Config);
        onCreate(db);
        Logger.d(Tag, "onUpgrade");
	}
	
	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long AddEntry(String TableName,ContentValues contentValues) {
        Logger.d(Tag, "AddEntry" + TableName + contentValues.toString());
        m_lock.lock();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			long lResult = db.insert(TableName, null, contentValues);
			db.close();
			return lResult ;
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Returns rows as an object keyed "0", "1" and so on, using the current length as the next
	 * key; each value maps column names to string values. For example, two matching rows give
	 * {"0":{...},"1":{...}}, and no match gives an empty object.
	 */
	public JSONObject queryEntry(String sqlString , String[] selectionArgs) {
		JSONObject jsonReturn = new JSONObject();
		m_lock.lock();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery(sqlString,selectionArgs);

			if (c.moveToFirst())
				 do { try {

			            JSONObject tempjsonObject = new JSONObject();
			             for(int i=0;i<c.getColumnNames().length;i++)
			             {
			            	 tempjsonObject.put(c.getColumnName(i), c.getString(i)) ;
			             }
			            jsonReturn.put(""+jsonReturn.length(), tempjsonObject) ;

			           } catch (JSONException e) {
			            e.printStackTrace();
			         }
			         }while(c.moveToNext());

			c.close();
			db.close();
			return jsonReturn;
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Returns the number of rows changed. If the update throws, it returns 0 after logging, and
	 * the exception does not reach the caller.
	 */
	public int UpdataEntry(String TableName,ContentValues contentValues,String whereClause, String[] whereArgs ) {
		m_lock.lock();
		int nCount = 0 ;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			nCount = db.update(TableName, contentValues, whereClause, whereArgs);
			db.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Logger.d(Tag, "UpdataEntry...error " );
		}
		finally {
			m_lock.unlock();
		}
		return nCount;
	}
	
	/**
	 * Unlike UpdataEntry, any exception reaches the caller, and the lock is still released.
	 */
	public int DeleteEntry(String TableName,String whereClause, String[] whereArgs ) { 
		m_lock.lock();

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int nCount = db.delete(TableName, whereClause, whereArgs);
			db.close();
			return nCount ;
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Callers that give every instance the same lock make all of their database access run one
	 * call at a time.
	 */
	public void SetLock(ReentrantLock lock) { 
		m_lock = lock ;
	}
	
	
}
