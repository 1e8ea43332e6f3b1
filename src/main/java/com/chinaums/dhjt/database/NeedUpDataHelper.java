/*
 * Opens the SQLite database named by GlobalData.NEED_UPLOADDATA_DB and, only when it is first
 * created, builds one table of bills waiting for upload.
 */
package com.chinaums.dhjt.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.chinaums.dhjt.GlobalData;

public class NeedUpDataHelper  extends SQLiteOpenHelper {

	
	/**
	 * Each row stores the shop id, order id and voucher id as text, plus the whole bill as a JSON
	 * string in billdata.
	 */
	private static final String CREATE_DB_NEED_UPLOAD_DATA = "create table bills_need_upload_table(id integer primary key autoincrement," +
			"shopid text,itemid text,voucherid text,billdata text)";

	public NeedUpDataHelper(Context context) {
		super(context, GlobalData.NEED_UPLOADDATA_DB, null, GlobalData.NEED_UPLOADDATA_DB_VERSION);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB_NEED_UPLOAD_DATA);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}	 
	
	
}
