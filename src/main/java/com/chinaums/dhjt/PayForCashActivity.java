/*
 * Runs the cash-on-delivery sign-for screen. It shows the amount due, recomputes the change as the
 * received amount is typed, and lets the courier take a photo that is then cropped and shown.
 * Pressing sign-for posts a request whose shape depends on GlobalData._currentSignForType, and it
 * edits the shared GlobalData._currentMessage along the way. httpCallbackListener handles the
 * server reply. On success it saves that message in the background; on failure it queues the
 * message through NeedUploadDao for later resending. Either way the OK button sets
 * GlobalData._needReturn and finishes. The mpos methods bookOrder and pay send their results to
 * listeners, and a successful bookOrder leads into SignFor.
 */
package com.chinaums.dhjt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.database.NeedUploadDao;
import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.util.Common;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayForCashActivity extends BaseActivity {
	public static final int CAMERA_RESULT = 8888;
	Button _back;
	View _takePic;
	private ImageView _picture;
	TextView _oddChange;
	EditText _inputMoney;
	Button _signfor;
	TextView _money;
	/**
	 * Amount due in yuan, set once in findAndInitViews. The change display reads it, and pay and
	 * bookOrder turn it into fen.
	 */
	float money;
	AlertDialog dialog;
	
	private static final int PHOTO_GRAPH = 1;// 拍照
	/**
	 * Used as the request code when the camera is launched; a RESULT_OK reply with this code
	 * starts the crop step.
	 */
	private static final int PHOTO_ZOOM = 2; // 缩放
	/**
	 * Request code of the crop activity; onActivityResult sends its reply to setPicToView.
	 */
	private static final int PHOTO_RESULT = 3;// 结果
	private Bitmap photo;
	
	private String _basePath;
	/**
	 * Full path the camera writes to; the cropped copy uses the same path with ".jpg" replaced by
	 * ".crop.jpg".
	 */
	private String _photoPath;
	
	private NeedUploadDao needUploadDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_for_cash);
		findAndInitViews();
		if (savedInstanceState != null) {
			// Restores the path, because the activity can be recreated while the camera app is in
			// front, and onActivityResult still needs to find the file.
			_photoPath = savedInstanceState.getString("photoPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", _photoPath);
	}
	
	private void findAndInitViews(){
		// The DAO is only used by the failure branch of httpCallbackListener, which runs after
		// this method.
		needUploadDao = new NeedUploadDao(this);
		_back = (Button) findViewById(R.id.button_back);
		_takePic = (View) findViewById(R.id.takepic);
		_picture = (ImageView) findViewById(R.id.picture);
		_money = (TextView) findViewById(R.id.money);
		_inputMoney = (EditText) findViewById(R.id.input_money);
		_oddChange = (TextView) findViewById(R.id.odd_change);
		_signfor = (Button) findViewById(R.id.button_signfor);
		
		// In a non-merged sign-for the amount due is the goods money plus the carriage taken from
		// the current message.
		if(GlobalData._currentSignForType!=GlobalData.SignForType_Merge){//非合并签收
			JSONObject data = GlobalData._currentMessage;
			float goodsMoney = 0, carriage = 0;//货款和运费一起显示
			// A missing key or a non-numeric value leaves that part at 0, so money "12.5" with no
			// carriage shows "12.50元".
			try{goodsMoney=Float.parseFloat(data.getString("money"));}catch(Exception e){}
			try{carriage=Float.parseFloat(data.getString("carriage"));}catch(Exception e){}
			money = goodsMoney + carriage;
			// The tiny bias lifts a float that sits just below a half-cent boundary before it is
			// rounded to two decimals, so 2.345 stored as 2.34499… still prints as 2.35.
			_money.setText(new DecimalFormat("0.00").format(goodsMoney + carriage + 0.00001) + "元");
			
		}
		else{
			// A merged sign-for uses the pre-summed total of all merged items.
			money = GlobalData._mergeMoney;
			_money.setText(new DecimalFormat("0.00").format(GlobalData._mergeMoney + 0.00001) + "元");
			
		}
		
		_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Change is received minus due. With 25.00 due, typing 30 shows "5.00元" and typing 20
		// shows "-5.00元"; empty or non-numeric text clears the field.
		_inputMoney.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					float rMoney = Float.parseFloat(s.toString());
					_oddChange.setText(new DecimalFormat("0.00").format(rMoney - money + 0.00001) + "元");
				} catch (Exception e) {
					MyLog.d("parseFloat", "money=" + s.toString());
					_oddChange.setText("");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					float rMoney = Float.parseFloat(s.toString());
					_oddChange.setText(new DecimalFormat("0.00").format(rMoney - money + 0.00001) + "元");
				} catch (Exception e) {
					MyLog.d("parseFloat", "money=" + s.toString());
					_oddChange.setText("");
				}
			}
		});
		
		_takePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Prefers the DCIM/Camera folder and falls back to the storage root when that
					// folder does not exist.
					_basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";
					if(!Tools.isFolderExists(_basePath)){
						_basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
					_photoPath = _basePath + "/" + getPhotoFileName();
					MyLog.d("TakePicture", "_photoPath = " + _photoPath);
					// EXTRA_OUTPUT makes the camera write the full image to _photoPath. Later
					// steps read that path from the field rather than from the returned intent.
					intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( _photoPath)));
					startActivityForResult(intent, PHOTO_ZOOM);
				}
				catch(Exception e){
					MyLog.log(e);
				}
			}
		});
		
		_signfor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					// A missing photo only triggers a reminder toast; the sign-for still goes
					// ahead.
					if(_picture.getVisibility()== View.GONE){
						Toast.makeText(PayForCashActivity.this, "亲,别忘了给运单拍照留念", Toast.LENGTH_SHORT).show();
					}
					String outTradeNo = getOutTradeNo();
					SignFor(outTradeNo);//直接签收
				}
				catch(Exception e){
					MyLog.log(e);
				}
			}
		});
	}
	
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is a literal, so names look like IMG_yyyyMMdd_HHmmss.jpg; two shots
		// taken in the same second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The crop reply is handled whenever an intent comes back. setPicToView only changes the
		// view if the crop file actually decodes.
		if( requestCode == PHOTO_RESULT){
			if (data != null) {
		         setPicToView(data);
            }
		} else if (requestCode == PHOTO_ZOOM && resultCode == RESULT_OK) {
             // Starts the crop on the file the camera just wrote.
             startPhotoZoom(Uri.fromFile(new File(_photoPath)));
        }
	}
	
	/**
	 * Asks a crop activity for a 4:3 crop scaled to 512x384 and written as JPEG next to the
	 * original, so IMG_x.jpg becomes IMG_x.crop.jpg.
	 */
	public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(_photoPath)), "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 384);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("output", Uri.fromFile(new File(_photoPath.replace(".jpg", ".crop.jpg") )));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHOTO_RESULT);
    }
	
	private void setPicToView(Intent picdata) {
        	// Decodes from the crop file path instead of the intent data. The result is null when
        	// cropping was cancelled or failed, and then nothing changes.
        	Bitmap bitmap = BitmapFactory.decodeFile(_photoPath.replace(".jpg", ".crop.jpg"), null);
        	if(bitmap!=null){
        		_picture.setImageBitmap(bitmap);
        		// Once _picture is visible the sign-for click no longer shows the photo reminder,
        		// and the take-picture button is hidden.
        		_picture.setVisibility(View.VISIBLE);
        		_takePic.setVisibility(View.GONE);
        	}
    }
	
	/**
	 * Order number is the mpos shop id, then today's yyyyMMdd, then "-" and the current item id.
	 * The same item on the same day always gives the same number, and trim only strips the ends of
	 * the whole string.
	 */
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
	    Date date = new Date();
	    String key = format.format(date);
	    System.out.println(key);
        StringBuffer outTradeNo = new StringBuffer(GlobalData._shopID_for_mpos);
        outTradeNo.append(key);
        outTradeNo.append("-"+GlobalData._currentItemID);
        return outTradeNo.toString().trim();
    }
	
	/**
	 * 扫码下单，通过mpos服务的pay接口
	 * Bundle中包含以下参数：
	 * amount：订单总金额，单位为分
	 * billsMID：商户号
	 * billsTID：终端号
	 * merOrderId:订单号
	 * operator:收银员号 最多6位字符
	 * consumerPhone：会员手机号
	 * salesSlipType：单据类型
	 * payType：支付方式
	 * memo:商户自定义区
	 */
	// for mpos
		public void pay() {
			Bundle args = new Bundle();

			// Adding 0.0001 before the truncating cast keeps a float such as 12.34f, stored as
			// 12.3399…, from becoming 1233 fen instead of 1234.
			args.putString("amount", String.valueOf((int)((money+0.0001) * 100)));
			args.putString("merOrderId", getOutTradeNo());
			args.putString("billsMID", GlobalData._shopID_for_mpos);
			args.putString("billsTID", GlobalData._mobileID_for_mpos);
			// Employee ids longer than six characters are cut to their first six characters to fit
			// the operator limit.
			args.putString("operator", GlobalData._employeeID.length()>6?GlobalData._employeeID.substring(0,6):GlobalData._employeeID);
			args.putString("consumerPhone", "13000000000");
			args.putString("salesSlipType", "1");
			args.putString("payType", "epos");
			// memo carries the message's seqno; it stays null if the message has no seqno key.
			String systemCode = null;
			try {
				systemCode = GlobalData._currentMessage.getString("seqno");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			args.putString("memo", systemCode);
			try {
				// The outcome arrives later in PayOrderResultListener on a binder thread.
				ServiceManager.getInstance().mUmsMposService.pay(args,
						new PayOrderResultListener());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}


		/**
		 * 下单，通过mpos服务的bookOrder接口
		 * Bundle中包含以下参数: billsMID：商户号 billsTID：终端号 isProd：（boolean型）是否是生产环境
		 * merOrderDesc:订单描述 merOrderId:订单号 amount:订单总金额，单位为分 operator:收银员号
		 * 服务未绑定时只进行绑定
		 */
		// for mpos
		public void bookOrder() {
			try {
				Bundle args = new Bundle();
				args.putString("billsMID", GlobalData._shopID_for_mpos);
				args.putString("billsTID", GlobalData._mobileID_for_mpos);
				args.putBoolean("isProd", GlobalData._isProd_for_mpos);
				args.putString("merOrderId", getOutTradeNo());
				args.putString("merOrderDesc", "PayForCash");
				args.putString("amount", String.valueOf((int)((money+0.0001) * 100)));
				args.putString("operator", GlobalData._employeeID.length()>6?GlobalData._employeeID.substring(0,6):GlobalData._employeeID);


				// When the service is not bound yet, the arguments built above are dropped and no
				// order is placed in this call.
				if (ServiceManager.getInstance().mUmsMposService == null) {

					ServiceManager serviceManager = ServiceManager
							.getInstance();
					serviceManager.bindMposService(getApplicationContext());

				} else {
					ServiceManager.getInstance().mUmsMposService.bookOrder(
							args, new BookOrderResultListener());
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.log(e);
			}
		}
	
	public void SignFor(String orderID){
		try{
			
			Date now = new Date();
			JSONObject msg = GlobalData._currentMessage;
			// Date as an int yyyymmdd from the deprecated Date getters: year Y, month 3, day 7
			// gives Y*10000+307.
			int date = (now.getYear()+1900)*10000 + (now.getMonth()+1) * 100 + now.getDate();
			// Time is padded to six digits, so 9:05:07 gives 90507 and becomes "090507".
			String timeString = new DecimalFormat("000000").format(now.getHours()*10000+now.getMinutes()*100+now.getSeconds());
			// The progress dialog stays up until httpCallbackListener or the catch below hides it.
			DHJTApplication.ShowProgress(this, "正在下单", "请稍候...");
			// Only the quick, normal and merge types post a request; for any other type nothing is
			// sent.
			if(GlobalData._currentSignForType==GlobalData.SignForType_Quick){//快速签收
				List<NameValuePair> params = GlobalData.CreateParams("quicksignfor");
				params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", GlobalData._currentItemID));
				params.add(new BasicNameValuePair("money", msg.getString("money")));
				//paytype
				msg.put("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash));
				params.add(new BasicNameValuePair("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash)));
				//actualmoney
				params.add(new BasicNameValuePair("actualmoney", _money.getText().toString().replace("元", "")));
				//refno
				params.add(new BasicNameValuePair("refno", ""));
				//posno
				final String posno = params.get(2).getValue();
				params.add(new BasicNameValuePair("posno", posno));
				
				//date
				msg.put("date", String.valueOf(date));
				params.add(new BasicNameValuePair("date", String.valueOf(date)));
				//seqno
				params.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				// Concatenating the date int and the six-digit time gives a 14-digit
				// yyyymmddhhmmss string.
				msg.put("paydatetime", date + timeString);//paydatetime
				msg.put("posno", posno);
				params.add(new BasicNameValuePair("paydatetime", date + timeString));
				//cardno
				params.add(new BasicNameValuePair("cardno", ""));
				//selfsignfor
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				//signfor
				params.add(new BasicNameValuePair("signfor",  "收件人"));
				
				new HttpAsyncConnection().post(GlobalData.UrlBase, params, httpCallbackListener);
			}
			else if(GlobalData._currentSignForType==GlobalData.SignForType_Normal){//普通签收

				// Any missing key among carriage, addressee or the tenant fields makes getString
				// throw, which ends in the catch below with nothing posted.
				List<NameValuePair> params = GlobalData.CreateParams("signfor");
				params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid", GlobalData._currentItemID));
				params.add(new BasicNameValuePair("money", msg.getString("money")));
				//paytype
				msg.put("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash));
				params.add(new BasicNameValuePair("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash)));
				//carriage
				params.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				//carriagetype
				params.add(new BasicNameValuePair("carriagetype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash)));
				//actualmoney
				params.add(new BasicNameValuePair("actualmoney", _money.getText().toString().replace("元", "")));
				//refno
				params.add(new BasicNameValuePair("refno", ""));
				//posno
				final String posno = params.get(2).getValue();
				params.add(new BasicNameValuePair("posno", posno));
				
				//date
				msg.put("date", String.valueOf(date));
				msg.put("posno", posno);
				params.add(new BasicNameValuePair("date", String.valueOf(date)));
				//seqno
				params.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				msg.put("paydatetime", date + timeString);//paydatetime
				params.add(new BasicNameValuePair("paydatetime", date + timeString));
				//cardno
				params.add(new BasicNameValuePair("cardno", ""));
				//selfsignfor
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				//signfor
				params.add(new BasicNameValuePair("signfor",  msg.getString("addressee")));
				//tenantno
				params.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				//tenantname
				params.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				//tenantorderid
				params.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
				new HttpAsyncConnection().post(GlobalData.UrlBase, params, httpCallbackListener);
			
			}else if(GlobalData._currentSignForType==GlobalData.SignForType_Merge){//合并签收
				List<NameValuePair> params = GlobalData.CreateParams("mergesignfor");
				params.add(new BasicNameValuePair("employeeid", GlobalData._employeeID));
				// The item id is the merged one, but money, carriage and seqno are still read from
				// _currentMessage.
				params.add(new BasicNameValuePair("itemid", GlobalData._mergeItemID));//采用_mergeItemID
				params.add(new BasicNameValuePair("money", msg.getString("money")));
				//posno
				msg.put("posno", params.get(2).getValue());
				//paytype
				msg.put("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash));
				params.add(new BasicNameValuePair("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash)));
				//carriage
				params.add(new BasicNameValuePair("carriage", msg.getString("carriage")));
				//carriagetype
				params.add(new BasicNameValuePair("carriagetype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Cash)));
				//actualmoney
				params.add(new BasicNameValuePair("actualmoney", _money.getText().toString().replace("元", "")));
				//refno
				params.add(new BasicNameValuePair("refno", ""));
				//posno
				final String posno = params.get(2).getValue();
				params.add(new BasicNameValuePair("posno", posno));
				
				//date
				msg.put("date", String.valueOf(date));
				params.add(new BasicNameValuePair("date", String.valueOf(date)));
				//seqno
				params.add(new BasicNameValuePair("seqno", msg.getString("seqno")));
				msg.put("paydatetime", date + timeString);//paydatetime
				params.add(new BasicNameValuePair("paydatetime", date + timeString));
				//cardno
				params.add(new BasicNameValuePair("cardno", ""));
				//selfsignfor
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				//signfor
				params.add(new BasicNameValuePair("signfor",  msg.getString("addressee")));
				//tenantno
				params.add(new BasicNameValuePair("tenantno", msg.getString("tenantno")));
				//tenantname
				params.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));
				//tenantorderid
				params.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid")));
				Log.e("request",params.toString());
				new HttpAsyncConnection().post(GlobalData.UrlBase, params, httpCallbackListener);
			
			}
				
		}catch(Exception e){
			// Any failure while building the request hides the progress dialog and asks the user
			// to restart.
			MyLog.log(e);
			DHJTApplication.HideProgress();
			GlobalData.ShowHintDialog(PayForCashActivity.this, "程序异常，请退出后再重试");
		}
	}
	
	HttpAsyncConnection.CallbackListener httpCallbackListener = new HttpAsyncConnection.CallbackListener() {
		@Override
		public void callBack(String result) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("signforCallback", result);
				
				// code starts at 1, so a reply that is not JSON or has no code field is handled as
				// a failed sign-for.
				int code = 1;
				JSONObject resultObj = null;
				try {
					resultObj = new JSONObject(result);
					code = resultObj.optInt("code", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (code == 0) {//签收成功
					
					MyLog.d("signforCallback", "签收成功,resultObj=" + resultObj.toString());
					
					// Saving runs on a separate thread and is not waited for; the success dialog
					// is shown at once.
					new Thread() {
						public void run() {
							GlobalData.SaveData(PayForCashActivity.this, GlobalData._currentMessage);
						};
					}.start();
					
					final Dialog dialog = GlobalData.ShowHintDialog(PayForCashActivity.this, "签收成功,恭喜又完成一单");
					View button = dialog.findViewById(R.id.ok);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag is set before finishing; this class's onResume also
							// finishes the activity whenever the flag is set.
							GlobalData._needReturn = true;
							MyLog.d("现金支付界面", "完成操作A，准备跳回原启动界面");
							dialog.dismiss();
							PayForCashActivity.this.finish();
						}
					});
				} else {
					MyLog.d("signforCallback", "签收失败");
					// Before queuing, the message is tagged with the sign-for type and item id.
					// For a merged sign-for its money is replaced by the merged total.
					if(GlobalData._currentSignForType==GlobalData.SignForType_Merge){
						GlobalData._currentMessage.put("type", GlobalData._currentSignForType);
						GlobalData._currentMessage.put("money", GlobalData._mergeMoney);
						GlobalData._currentMessage.put("itemid", GlobalData._mergeItemID);
					}else{
						GlobalData._currentMessage.put("type", GlobalData._currentSignForType);
						GlobalData._currentMessage.put("itemid", GlobalData._currentItemID);
					}
					
					// 保存待补送数据
					new Thread() {
						public void run() {
							try {
								// The record is stored under the mpos shop id and the item id,
								// with a single space in the third field and the whole message as
								// JSON.
								needUploadDao.saveBilldata(GlobalData._shopID_for_mpos, GlobalData._currentMessage.getString("itemid"), " ", GlobalData._currentMessage.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};
					}.start();
					
					final Dialog dialog = GlobalData.ShowHintDialog(PayForCashActivity.this, "签收失败,请稍后到人工补送界面重新上送");
					View button = dialog.findViewById(R.id.ok);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GlobalData._needReturn = true;
							MyLog.d("现金支付界面", "完成操作B，准备跳回原启动界面");
							dialog.dismiss();
							finish();
						}
					});
				}
				MyLog.d("signforCallback", "。。。对话框之后的内容。。。");
			} catch (Exception e) {
				MyLog.log(e);
				// Exceptions here, such as a failing JSON put, show a server-busy hint; the
				// progress dialog was already hidden at the top.
				GlobalData.ShowHintDialog(PayForCashActivity.this, "查询失败:服务器繁忙,请稍后再试");
			}
		}
	};
	
	static class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a Boolean; only a false value produces a log line.
			boolean flag = (Boolean) msg.obj;
			if(!flag)
				MyLog.d("signforCallback", "数据保存失败，现金签收无须撤销，暂无关系");
		}
	};//静态Handler防止内存泄漏

	private MyHandler myHandler = new MyHandler();

	
	/**
	 * Results come in on a binder thread, so the toasts are posted to the UI thread. A paid order
	 * whose slip did not print asks for a new signature.
	 */
	class PayOrderResultListener extends IUmsMposResultListener.Stub {

		@Override
		public void umsServiceResult(final Bundle result) throws RemoteException {
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String payStatus = result.getString("payStatus");
				String printStatus = result.getString("printStatus");
				Log.d("TAG","result--------"+result);
				if("success".equals(payStatus)){
					if(!"success".equals(printStatus)){
						Toast.makeText(PayForCashActivity.this,
								"支付成功，但请重新签名",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PayForCashActivity.this,
								"支付成功",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String resultInfo = result.getString("resultInfo");
					Log.d("TAG","新接口"+resultInfo);
					Toast.makeText(PayForCashActivity.this,
							"支付失败："+resultInfo,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		}
	}

	/**
	 * 下单结果监听，成功后直接签收
	 */
	
	class BookOrderResultListener extends IUmsMposResultListener.Stub {

		@Override
		public void umsServiceResult(final Bundle result) throws RemoteException {
			// On success the returned orderId is stored in ServiceManager and the current message,
			// and then SignFor runs, which shows its own progress dialog again.
			runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					
					MyLog.d("BookOrderCallBack", "enter callback");
					DHJTApplication.HideProgress();
					Common.printBundle(result);
					String resultStatus = result.getString("resultStatus");
					MyLog.d("BookOrderCallBack", "resultStatus="+resultStatus);
					// Only the exact status "success" counts; anything else, including null, shows
					// the failure hint.
					if("success".equals(resultStatus))
					{

						String orderId = result.getString("orderId");
						ServiceManager.getInstance().setOrderID(orderId);
						try {
							GlobalData._currentMessage.put("orderid", orderId);
						} catch (JSONException e) {
							MyLog.log(e);//即使这里出错它也会显示下单成功
						}
						
						Toast.makeText(PayForCashActivity.this, "易POS下单成功", Toast.LENGTH_LONG).show();
						SignFor(orderId);
						
					}else
					{   
						String resultInfo = result.getString("resultInfo");
						GlobalData.ShowHintDialog(PayForCashActivity.this, "易POS下单失败，建议重连易POS再试");
					}
					
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// _needReturn is not cleared here, so while it stays set this screen finishes each time it
		// comes back to the foreground.
		if(GlobalData._needReturn){
			MyLog.d("现金支付界面", "准备开始回退");
			finish();
		}
	}
}
