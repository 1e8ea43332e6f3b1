/*
 * Shows the list of problem shipments and reports them to the server. On creation it copies each
 * JSON record in GlobalData._problemItems into a string map in _data, which ProblemItemAdapter
 * renders; the two lists are kept in step by index, so row i of _data and entry i of _problemItems
 * describe the same shipment. A waybill number typed in, or found in GlobalData._scanResult on
 * resume, is sent as a "query" request unless it is already listed, and a successful reply appends
 * one entry to both lists. Reporting goes through UploadItem and uploadCallbackListener, which
 * either send one row or, after the upload-all button, walk the rows one request at a time.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题件页面，上传问题件信息
 */
public class ProblemItemActivity extends BaseActivity {

    Button _back;
    TextView _scan;
    EditText _itemID;
    Button _query;
    ListView _listView;

    ProblemItemAdapter _adapter;
    /**
     * Row maps read by the adapter, with keys itemid, memo, status and, once a type is known, code
     * and pcode; the adapter and the upload callback look up this list and
     * GlobalData._problemItems by the same position, so both must stay index-aligned.
     */
    ArrayList<HashMap<String, String>> _data;

    Button _upload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_item);

        findAndInitViews();
    }

    private void findAndInitViews() {
        _back = (Button) findViewById(R.id.button_back);
        _scan = (TextView) findViewById(R.id.button_scan);
        _itemID = (EditText) findViewById(R.id.input_item_id);
        _query = (Button) findViewById(R.id.button_query);
        _listView = (ListView) findViewById(R.id.listview);
        _upload = (Button) findViewById(R.id.button_upload);

        _back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        _scan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // The scanned number does not come back through this call; onResume handles
                    // any value left in GlobalData._scanResult.
                    Intent intent = new Intent(ProblemItemActivity.this, CaptureActivity.class);
                    startActivity(intent);
                } catch (Exception ee) {
                    MyLog.log(ee);
                }
            }
        });
        _query.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    String itemid = _itemID.getText().toString().trim();
                    // Input that is empty after trimming falls to the hint below instead of
                    // sending a query.
                    if (!"".equals(itemid)) {
                        boolean inList = false;
                        // Linear search on itemid so the same waybill is not queried again; e.g.
                        // entering "A1" when a row already has itemid "A1" only shows the hint.
                        for (int i = 0; i < _data.size(); i++) {
                            if (itemid.equals(_data.get(i).get("itemid"))) {
                                inList = true;
                                break;
                            }
                        }

                        if (!inList) {
                            //发起运单查询请求
                            DHJTApplication.ShowProgress(ProblemItemActivity.this, "正在查询中", "请稍候...");
                            List<NameValuePair> params = GlobalData.CreateParams("query");
                            params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
                            params.add(new BasicNameValuePair("itemid", itemid));

                            // The reply arrives in queryCallbackListener, which reads the item id
                            // back from the _itemID field rather than from this request.
                            new HttpAsyncConnection().post(GlobalData.UrlBase, params, queryCallbackListener);
                        } else {
                            GlobalData.ShowHintDialog(ProblemItemActivity.this, "列表中已存在该运单号");
                            return;
                        }
                    } else {
                        GlobalData.ShowHintDialog(ProblemItemActivity.this, "请输入或扫描运单号");
                        _itemID.requestFocus();
                    }
                } catch (Exception eee) {
                    MyLog.log(eee);
                }
            }

        });

        _upload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Setting _needSendAll before the first call makes uploadCallbackListener move on
                // to the next index after each reply, so rows go out one at a time in list order;
                // with an empty list UploadItem(0) sends nothing.
                try {
                    //开始上传，直到所有运单上传完成
                    _needSendAll = true;

                    //发起第一次上传
                    UploadItem(0);
                } catch (Exception eee) {
                    MyLog.log(eee);
                }
            }
        });

        // Rebuilt from GlobalData._problemItems each time the activity is created, so the rows
        // shown reflect whatever that shared array holds.
        _data = new ArrayList<>();

        for (int i = 0; i < GlobalData._problemItems.length(); i++) {
            //原始数据
            try {
                // A record missing itemid, memo or status throws JSONException here and is logged
                // and left out of _data.
                JSONObject resultObj = (JSONObject) GlobalData._problemItems.get(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("itemid", resultObj.getString("itemid"));
                map.put("memo", resultObj.getString("memo"));
                map.put("status", resultObj.getString("status"));

                // Records with a pcode bring it in under both code and pcode; records without one
                // leave code unset, so the adapter selects the first type for them and records it.
                if (resultObj.has("pcode")) {
                    map.put("code", resultObj.getString("pcode"));
                    map.put("pcode", resultObj.getString("pcode"));
                }

                _data.add(map);
            } catch (JSONException ex) {
                Logger.getLogger(ProblemItemActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //添加并且显示
        _adapter = new ProblemItemAdapter(this, _data, _listView);
        _listView.setAdapter(_adapter);

        // 点击事件（无操作）
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty _scanResult is consumed once: it is copied into the input and cleared right
        // away so a later resume does not query it again.
        if (GlobalData._scanResult != null && !GlobalData._scanResult.isEmpty()) {
            //扫描返回数据
            _itemID.setText(GlobalData._scanResult);
            GlobalData._scanResult = "";

            // Same duplicate check and query as the query button, but without the empty-input
            // hint.
            String itemid = _itemID.getText().toString().trim();

            boolean inList = false;
            for (int i = 0; i < _data.size(); i++) {
                if (itemid.equals(_data.get(i).get("itemid"))) {
                    inList = true;
                    break;
                }
            }

            if (!inList) {
                //发起运单查询请求
                DHJTApplication.ShowProgress(ProblemItemActivity.this, "正在查询中", "请稍候...");
                List<NameValuePair> params = GlobalData.CreateParams("query");
                params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
                params.add(new BasicNameValuePair("itemid", itemid));

                new HttpAsyncConnection().post(GlobalData.UrlBase, params, queryCallbackListener);
            } else {
                GlobalData.ShowHintDialog(ProblemItemActivity.this, "列表中已存在该运单号");
                return;
            }
        }
    }

    /**
     * Handles the query reply: code 0 means found, and the reply object itself, tagged with the
     * item id, becomes the new _problemItems entry; any other code shows the server's msg, and a
     * reply that is not valid JSON shows a generic error.
     */
    HttpAsyncConnection.CallbackListener queryCallbackListener = new HttpAsyncConnection.CallbackListener() {

        @Override
        public void callBack(String result) {
            try {
                DHJTApplication.HideProgress();
                MyLog.d("queryCallback", result);
                JSONObject resultObj = new JSONObject(result);
                int code = resultObj.getInt("code");
                if (code == 0) {
                    MyLog.d("queryCallback", "查询成功,resultObj=" + resultObj.toString());

                    resultObj.put("itemid", _itemID.getText().toString().trim());
                    // Appending at index length() puts the new JSON entry at the same position as
                    // the map added to _data below.
                    GlobalData._problemItems.put(GlobalData._problemItems.length(), resultObj);

                    // The JSON entry gets an empty memo only if the server sent none, while the
                    // row map always starts empty; the adapter's memo watcher overwrites both as
                    // the user types.
                    if (!resultObj.has("memo")) {
                        resultObj.put("memo", "");
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("itemid", _itemID.getText().toString().trim());
                    map.put("memo", "");
                    map.put("status", resultObj.getString("status"));

                    _data.add(map);
                    // Rebinding makes the adapter draw the new last row, which also records its
                    // default type into both lists.
                    _adapter.notifyDataSetChanged();
                } else {
                    MyLog.d("queryCallback", "查询失败");
                    GlobalData.ShowHintDialog(ProblemItemActivity.this, resultObj.getString("msg"));
                }
            } catch (Exception e) {
                MyLog.log(e);
                GlobalData.ShowHintDialog(ProblemItemActivity.this, "程序异常，请稍后重试");
            }
        }

    };

    /**
     * _needSendAll switches the upload callback between stopping after one row and continuing to
     * the next; _currentUploadIndex goes back to -1 when a run ends.
     */
    boolean _needSendAll = false;
    int _currentUploadIndex = -1;//当前需要上传的是第几个问题件

    /**
     * Sends a "problem" report for the row at position using its itemid, pcode and memo, with
     * emergent fixed at "0"; a position at or past the end of _data sends nothing and leaves
     * _currentUploadIndex unchanged.
     */
    void UploadItem(int position) {
        MyLog.e("", "_position=" + position);
        if (position < _data.size()) {
            //上传该位置的问题件
            _currentUploadIndex = position;

            DHJTApplication.ShowProgress(ProblemItemActivity.this, "正在报送中", "请稍候...");
            List<NameValuePair> params = GlobalData.CreateParams("problem");
            params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
            params.add(new BasicNameValuePair("itemid", _data.get(position).get("itemid")));
            params.add(new BasicNameValuePair("code", _data.get(position).get("pcode")));
            params.add(new BasicNameValuePair("memo", _data.get(position).get("memo")));
            params.add(new BasicNameValuePair("emergent", "0"));

            new HttpAsyncConnection().post(GlobalData.UrlBase, params, uploadCallbackListener);
        }
    }

    /**
     * Runs after each report: on code 0 it marks the current row and its JSON entry with status
     * "04", which the adapter shows as reported; on another code or an exception it shows a hint,
     * and the tail then decides whether to continue.
     */
    HttpAsyncConnection.CallbackListener uploadCallbackListener = new HttpAsyncConnection.CallbackListener() {

        @Override
        public void callBack(String result) {
            try {
                DHJTApplication.HideProgress();
                MyLog.d("uploadCallback", result);
                JSONObject resultObj = new JSONObject(result);
                int code = resultObj.getInt("code");
                if (code == 0) {
                    MyLog.d("uploadCallback", "问题件报送成功,resultObj=" + resultObj.toString());

                    Toast.makeText(ProblemItemActivity.this, "问题件报送成功", Toast.LENGTH_SHORT).show();
                    if (_currentUploadIndex >= 0) {
                        HashMap<String, String> map = _data.get(_currentUploadIndex);
                        if (map != null) {
                            JSONObject item = (JSONObject) GlobalData._problemItems.get(_currentUploadIndex);
                            item.put("status", "04");

                            map.put("status", "04");
                            _adapter.notifyDataSetChanged();

                            MyLog.d("uploadCallback", "更新控件状态");
                        }
                    }
                } else {
                    MyLog.d("uploadCallback", "问题件报送失败");
                    GlobalData.ShowHintDialog(ProblemItemActivity.this, resultObj.getString("msg"));
                }
            } catch (Exception e) {
                MyLog.log(e);
                GlobalData.ShowHintDialog(ProblemItemActivity.this, "问题件报送失败:服务器繁忙,请稍后再试");
            }

            // This runs after both the success and the error paths, so a failed row does not stop
            // an upload-all run; e.g. with three rows, the replies for rows 0 and 1 trigger
            // UploadItem(1) and UploadItem(2), and the reply for row 2 resets the index to -1.
            if (_currentUploadIndex >= 0) {
                if (_needSendAll && (_currentUploadIndex + 1 < _data.size())) {
                    //循环上传下一个
                    UploadItem(_currentUploadIndex + 1);
                } else {
                    _currentUploadIndex = -1;
                }
            }
        }
    };
}
