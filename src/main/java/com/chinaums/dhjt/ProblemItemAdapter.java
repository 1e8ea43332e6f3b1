/*
 * Binds each row of the problem-item list: waybill number, reported state, a spinner of problem
 * types and a memo field, plus a per-row report button. Row edits are written straight into both
 * the activity's map list and the GlobalData._problemItems entry at the same position, so the
 * activity's UploadItem later reads the chosen pcode and memo from the map. Spinner labels come
 * from ProblemStatusData.status, read in groups of three, or from a built-in list when no types
 * have been synced. Views are recycled through the ListItemView holder, and each bind detaches the
 * previous row's listeners before filling in new values.
 */
package com.chinaums.dhjt;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.chinaums.util.MyLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemItemAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> _data = new ArrayList<>();
    public int _itemHeight = 0;
    private LayoutInflater _layoutInflater;
    private ProblemItemActivity _context;
    private ArrayAdapter<String> _typeAdapter;
    private ListView _listView;

    public ProblemItemAdapter(Context context, ArrayList<HashMap<String, String>> data, ListView listView) {
        // The cast means this adapter can only be created from ProblemItemActivity, whose
        // UploadItem the row buttons call.
        this._context = (ProblemItemActivity) context;
        this._listView = listView;
        _data = data;
        _layoutInflater = LayoutInflater.from(context);

        ArrayList<String> strings = new ArrayList<>();
        //类型选择
        if (ProblemStatusData.status.size() == 0) {
            strings.add("到付费客户不认可，拒收");
            strings.add("代收货款客户不认可，拒收");
            strings.add("按地址送件无人且无法联系收件人");
            strings.add("单位地址收件人放假");
            strings.add("退件");
            strings.add("快件破损，内件短少，内件不符");
            strings.add("快件遗失");
            strings.add("关机");
            strings.add("停机");
            strings.add("无人接听");
        } else {
            // status is a flat list where each type takes three slots and the label is the third;
            // e.g. six entries give two labels, from indexes 2 and 5, and the matching codes sit
            // at indexes 1 and 4.
            for (int i = 0; i < ProblemStatusData.status.size(); i += 3) {
                strings.add((String) ProblemStatusData.status.get(i + 2));
            }
        }
        _typeAdapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                strings);
        _typeAdapter.setDropDownViewResource(R.layout.spinner_item);
    }

    /**
     * Holder kept in the row view's tag; _position is rewritten on every bind so the button
     * listener reports the row currently shown, and _memoWatcher keeps the listener that must be
     * detached when the view is reused.
     */
    public final class ListItemView { // 自定义控件集合

        public TextView _item_id;
        public TextView _problem_status;
        public Spinner _problem_type;
        public Button _upload;
        public EditText _memo;
        public int _position;
        public TextWatcher _memoWatcher;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings({"deprecation"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // 自定义视图
            ListItemView listItemView = null;

            if (convertView == null) {
                listItemView = new ListItemView();

                // 获取list_item布局文件的视图
                convertView = _layoutInflater.inflate(R.layout.list_item_problem, null);

                listItemView._item_id = (TextView) convertView.findViewById(R.id.item_id);
                listItemView._problem_status = (TextView) convertView.findViewById(R.id.problem_status);
                listItemView._problem_type = (Spinner) convertView.findViewById(R.id.problem_type);
                listItemView._problem_type.setAdapter(_typeAdapter);
                listItemView._upload = (Button) convertView.findViewById(R.id.button_upload);
                listItemView._memo = (EditText) convertView.findViewById(R.id.input_item_id);

                // Tagging the button with the holder lets onClick read the current _position
                // instead of the position this view was first built for.
                listItemView._upload.setTag(listItemView);

                //对于每个控件增加位置记录，不然一层一层点按钮会出错
                listItemView._position = position;

                // 设置控件集到convertView
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
                listItemView._position = position;
            }

            //当前行数据
            HashMap<String, String> data = _data.get(position);

            // "04" is the status the activity sets after a successful report.
            boolean hasSend = "04".equals(data.get("status"));

            listItemView._item_id.setText(data.get("itemid"));
            //已上传为绿色，未上传为红色
            listItemView._problem_status.setTextColor(hasSend ? 0xFF70AD47 : 0xFFFF0000);
            listItemView._problem_status.setText(hasSend ? "已报送" : "未报送");
            // 复用的视图需先移除旧位置的监听，避免类型写入其他行
            listItemView._problem_type.setOnItemSelectedListener(null);
            // code holds a four-digit spinner position, e.g. "0003" parses to 3 and selects the
            // fourth label; a value outside the adapter's range leaves the spinner's current
            // selection as it is.
            if (data.containsKey("code")) {

                int index = Integer.parseInt(data.get("code"));
                if (index >= 0 && index < _typeAdapter.getCount()) {
                    listItemView._problem_type.setSelection(index);
                }
            } else {
                listItemView._problem_type.setSelection(0);
            }
            listItemView._upload.setText(hasSend ? "重新\n报送" : "报送");

            // 复用的视图需先移除旧位置的监听，避免备注写入其他行
            if (listItemView._memoWatcher != null) {
                listItemView._memo.removeTextChangedListener(listItemView._memoWatcher);
            }
            listItemView._memo.setText(data.get("memo"));
            listItemView._position = position;

            // The watcher captures this bind's position, so both callbacks write the same memo
            // text into that row of _data and the same index of GlobalData._problemItems.
            listItemView._memoWatcher = new TextWatcher() {

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        _data.get(position).put("memo", s.toString());
                        JSONObject item = (JSONObject)GlobalData._problemItems.get(position);
                        item.put("memo", s.toString());
                    } catch (JSONException ex) {
                        MyLog.log(ex);
                    }
                }

                public void afterTextChanged(Editable s) {
                    try {
                        _data.get(position).put("memo", s.toString());
                        JSONObject item = (JSONObject)GlobalData._problemItems.get(position);
                        item.put("memo", s.toString());
                    } catch (JSONException ex) {
                        MyLog.log(ex);
                    }
                }
            };
            listItemView._memo.addTextChangedListener(listItemView._memoWatcher);

            listItemView._problem_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        // Stores the spinner position zero-padded, e.g. 3 becomes "0003", the form
                        // parsed back when the row is bound.
                        _data.get(position).put("code", new DecimalFormat("0000").format(pos));
                        // The code for pos is read from slot pos*3+1 of status, e.g. pos 1 reads
                        // index 4, and written to both the JSON entry and the row map that
                        // UploadItem sends.
                        JSONObject item = (JSONObject)GlobalData._problemItems.get(position);
                        // 未同步问题件类型时列表为内置类型，没有对应的代码
                        String pcode = pos * 3 + 1 < ProblemStatusData.status.size()
                                ? ProblemStatusData.status.get(pos * 3 + 1).toString() : "";
                        item.put("pcode", pcode);
                        _data.get(position).put("pcode", pcode);
                    } catch (JSONException ex) {
                        MyLog.log(ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    try {
                        // With nothing selected the row is reset to position "0000" with an empty
                        // pcode in both stores.
                        _data.get(position).put("code", "0000");
                        JSONObject item = (JSONObject)GlobalData._problemItems.get(position);
                        item.put("pcode", "");
                        _data.get(position).put("pcode", "");
                    } catch (JSONException ex) {
                        MyLog.log(ex);
                    }
                }
            });
            // 复用的视图已选中第一项时不会再触发选择事件，未选类型的行按显示的类型记录
            if (!data.containsKey("code")) {
                // Calling the listener directly stores "0000" and the first type's pcode for rows
                // restored or added without a code.
                listItemView._problem_type.getOnItemSelectedListener().onItemSelected(listItemView._problem_type, null, 0, 0);
            }


            //上传按钮
            listItemView._upload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        ListItemView currentTag = (ListItemView) view.getTag();

                        // Reports only this row unless an upload-all run has set the activity's
                        // _needSendAll, in which case the callback carries on from this row to the
                        // following ones.
                        _context.UploadItem(currentTag._position);
                    } catch (Exception eee) {
                        MyLog.log(eee);
                    }
                }
            });
        } catch (Exception ee) {
            MyLog.log(ee);
        }

        return convertView;
    }
}
