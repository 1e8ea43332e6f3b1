/*
 * Keeps the list of problem types synced from the server, both in memory and in a private app
 * file. CheckData posts a "sync" request carrying the current version and asks for up to 999
 * records on page 1; the callback parses the reply into version and status and, only if that
 * works, writes the raw reply to problemStatusData.json. ReadData(Activity) loads that same file
 * back through the same parser, so both sources fill status the same way. _activity is set by
 * CheckData and used by the callback and SaveData, so SaveData relies on an earlier CheckData
 * call.
 */
package com.chinaums.dhjt;

import android.app.Activity;
import android.content.Context;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemStatusData {
    public final static String DataFileName="problemStatusData.json";
    
    static Activity _activity=null;
    
    /**
     * Sent with each sync request and replaced by the version in each parsed reply or cached file.
     */
    static String version = "0.00";
    static int reqdate=20150101;
    /**
     * Flat list of strings in groups of three; ProblemItemAdapter takes labels from the third slot
     * of each group and codes from the second.
     */
    static ArrayList status = new ArrayList<>();
    
    static String ProblemDataFileName="ProblemStatusData.data";
    
    public static void CheckData(Activity activity){        
        _activity = activity;
        
        List<NameValuePair> params = GlobalData.CreateParams("sync");
        params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
        params.add(new BasicNameValuePair("version", version));
        params.add(new BasicNameValuePair("pageno", "1"));
        params.add(new BasicNameValuePair("countperpage", "999"));

        new HttpAsyncConnection().post(GlobalData.UrlBase, params, httpCallbackListener);
        DHJTApplication.ShowProgress(activity, "数据同步中", "请稍候...");
    }

    static HttpAsyncConnection.CallbackListener httpCallbackListener = new HttpAsyncConnection.CallbackListener() {

        @Override
        public void callBack(String result) {
            JSONObject resultObj;
            try {
                DHJTApplication.HideProgress();

                MyLog.d("问题件数据同步", result);
                resultObj = new JSONObject(result);

                int code = resultObj.getInt("code");
                if (code == 0) {
                    MyLog.d("问题件数据同步", "数据同步即将成功");                    
                    // The reply is cached only after it parsed, so a reply that fails to parse
                    // does not overwrite the saved file.
                    if (ReadData(_activity, resultObj)) {
                        MyLog.d("问题件数据同步", "数据同步成功");
                        SaveData(resultObj);
                    } else {
                        GlobalData.ShowHintDialog(_activity, "数据同步失败,result=" + result);
                    }
                } else {
                    MyLog.d("问题件数据同步", "数据同步失败 code=" + code);
                    GlobalData.ShowHintDialog(_activity, "数据同步失败:" + resultObj.getString("msg"));
                }

                // After a sync started from the login screen, a logged-in user leaves that screen
                // whether the sync worked or not; the catch below does the same.
                if (_activity instanceof LoginActivity && GlobalData._isLogined) {
                    _activity.finish();
                }
            } catch (Exception e) {
                MyLog.log(e);
                GlobalData.ShowHintDialog(_activity, "数据同步失败,result=" + result);
                if (_activity instanceof LoginActivity && GlobalData._isLogined) {
                    _activity.finish();
                }
            }
        }
    };    
    
    static public boolean ReadData(Activity activity,JSONObject resultObj)
    {
        try {
            //解析版本，重新设置数据区
            version = resultObj.getString("version");
            // totalcount, pageno and count are read only so that a reply lacking them fails; a
            // non-numeric totalcount also fails the whole read.
            int totalcount=Integer.parseInt(resultObj.getString("totalcount"));
            String pageno=resultObj.getString("pageno");
            String count=resultObj.getString("count");
            JSONArray recordarray=resultObj.getJSONArray("recordarray");
            
            // status is cleared only once every header field has been read, then refilled in array
            // order.
            status.clear();
            for (int i = 0; i < recordarray.length(); i++) {
                status.add(recordarray.getString(i));
            }
            
            return true;
                  
        } catch (Exception ee) {
            MyLog.log(ee);
            return false;
        }
    }
    
    static boolean ReadData(Activity activity)
    {
        try {
            
            //把首先文件内容读取出来
            FileInputStream fis = activity.getApplicationContext().openFileInput(DataFileName);
            // The whole file is read in one call into a buffer sized by available().
            int size = fis.available();
            MyLog.d("问题件状态读取", "找到文件，size=" + size);
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            
            String content=new String(buffer, "UTF-8");
            // 解析原有数据
            JSONObject resultObj=new JSONObject(content);
            //在这里解析数据
            if (resultObj != null) {             
                // The inner result is ignored, so this returns true once the file holds valid
                // JSON, even if its fields did not parse.
                ReadData(activity,resultObj);//先读出数据吧
            }
            MyLog.d("问题件状态读取", "打开并读取到原有数据 version=" + version);
            return true;
            
        } catch (Exception ee) {
            MyLog.log(ee);
            return false;
        }
    }
    
    static boolean SaveData(JSONObject resultObj)
    {
        boolean ret=false;
        try
        {
            
            //打开数据文件（覆盖写入）
            FileOutputStream fos=_activity.getApplicationContext().openFileOutput(DataFileName,Context.MODE_PRIVATE);
            fos.write(resultObj.toString().getBytes("UTF-8"));            
            fos.flush();
            fos.close();
            ret=true;
        }
        catch(Exception ee)
        {
            MyLog.d("SaveData","保存数据异常");
            MyLog.log(ee);
            MyLog.d("SaveData","保存数据步骤0");
            
            ret=false;//保存失败
        }
        
        return ret;
    }
}
