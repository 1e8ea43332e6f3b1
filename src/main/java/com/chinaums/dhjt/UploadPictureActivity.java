/*
 * Lets the user photograph and crop a picture, then posts a sign-for request and reports the
 * server's answer. The camera writes to a timestamped file held in _photoPath. A successful
 * capture starts a crop activity that writes a ".crop.jpg" copy, and that copy is shown in the
 * ImageView. The OK button calls SignFor, which builds one of three parameter sets by
 * GlobalData._currentSignForType and writes posno, id_message and id_ref into the shared
 * GlobalData._currentMessage. SignFor posts with httpCallbackListener, which saves that same
 * message and, on any non-zero code, also stores it through NeedUploadDao before a dialog sets
 * GlobalData._needReturn and finishes the screen.
 */
package com.chinaums.dhjt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.chinaums.dhjt.database.NeedUploadDao;
import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.HttpAsyncConnection.CallbackListener;
import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPictureActivity extends BaseActivity {
	public static final int CAMERA_RESULT = 8888;
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Created in findAndInitViews and used only by the failure path of httpCallbackListener, which
	 * hands it the unsent message.
	 */
	private NeedUploadDao needUploadDao;
	private Bitmap photo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_upload_picture);
		
		findAndInitViews();
		// The path is restored because the activity can be recreated while the camera or crop app
		// is in front; without it onActivityResult would build a File from a null path and throw.
		if (savedInstanceState != null) {
			_photoPath = savedInstanceState.getString("photoPath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", _photoPath);
	}

	Button _back;
	View _takePic;
	private ImageView _picture;
	Button _ok;

	private void findAndInitViews() {
		needUploadDao = new NeedUploadDao(this);
		_back = (Button) this.findViewById(R.id.button_back);
		_takePic = (View) this.findViewById(R.id.takepic);
		_picture = (ImageView) this.findViewById(R.id.picture);
		_ok = (Button) this.findViewById(R.id.button_ok);

		_back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		_takePic.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 指定调用相机拍照后照片的储存路径
					_basePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/DCIM/Camera";
					// Falls back to the root of external storage when DCIM/Camera does not exist,
					// so the target file is placed in a folder that exists.
					if (!Tools.isFolderExists(_basePath)) {
						_basePath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
					}
					_photoPath = _basePath + '/' + getPhotoFileName();
					MyLog.d("TakePicture", "_photoPath = " + _photoPath);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(_photoPath)));
					// The camera uses PHOTO_ZOOM as its request code, so its result is what starts
					// cropping in onActivityResult; PHOTO_RESULT is kept for the crop step.
					startActivityForResult(intent, PHOTO_ZOOM);
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});

		_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					// The toast is only a reminder: SignFor runs whether or not a picture is
					// shown. _picture becomes visible in setPicToView after a successful crop.
					if (_picture.getVisibility() == View.GONE)
						Toast.makeText(UploadPictureActivity.this, "亲,请记得给运单拍个照留个念,可好?", Toast.LENGTH_SHORT)
								.show();
					SignFor();
				} catch (Exception ex) {
					MyLog.log(ex);
				}
			}
		});
	}

	/**
	 * Gives "IMG_" followed by the date and the time to the second, plus ".jpg"; two shots in the
	 * same second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	private static final int NONE = 0;
	private static final int PHOTO_GRAPH = 1;// 拍照
	private static final int PHOTO_ZOOM = 2;// 缩放
	private static final int PHOTO_RESULT = 3;// 结果
	private String _basePath;
	private File _photoFile;// 照片文件

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the crop result only a non-null Intent is checked, not resultCode; setPicToView
		// reads the crop file, not the Intent's contents.
		if (requestCode == PHOTO_RESULT) {
			if (data != null)
				setPicToView(data);
		} else if (requestCode == PHOTO_ZOOM && resultCode == RESULT_OK) {
			// A successful capture has written to _photoPath, which becomes the crop source.
			this.startPhotoZoom(Uri.fromFile(new File(_photoPath)));
		}
	}

	private String _photoPath;

	// 裁剪图片
	public void startPhotoZoom(Uri uri) {
		// Source and destination both come from _photoPath, not from the uri argument; the cropped
		// copy goes beside the original, e.g. ".../IMG_x.jpg" becomes ".../IMG_x.crop.jpg".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(_photoPath)),
				IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 4);
		// The 4:3 ratio matches the 512x384 output (512/4 = 128, 128*3 = 384), so scaling to the
		// output size keeps the selected proportions.
		intent.putExtra("aspectY", 3);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 384);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(_photoPath.replace(".jpg",
						".crop.jpg"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTO_RESULT);
	}

	// 将图片显示到界面
	private void setPicToView(Intent picdata) {
		Bitmap bitmap = BitmapFactory.decodeFile(
				_photoPath.replace(".jpg", ".crop.jpg"), null);
		// A null bitmap, from a missing or unreadable crop file, leaves the screen as it was.
		if (bitmap != null) {
			_picture.setImageBitmap(bitmap);
			_picture.setVisibility(View.VISIBLE);
			// Once a crop succeeds, only the picture is shown and the take-picture view is gone.
			_takePic.setVisibility(View.GONE);
		}
	}

	CallbackListener httpCallbackListener = new CallbackListener() {
		// Handles the reply for all three sign-for kinds; the progress shown in SignFor is hidden
		// first, so it is not hidden again in the catch below.
		public void callBack(String signforResult) {
			try {
				DHJTApplication.HideProgress();
				MyLog.d("signforCallback", signforResult);

				// code stays 1 when the reply is not JSON or has no code field, e.g. an empty
				// reply takes the failure branch. Only an explicit 0 counts as success, so
				// resultObj is never null in the success branch.
				int code = 1;
				JSONObject resultObj = null;
				try {
					resultObj = new JSONObject(signforResult);
					code = resultObj.optInt("code", 1);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// 无论签收成功或失败，都保存当前订单信息
				new Thread() {
					// The save runs on its own thread and is not awaited; the dialog can be
					// dismissed and the activity finished before it completes.
					public void run() {
						GlobalData.SaveData(UploadPictureActivity.this,
								GlobalData._currentMessage);
					};
				}.start();

				if (code == 0) {
					MyLog.d("signforCallback", "签收成功,resultObj="
							+ resultObj.toString());
					AlertDialog signSuccess = new AlertDialog.Builder(
							UploadPictureActivity.this)
							.setTitle("签收成功")
							.setMessage("恭喜又完成一单！")
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											// The success and failure dialogs set the flag and
											// finish in the same way.
											GlobalData._needReturn = true;
											MyLog.d("上传信息界面", "完成操作A，开始回退");
											dialog.dismiss();
											finish();
										}
									}).create();
					signSuccess.show();
				} else {
					// 签收失败的情况下，把未上送的流水存起来
					new Thread() {
						public void run() {
							// Runs on a separate thread, so its order against the SaveData thread
							// above is not fixed. getString throws JSONException on a missing key,
							// including the posno read for the log, and then saveBilldata is
							// skipped.
							try {
								MyLog.e("van...待上送流水1",
										GlobalData._currentMessage
												.getString("posno"));

								// Stores the shop ID, item ID, voucher ID and the full message
								// text so the record can be sent again later.
								needUploadDao.saveBilldata(
										GlobalData._shopID_for_mpos,
										GlobalData._currentMessage
												.getString("itemid"),
										GlobalData._currentMessage
												.getString("voucherid"),
										GlobalData._currentMessage.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};
					}.start();

					MyLog.d("signforCallback", "签收失败");
					AlertDialog signFail = new AlertDialog.Builder(
							UploadPictureActivity.this)
							.setTitle("签收失败")
							.setMessage("请稍后到人工补送界面重新上送")
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											GlobalData._needReturn = true;
											MyLog.d("上传信息界面", "完成操作B，开始回退");
											dialog.dismiss();
											finish();
										}
									}).create();
					signFail.show();
				}
				MyLog.d("signforCallback", "。。。对话框之后的内容。。。");
			} catch (Exception ex) {
				MyLog.log(ex);
				GlobalData.ShowHintDialog(UploadPictureActivity.this,
						"查询失败:服务器繁忙,请稍后再试");
			}
		}
	};
	
	/**
	 * The handler class is static, so it holds no reference to an activity instance.
	 */
	private static Handler myhandler = new MyHandler();  
	
	/**
	 * 静态子Handler类
	 */
	static class MyHandler extends Handler {

		/**
		 * msg.obj must be a Boolean: a null obj throws NullPointerException on unboxing, and any
		 * other type throws ClassCastException.
		 */
		@Override
		public void handleMessage(Message msg) {
			/**获得传递过来的数据*/
			boolean success = (Boolean) msg.obj;
			if(success){
				MyLog.e("van...atLast", "chenggong");
			}else{
				MyLog.e("van...atLast", "shibai");
			}
		}
	}

	/**
	 * Any JSONException from a missing key in the message reaches the outer catch, which hides the
	 * progress shown at the start. If the type matches none of the three constants, nothing is
	 * posted and the progress stays shown.
	 */
	public void SignFor() {
		try {
			// msg is the shared GlobalData._currentMessage itself, so the put calls below change
			// the object the callback later saves.
			JSONObject msg = GlobalData._currentMessage;

			DHJTApplication.ShowProgress(UploadPictureActivity.this, "正在上送",
					"请稍候...");
			if (GlobalData._currentSignForType == GlobalData.SignForType_Quick) {
				List<NameValuePair> params = GlobalData.CreateParams("quicksignfor");

				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid",
						GlobalData._currentItemID));
				params.add(new BasicNameValuePair("money", msg
						.getString("money")));
				params.add(new BasicNameValuePair("paytype", msg
						.getString("paytype")));
				params.add(new BasicNameValuePair("actualmoney",
						new DecimalFormat("0.00")
								.format(GlobalData._currentMoney + 0.00001)));
				params.add(new BasicNameValuePair("refno", msg
						.getString("refno")));
				// posno copies the value at index 2, and id_ref reads index 3. These positions
				// count the entries from CreateParams plus the earlier appends, so reordering or
				// adding earlier params changes which values are used.
				params.add(new BasicNameValuePair("posno", params.get(2)
						.getValue()));
				params.add(new BasicNameValuePair("date", msg
						.getString("date")));
				params.add(new BasicNameValuePair("seqno", msg
						.getString("seqno")));

				MyLog.e("van...posno...快签收", params.get(2).getValue());
				
				// These writes happen before the post, so the message saved in the callback
				// carries them whether the server accepts or rejects the request.
				msg.put("posno", params.get(2).getValue());
				msg.put("id_message", params.get(2).getValue());
				msg.put("id_ref", params.get(3).getValue());

				MyLog.d("UploadIDMessage", "流水号：" + params.get(2).getName() + "="
						+ params.get(2).getValue());
				MyLog.d("UploadIDMessage",
						"手机参考号：" + params.get(3).getValue());
				MyLog.d("UploadIDMessage",
						"易Pos参考号：" + msg.getString("refno"));

				params.add(new BasicNameValuePair("paydatetime", msg
						.getString("paydatetime")));
				params.add(new BasicNameValuePair("cardno", msg
						.getString("cardno")));
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				// The quick type sends an empty signfor, while the normal and merge types send the
				// message's addressee.
				params.add(new BasicNameValuePair("signfor", ""));
				new HttpAsyncConnection().post(
						GlobalData.UrlBase, params,
						httpCallbackListener);
			} else if (GlobalData._currentSignForType == GlobalData.SignForType_Normal) {
				List<NameValuePair> params = GlobalData.CreateParams("signfor");
				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				params.add(new BasicNameValuePair("itemid",
						GlobalData._currentItemID));
				params.add(new BasicNameValuePair("money", msg
						.getString("money")));
				// The pay type is overwritten with the card code before it is read, so paytype and
				// carriagetype both go out as that code in this branch.
				msg.put("paytype", DictionaryData.getPayTypeCodeByType(DictionaryData.SignForType_Card));
				params.add(new BasicNameValuePair("paytype", msg
						.getString("paytype")));
				params.add(new BasicNameValuePair("carriage", msg
						.getString("carriage")));
				params.add(new BasicNameValuePair("carriagetype", msg
						.getString("paytype")));
				float money = 0.0f;
				float moneyF = 0.0f;
				float carriageF = 0.0f;
				// A missing or unparsable money or carriage value counts as 0 instead of aborting.
				// For example, money "10.5" with carriage "" gives 10.5, sent as "10.50".
				try {
					moneyF = Float.parseFloat(msg.getString("money"));
				} catch (Exception ex) {
				}
				try {
					carriageF = Float.parseFloat(msg.getString("carriage"));
				} catch (Exception ex) {
				}
				// The sum is a float, whose representation error the +0.00001 nudge below absorbs
				// before two-decimal formatting.
				money = moneyF + carriageF;
				params.add(new BasicNameValuePair("actualmoney",
						new DecimalFormat("0.00").format(money + 0.00001)));
				params.add(new BasicNameValuePair("refno", msg
						.getString("refno")));
				params.add(new BasicNameValuePair("posno", params.get(2)
						.getValue()));
				// 把posno更新到当前订单信息中
				msg.put("posno", params.get(2).getValue());
				params.add(new BasicNameValuePair("date", msg
						.getString("date")));
				params.add(new BasicNameValuePair("seqno", msg
						.getString("seqno")));

				msg.put("id_message", params.get(2).getValue());
				msg.put("id_ref", params.get(3).getValue());

				MyLog.d("UploadIDMessage", "流水号：" + params.get(2).getName() + "="
						+ params.get(2).getValue());
				MyLog.d("UploadIDMessage",
						"手机参考号：" + params.get(3).getValue());
				MyLog.d("UploadIDMessage",
						"易Pos参考号：" + msg.getString("refno"));

				params.add(new BasicNameValuePair("paydatetime", msg
						.getString("paydatetime")));
				params.add(new BasicNameValuePair("cardno", msg
						.getString("cardno")));
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				params.add(new BasicNameValuePair("signfor", msg
						.getString("addressee")));

				params.add(new BasicNameValuePair("tenantno", msg
						.getString("tenantno"))); // 对方商户号
				params.add(new BasicNameValuePair("tenantname", msg
						.getString("tenantname")));// 对方商户分店名称
				params.add(new BasicNameValuePair("tenantorderid", msg
						.getString("tenantorderid"))); // 对方订单号

				MyLog.e("van...normal签收", msg.toString());

				new HttpAsyncConnection().post(
						GlobalData.UrlBase, params,
						httpCallbackListener);
			} else if (GlobalData._currentSignForType == GlobalData.SignForType_Merge) {
				// mergesignfor
				List<NameValuePair> params = GlobalData
						.CreateParams("mergesignfor");
				params.add(new BasicNameValuePair("employeeid",
						GlobalData._employeeID));
				// Item ID and amount come from the merge fields in GlobalData, not from the
				// message, and carriage is fixed at "0.00".
				params.add(new BasicNameValuePair("itemid",GlobalData._mergeItemID));
				// Plain string concatenation is used here instead of the "0.00" format, so a value
				// of 12.5 is sent as "12.5" for money but "12.50" for actualmoney.
				params.add(new BasicNameValuePair("money", GlobalData._mergeMoney+""));
				params.add(new BasicNameValuePair("paytype", msg.getString("paytype")));
				params.add(new BasicNameValuePair("carriage", "0.00"));
				params.add(new BasicNameValuePair("carriagetype", msg.getString("paytype")));
				params.add(new BasicNameValuePair("actualmoney",new DecimalFormat("0.00")
								.format(GlobalData._mergeMoney + 0.00001)));
				params.add(new BasicNameValuePair("refno", msg
						.getString("refno")));
				params.add(new BasicNameValuePair("posno", params.get(2)
						.getValue()));

				params.add(new BasicNameValuePair("date", msg
						.getString("date")));
				params.add(new BasicNameValuePair("seqno", msg
						.getString("seqno")));
				// 把posno更新到当前订单信息中
				msg.put("posno", params.get(2).getValue());

				MyLog.e("van...核弹，psono", params.get(2).getValue());
				msg.put("id_message", params.get(2).getValue());
				msg.put("id_ref", params.get(3).getValue());
				MyLog.d("UploadIDMessage", params.get(0).getName() + "="+ params.get(2).getValue());

				params.add(new BasicNameValuePair("paydatetime", msg.getString("paydatetime")));
				params.add(new BasicNameValuePair("cardno", msg.getString("cardno")));
				params.add(new BasicNameValuePair("selfsignfor", "0"));
				params.add(new BasicNameValuePair("signfor", msg.getString("addressee")));
				params.add(new BasicNameValuePair("tenantno", msg.getString("tenantno"))); // 对方商户号
				params.add(new BasicNameValuePair("tenantname", msg.getString("tenantname")));// 对方商户分店名称
				params.add(new BasicNameValuePair("tenantorderid", msg.getString("tenantorderid"))); // 对方订单号
				new HttpAsyncConnection().post(GlobalData.UrlBase, params,httpCallbackListener);
			}
		} catch (Exception ex) {
			// The progress is hidden here because the callback that would hide it is never
			// registered when building the request fails.
			MyLog.log(ex);
			DHJTApplication.HideProgress();
			GlobalData.ShowHintDialog(this, "程序异常，请退出后再重试");
		}
	}
}
