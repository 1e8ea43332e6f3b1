/*
 * Shows the daily settlement totals for one sign date: sign-in, card payment and cash payment
 * counts and amounts. On creation the date defaults to yesterday, shown as yyyyMMdd text, and
 * loadData queries the server for it; picking another date in the dialog updates time and calendar
 * and calls loadData again. loadData builds a text for the mac field, places its Tools.MD5 result
 * in a T027 XML request and posts it asynchronously. totalsCallbackListener parses the XML reply
 * and fills the six total TextViews or shows a hint dialog. The shared field time carries the
 * chosen date from the date handlers into the request.
 */
package com.chinaums.dhjt.statistics;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.chinaums.dhjt.BaseActivity;
import com.chinaums.dhjt.DHJTApplication;
import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.mode.StatisticsBean;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 日结界面
 */
public class StatHistoryActivity extends BaseActivity{

    /**
     * Holds the selected date; chooseTimeClick opens the picker on it and onDateSet writes the
     * picked date back.
     */
    Calendar calendar;
    DatePickerDialog dialog;

    ArrayList<StatisticsBean> statisticsBeans = new ArrayList<>();

    TextView tv_signamt, tv_signnum, tv_cardpayamt, tv_cardpaynum, tv_cashpayamt, tv_cashpaynum, tv_time;

