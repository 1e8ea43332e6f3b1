/*
 * Stores bills that still have to be uploaded and reads them back by shop, order id or voucher id,
 * using the database opened by NeedUpDataHelper. Every method opens the writable database itself
 * and closes it before returning, so no connection is held between calls. Bills are saved and
 * returned as JSON text; getNeedUploadData also parses each one through string2JSONObject.
 */
package com.chinaums.dhjt.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.util.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeedUploadDao {
	
	private NeedUpDataHelper needUpDataHelper;
	
	
	public NeedUploadDao(Context context){
		this.needUpDataHelper = new NeedUpDataHelper(context);
	}
	
	
	/**
	 * A fresh writable handle is obtained on each call; callers close it when done.
	 */
	public SQLiteDatabase getNeedUpDB(){
		return this.needUpDataHelper.getWritableDatabase();
	}
	
	/**
	 * 获取所有需要上传的数据
	 * 
	 * @return
	 */
	public JSONArray getNeedUploadData(String shopid) {
		Log.i("lg", "shopid ============="+shopid);
		SQLiteDatabase db = this.getNeedUpDB();
		Cursor cursor = null;
		JSONArray jsonArray = new JSONArray();
		if(db!=null){
			// Selects every row for the shop; a shop with no pending bills yields an empty array.
			cursor = db.query(GlobalData.NEED_UPLOAD_TABLE_NAME, null, "shopid=?", new String[]{shopid}, null, null, null, null);
		}
			while(cursor.moveToNext()) {
				String json_billdata = cursor.getString(cursor.getColumnIndex("billdata"));
				MyLog.e("van...json_String is", json_billdata);
				// A bill whose text does not parse is logged and passed on as the null that
				// string2JSONObject returns.
				jsonArray.put(this.string2JSONObject(json_billdata));
			}
		cursor.close();
		if(db !=null)db.close();
		return jsonArray;
	}
	
	
	/**
	 * 根据订单号从数据表中取出billdata
	 * @param shopid
	 * @param itemid
	 * @return
	 */
	public String getNeedUpDataByItemidFromDB(String shopid, String itemid) {
		SQLiteDatabase db = this.getNeedUpDB();
		Cursor cursor = null;
		String billdata_json = null;
		if(db!=null){
				cursor = db.query(GlobalData.NEED_UPLOAD_TABLE_NAME, null, "shopid=? and itemid=?", new String[]{shopid, itemid}, null, null, null, null);
			}
		// Only the first matching row is read; the result stays null when nothing matches.
		if(cursor.moveToNext()) {
			billdata_json=cursor.getString(cursor.getColumnIndex("billdata"));
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db !=null)db.close();
		return billdata_json;
	}
	
	
	
	/**
	 * 根据流水号从数据表中取出billdata
	 * @param shopid
	 * @param voucherid
	 * @return
	 */
	public String getNeedUpByVoucheridFromDB(String shopid,String voucherid){
		SQLiteDatabase db = this.getNeedUpDB();
		Cursor cursor = null;
		String billdata_json = null;
		if(db!=null){
				cursor = db.query(GlobalData.NEED_UPLOAD_TABLE_NAME, null, "shopid=? and voucherid=?", new String[]{shopid, voucherid}, null, null, null, null);
			}
		// Like the order lookup, returns the first matching row's billdata or null when none
		// match.
		if(cursor.moveToNext()) {
			billdata_json=cursor.getString(cursor.getColumnIndex("billdata"));
		}
		if(cursor!=null){
			cursor.close();
		}
		if(db !=null)db.close();
		return billdata_json;
	}
	
	/**
	 * 解析json数据
	 * 
	 * @param json_String
	 * @return
	 */
	public JSONObject string2JSONObject(String json_String) {
		
		JSONObject jsonObject = null;
		try {
			// On malformed input the exception is logged and null is returned instead of being
			// thrown.
			jsonObject = new JSONObject(json_String);
			MyLog.e("van...json数据解析", jsonObject.toString());
		} catch (JSONException e) {
			MyLog.e("van..或许json的格式错误", e.toString());
		}

		return jsonObject;
	}
	
	/**
	 * 保存数据到数据库
	 * 
	 * @param shopid 商家id
	 * @param voucherid流水号
	 * @param itemid订单号
	 * @param billdata_json组合的json数据
	 * @return
	 */
	public boolean saveBilldata(String shopid,String itemid,String voucherid,String billdata_json){
		boolean issaved=false;
		SQLiteDatabase db=getNeedUpDB();
		if(db!=null){
			ContentValues cv=new ContentValues();
			cv.put("shopid", shopid);
			cv.put("itemid", itemid);
			cv.put("voucherid", voucherid);
			cv.put("billdata", billdata_json);
			long rowid=db.insert(GlobalData.NEED_UPLOAD_TABLE_NAME, null, cv);
			// SQLiteDatabase.insert returns -1 on failure, so any other row id counts as saved.
			if(rowid!=-1){
				issaved=true;
			}
		}
		if(db != null) db.close();
		return issaved;
		
	}
	
	/**
	 * 根据商家id和订单号删除表中该条数据
	 * @param shopid 商家id
	 * @param itemid订单号
	 * @return
	 */
	public boolean deleteBilldata(String shopid,String itemid){
		boolean hasDeleted=false;
		int num = 0;
		SQLiteDatabase db=getNeedUpDB();
		if(db!=null){
			// Removes every row with this shop and order id pair, so true means at least one row
			// was deleted.
			num=db.delete(GlobalData.NEED_UPLOAD_TABLE_NAME, "shopid=? and itemid=?", new String[]{shopid,itemid});
			if(num>0){
				hasDeleted=true;
			}
		}
		if(db != null) db.close();
		return hasDeleted;
	}
}
