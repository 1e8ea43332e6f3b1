/*
 * Shows one item's sign-for details (number, status, addressee, phone, address, memo and total
 * amount) read from GlobalData._currentMessage, and lets the user call the phone, open the item
 * map, take a photo or go on to payment-type selection. findAndInitViews runs once from onCreate;
 * it wires every listener, fills the text and resets GlobalData's merge fields. The photo path is
 * kept in a field that is saved in the instance state, so onActivityResult can decode the shot
 * after the camera returns. onResume finishes the screen whenever GlobalData._needReturn is set,
 * so a later screen can unwind back through it.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.util.MyLog;
import com.chinaums.util.StateCheck;
import com.chinaums.util.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignForDetailActivity extends BaseActivity {

	Button _back, _nextStep;
	TextView _itemID, _itemStatus, _addressee, _tel, _address, _money, note;
	TextView _itemID2, _money2;
	View _payNormalControls, _paySplitControls, _payTypeAdd, _takePic;
	LinearLayout _payNormalLine, _paySplitLine, _payNormal, _paySplit;
	/**
	 * Four payment rows indexed 0 to 3; each slot is filled from its own layout id in
	 * findAndInitViews, and all four spinners share one adapter.
	 */
	Spinner[] _payType = new Spinner[4];
	EditText[] _payMoney = new EditText[4];
	Button[] _payButton = new Button[4];
	int _payControlsCount = 2;
	View _payControls3_line, _payControls3, _payControls4;
	private static final String IMAGE_UNSPECIFIED = "image/*";
	private String _photoPath; // 拍照的照片路径
	private File _photoFile; // 照片文件
	private ImageView _picture;
	public static final int CAMERA_RESULT = 8888; // 拍照回调编号
	private static final int NONE = 0;
	private static final int PHOTO_GRAPH = 1;
	private static final int PHOTO_ZOOM = 2;
	/**
	 * Request code for the crop screen started by startPhotoZoom; onActivityResult reads a
	 * returned bitmap only for this code.
	 */
	private static final int PHOTO_RESULT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_for_detail);
		findAndInitViews();
		if (savedInstanceState != null) {
			// Restores the path so a photo result that arrives after the activity was recreated
			// can still be decoded from the file the camera wrote.
			_photoPath = savedInstanceState.getString("photoPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved because the system can destroy this activity while the camera app is open; without
		// it _photoPath would be null when the result comes back.
		outState.putString("photoPath", _photoPath);
	}

	/**
	 * 找到控件，并且初始化界面相关数据
	 */
	private void findAndInitViews() {
		_back = (Button) findViewById(R.id.button_back);
		_payNormal = (LinearLayout) findViewById(R.id.pay_normal);
		_paySplit = (LinearLayout) findViewById(R.id.pay_split);
		_payNormalControls = findViewById(R.id.pay_normal_controls);
		_paySplitControls = findViewById(R.id.pay_split_controls);
		_payNormalLine = (LinearLayout) findViewById(R.id.pay_normal_line);
		_paySplitLine = (LinearLayout) findViewById(R.id.pay_split_line);
		_nextStep = (Button) findViewById(R.id.button_next_step);
		_itemID = (TextView) findViewById(R.id.item_id);
		_itemStatus = (TextView) findViewById(R.id.item_status);
		_addressee = (TextView) findViewById(R.id.addressee);
		_tel = (TextView) findViewById(R.id.tel);
		_address = (TextView) findViewById(R.id.address);
		_money = (TextView) findViewById(R.id.money);
		note = (TextView) findViewById(R.id.note);
		_itemID2 = (TextView) findViewById(R.id.item_id_2);
		_money2 = (TextView) findViewById(R.id.money_2);
		_payType[0] = (Spinner) findViewById(R.id.paytype1);
		_payType[1] = (Spinner) findViewById(R.id.paytype2);
		_payType[2] = (Spinner) findViewById(R.id.paytype3);
		_payType[3] = (Spinner) findViewById(R.id.paytype4);
		_payMoney[0] = (EditText) findViewById(R.id.paymoney1);
		_payMoney[1] = (EditText) findViewById(R.id.paymoney2);
		_payMoney[2] = (EditText) findViewById(R.id.paymoney3);
		_payMoney[3] = (EditText) findViewById(R.id.paymoney4);
		_payButton[0] = (Button) findViewById(R.id.paybutton1);
		_payButton[1] = (Button) findViewById(R.id.paybutton2);
		_payButton[2] = (Button) findViewById(R.id.paybutton3);
		_payButton[3] = (Button) findViewById(R.id.paybutton4);
		_payTypeAdd = findViewById(R.id.pay_type_add);
		_payControls3_line = findViewById(R.id.line_paycontrols3);
		_payControls3 = findViewById(R.id.paycontrols3);
		_payControls4 = findViewById(R.id.paycontrols4);
		_takePic = findViewById(R.id.takepic);
		_picture = (ImageView) findViewById(R.id.picture);
		// 合并支付信息清空
		GlobalData._mergeMessages = new JSONArray();
		GlobalData._mergeItemID = "";
		GlobalData._mergeMoney = 0;
		// 返回事件定义
		_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// 普通支付事件定义
		_payNormal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// 界面处理
					if (_payNormalLine.isShown()) {
						// 已经被选择了，点击无效
					} else {
						_payNormalLine.setVisibility(View.VISIBLE);
						_paySplitLine.setVisibility(View.GONE);
						_payNormalControls.setVisibility(View.VISIBLE);
						_paySplitControls.setVisibility(View.GONE);
						_nextStep.setText("下一步");
					}
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		// 拆分支付事件定义
		_paySplit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// 界面处理
					Toast.makeText(SignForDetailActivity.this, "拆分支付功能正在开发中...",Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		// 下一步事件定义
		_nextStep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Moves on only if StateCheck accepts the current message; SignForType_Normal in
				// _currentSignForType marks this sign-for path for the next screen.
				if (StateCheck.stateSuccess(SignForDetailActivity.this,GlobalData._currentMessage)) {
					GlobalData._currentSignForType = GlobalData.SignForType_Normal;
					Intent intent = new Intent(SignForDetailActivity.this, PayTypeSelectActivity.class);
					startActivity(intent);
				}
			}
		});

		// 电话点击事件定义
		_tel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		_tel.getPaint().setAntiAlias(true);// 抗锯齿
		_tel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String number = _tel.getText().toString();
				Tools.telPhone(SignForDetailActivity.this, number);
			}
		});

		// 地址点击事件定义
		_address.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
		_address.getPaint().setAntiAlias(true);// 抗锯齿
		_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SignForDetailActivity.this, ItemMapActivity.class);
				startActivity(intent);
			}
		});

		/**
		 * 照相
		 */
		_takePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The name comes from the current second, so each tap makes a new path; the
					// empty file is created before the camera starts so its Uri can be handed over
					// as the output target.
					_photoPath = "mnt/sdcard/DCIM/Camera/" + getPhotoFileName();
					_photoFile = new File(_photoPath);
					if (!_photoFile.exists()) {
						_photoFile.createNewFile(); // 创建照片文件
					}
					intent.putExtra("outputX", 300); // 输出图片大小
					intent.putExtra("outputY", 500);
					// Points the camera at the file; onActivityResult then decodes the photo from
					// _photoPath rather than from the returned intent.
					intent.putExtra("output", Uri.fromFile(_photoFile));
					startActivityForResult(intent, CAMERA_RESULT); // 启动照相
				} catch (Exception e) {
					MyLog.log(e);
				}
			}
		});

		// Bank card, cash and prepaid card in one adapter, so every spinner offers the same
		// choices in the same order.
		ArrayList<String> string_payTypes = new ArrayList<String>();
		string_payTypes.add("银行卡");
		string_payTypes.add("现金");
		string_payTypes.add("预付卡");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, string_payTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_payType[0].setAdapter(adapter);
		_payType[1].setAdapter(adapter);
		_payType[2].setAdapter(adapter);
		_payType[3].setAdapter(adapter);

		try {
			// Each getString below throws if its key is missing, which jumps to the outer catch
			// and leaves the remaining fields as the layout set them; only status, money and
			// carriage have their own fallbacks.
			JSONObject message = GlobalData._currentMessage;
			_itemID.setText(GlobalData._currentItemID);
			try {
				// A missing status falls back to the dictionary text for an empty code.
				_itemStatus.setText(DictionaryData.getItemStatus(message.getString("status")));
			} catch (Exception e) {
				_itemStatus.setText(DictionaryData.getItemStatus(""));
			}
			_addressee.setText(message.getString("addressee"));
			_tel.setText(message.getString("mobile"));
			_address.setText(message.getString("address"));
			note.setText(message.getString("memo"));
			// Money and carriage stay 0 when absent or not numeric, so the total shows whichever
			// part could be parsed.
			float money = 0;
			float carriage = 0;
			try {
				money = Float.parseFloat(message.getString("money"));
			} catch (Exception e) {
			}
			try {
				carriage = Float.parseFloat(message.getString("carriage"));
			} catch (Exception e) {
			}
			// The total is money plus carriage, nudged up by 0.00001 before two-decimal formatting
			// so that a float sum landing just below a half cent rounds up: 2.1249999 becomes
			// 2.1250099 and shows 2.13元 instead of 2.12元.
			_money.setText(new DecimalFormat("0.00").format((money + carriage + 0.00001)) + "元");
			_itemID2.setText(GlobalData._currentItemID);
			// Same total without the unit, for the second display.
			_money2.setText(new DecimalFormat("0.00").format((money + carriage + 0.00001)));
		} catch (Exception e) {
			MyLog.log(e);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by a later screen; each activity that checks this flag finishes when it resumes, so
		// the back stack unwinds one screen at a time.
		if (GlobalData._needReturn) {
			// 需要回退
			MyLog.d("传统签收界面", "继续回退");
			finish();
		}
	}

	/**
	 * 用当前时间给取得的图片命名
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal text, so names are IMG_ followed by the date, an underscore
		// and the time to the second, then .jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot keeps the screen as it was.
		if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {
			// Decodes from the saved path because the camera wrote to the file it was given; the
			// photo then replaces the take-photo control.
			Bitmap bitmap = Tools.decodePhoto(_photoPath);
			_picture.setImageBitmap(bitmap);
			_picture.setVisibility(View.VISIBLE);
			_takePic.setVisibility(View.GONE);
		} else if (requestCode == PHOTO_RESULT && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap bitmap = extras.getParcelable("data");
				_picture.setImageBitmap(bitmap);
				_picture.setVisibility(View.VISIBLE);
				_takePic.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * 启动系统裁剪界面，裁剪结果以 data 返回
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 384);
		intent.putExtra("outputY", 512);
		// Makes the cropped bitmap come back in the result extras, where the PHOTO_RESULT branch
		// of onActivityResult reads it.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESULT);
	}
}