    /**
     * The sign date as yyyyMMdd text, shown in tv_time and sent as signdate by loadData.
     */
    String time = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_history);

        calendar = Calendar.getInstance();
        // Moves one day back, so the first query covers yesterday.
        calendar.add(Calendar.DATE, -1);

        tv_time = (TextView) findViewById(R.id.tv_time);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Month and day below 10 each get a leading zero; for example month index 2 (March) and
        // day 5 give the year followed by 0305.
        if (month < 10) {
            time = calendar.get(Calendar.YEAR) + "0" + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                time = calendar.get(Calendar.YEAR) + "0" + (calendar.get(Calendar.MONTH) + 1) + "0" + calendar.get(Calendar.DAY_OF_MONTH);
            }
        } else {
            time = calendar.get(Calendar.YEAR) + "" + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                time = calendar.get(Calendar.YEAR) + "" + (calendar.get(Calendar.MONTH) + 1) + "0" + calendar.get(Calendar.DAY_OF_MONTH);
            }
        }

        tv_time.setText(time);
        tv_signamt = (TextView) findViewById(R.id.tv_signamt);
        tv_signnum = (TextView) findViewById(R.id.tv_signnum);
        tv_cardpayamt = (TextView) findViewById(R.id.tv_cardpayamt);
        tv_cardpaynum = (TextView) findViewById(R.id.tv_cardpaynum);
        tv_cashpayamt = (TextView) findViewById(R.id.tv_cashpayamt);
        tv_cashpaynum = (TextView) findViewById(R.id.tv_cashpaynum);


        findViewById(R.id.change_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTimeClick(v);
            }
        });
        // Runs the first query right away for the default date.
        loadData();
    }


    public void chooseTimeClick(View v) {
        // DatePickerDialog takes the same zero-based month as Calendar.MONTH, so no adjustment is
        // needed here.
        dialog = new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        // month 从 0 开始
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month arrives zero-based, so one is added before the same zero padding that onCreate
            // applies.
            if (month + 1 < 10) {
                time = year + "0" + (month + 1) + day;
                if (day < 10) {
                    time = year + "0" + (month + 1) + "0" + day;
                }
            } else {
                time = year + "" + (month + 1) + day;
                if (day < 10) {
                    time = year + "" + (month + 1) + "0" + day;
                }
            }
            tv_time.setText(time);
            // Storing the pick makes the next chooseTimeClick open on this date.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            loadData();
        }
    };


    /**
     * Text whose Tools.MD5 result becomes the mac: the request's header and body without the XML
     * declaration and without a mac element. Placeholders are transtype, employee id, terminal id,
     * request time and sign date.
     */
    private static final String xmlDataForMac = "<transaction><transaction_header><version>1.0</version><transtype>%s</transtype>"
            + "<employno>%s</employno><termid>%s</termid>"
            + "<request_time>%s</request_time></transaction_header>"
            + "<transaction_body><signdate>%s</signdate></transaction_body></transaction>";


    /**
     * The request actually sent; it matches the hashed text except for the XML declaration and the
     * mac element after request_time, which takes the fifth placeholder before the sign date.
     */
    private static final String xmlDataForRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><transaction_header><version>1.0</version><transtype>%s</transtype>"
            + "<employno>%s</employno><termid>%s</termid>"
            + "<request_time>%s</request_time><mac>%s</mac></transaction_header>"
            + "<transaction_body><signdate>%s</signdate></transaction_body></transaction>";



    void loadData() {
        System.out.println("time----" + time);
        // One request time is formatted once and used in both the hashed text and the request, so
        // the two agree.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String reqTime = sdf.format(new Date());
        String md5 = String.format(xmlDataForMac, "T027", GlobalData._employeeID,
                GlobalData._mobileID_for_mpos, reqTime, time, "");
        MyLog.d("TaskActivity", md5);
        // The plain text is replaced by the Tools.MD5 result, which loadData then inserts as the
        // mac value.
        md5 = Tools.MD5(md5);

        String xmlData = String.format(xmlDataForRequest, "T027", GlobalData._employeeID,
                GlobalData._mobileID_for_mpos, reqTime, md5, time, "");
        MyLog.d("TaskActivity", xmlData);

        // This progress dialog is hidden at the start of totalsCallbackListener.callBack.
        DHJTApplication.ShowProgress(StatHistoryActivity.this, "正在努力查询中", "请稍候...");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Merchant and terminal ids are sent both as form parameters and as headers, with the XML
        // request in the context parameter.
        params.add(new BasicNameValuePair("merid", GlobalData._shopID_for_mpos));
        params.add(new BasicNameValuePair("termid", GlobalData._mobileID_for_mpos));
        params.add(new BasicNameValuePair("context", xmlData));
        ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("merid", GlobalData._shopID_for_mpos));
        headers.add(new BasicNameValuePair("termid", GlobalData._mobileID_for_mpos));
        new HttpAsyncConnection().post(GlobalData.XmlUrlBase,
                params, totalsCallbackListener, headers);
    }


    private boolean isloading = false;


    HttpAsyncConnection.CallbackListener totalsCallbackListener
            = new HttpAsyncConnection.CallbackListener() {

        @Override
        public void callBack(String result) {
            // Any failure while parsing or reading the reply falls to the catch, which logs it and
            // shows a busy hint.
            try {
                // Hiding the progress first closes it whether the reply succeeds, is refused or
                // fails to parse.
                DHJTApplication.HideProgress();
                MyLog.d("TaskCallBack", result);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                // The reply string is re-encoded as UTF-8 bytes so the DOM parser can read it as a
                // stream.
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
                Element root = doc.getDocumentElement();
                String response_code = getString(root, "response_code");
                getString(root, "response_msg");

                MyLog.d("TaskActivity", response_code);

                // Only response code 00 fills the totals; any other code, including the empty
                // string returned when the tag is missing, shows the busy hint.
                if ("00".equals(response_code)) {
                    String signnum = getString(root, "signnum");
                    String signamt = getString(root, "signamt");
                    String cardpaynum = getString(root, "cardpaynum");
                    String cardpayamt = getString(root, "cardpayamt");
                    String cashpaynum = getString(root, "cashpaynum");
                    String cashpayamt = getString(root, "cashpayamt");

                    // Amounts get the yuan suffix 元 and counts are shown as received.
                    tv_cardpayamt.setText(cardpayamt + "元");
                    tv_cardpaynum.setText(cardpaynum + "");
                    tv_cashpayamt.setText(cashpayamt + "元");
                    tv_cashpaynum.setText(cashpaynum + "");
                    tv_signamt.setText(signamt + "元");
                    tv_signnum.setText("" + signnum);
                } else {
                    GlobalData.ShowHintDialog(StatHistoryActivity.this, "服务器忙，请稍后再试");
                }
            }catch (Exception e){
                MyLog.log(e);
                GlobalData.ShowHintDialog(StatHistoryActivity.this, "服务器繁忙，请稍后再试");
            }
        }
    };


    /**
     * Searches by tag name at any depth under root and returns the trimmed text of the first
     * match, or an empty string when no element has that tag.
     */
    public static String getString(Element root, String key) {
        NodeList nl = root.getElementsByTagName(key);
        if (nl.getLength() > 0) {
            return nl.item(0).getFirstChild().getNodeValue().trim();
        } else {
            return "";
        }
    }

    /**
     * Closes this screen and returns to the previous one.
     */
    public void backClick(View v){
        finish();
    }
}
