/*
 * Wraps one SQLite database file as a lazily created singleton whose tables are not defined in
 * onCreate but made on demand by create with a fixed column set. Callers create a table by name,
 * then insert, query or delete by that name. getFileSet and create both check sqlite_master first
 * through tabIsExist.
 */
package com.jalrarex.master.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppSQLite extends SQLiteOpenHelper {

	public static final int VERSION = 2;
	public static final String DBNAME = "masterdata.db";
	private static AppSQLite instantiation;

	public static AppSQLite getInstantiation(Context context) {
		// The first Context passed is kept for the singleton's lifetime; later calls ignore their
		// argument.
		if (instantiation == null) instantiation = new AppSQLite(context);
		return instantiation;
	}

	private AppSQLite(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	/**
	 * Both hooks are empty: no table exists when the database is created, and a version change
	 * alters nothing, since tables come from create.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {}

	/**
	 * 添加数据
	 */
	public long insertFileSet(String tabName, ContentValues cv) {
		SQLiteDatabase db = instantiation.getWritableDatabase();
		return db.insert(tabName, "name", cv);
	}

	/**
	 * 获取数据集
	 */
	public Cursor getFileSet(String tabName) {
		// Returns null when the table is missing, so callers must check for null and close any
		// cursor they get.
		Cursor c = null;
		boolean isExist = tabIsExist(tabName);
		if (isExist) {
			SQLiteDatabase db = instantiation.getReadableDatabase();
			c = db.query(tabName, null, null, null, null, null, null);
		}
		return c;
	}

	/**
	 * 删除表数据
	 */
	public void deleteTableData(String tableName) {
		SQLiteDatabase db = instantiation.getReadableDatabase();
		db.delete(tableName, null, null);
	}

	public void deleteTableData(String tableName, String[] arg) {
		SQLiteDatabase db = instantiation.getReadableDatabase();
		// Removes rows whose _id is below arg[0]; for example, {"100"} keeps rows 100 and up.
		db.delete(tableName, "_id<?", arg);
	}

	/**
	 * 建表
	 */
	public void create(String tabName) {
		SQLiteDatabase db = instantiation.getReadableDatabase();
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("CREATE TABLE [" + tabName + "] (");
		sBuffer.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer.append("[auth] INTEGER,");
		sBuffer.append("[mstid] TEXT,");
		sBuffer.append("[messageid] INTEGER,");
		sBuffer.append("[privilege] INTEGER,");
		sBuffer.append("[type] INTEGER,");
		sBuffer.append("[time] LONG,");
		sBuffer.append("[title] TEXT,");
		sBuffer.append("[body] TEXT,");
		sBuffer.append("[op] TEXT)");
		// The existence check avoids a CREATE error when the table is already there; the name is
		// placed in brackets, not bound as a parameter.
		boolean isExist = tabIsExist(tabName);
		if (!isExist) {
			db.execSQL(sBuffer.toString());
		}
	}

	/**
	 * 判断表是否存在
	 */
	public boolean tabIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}

		// Any error, including a failure to open the database, is swallowed and reported as the
		// table being absent.
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =?;";
			Cursor cursor = db.rawQuery(sql, new String[]{tabName});

			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);

				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
		}

		return result;
	}
}
