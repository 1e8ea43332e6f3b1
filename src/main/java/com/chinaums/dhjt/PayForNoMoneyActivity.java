/*
 * No-payment sign-for screen that photographs the delivery. A tap on the picture area launches the
 * camera app, which writes into a new timestamped file, and the returned photo then replaces the
 * take-picture view. The photo path is kept in saved instance state, so the result can still be
 * decoded if the activity is recreated while the camera is open. onActivityResult also accepts the
 * inline bitmap returned by the crop screen that startPhotoZoom launches.
 */
package com.chinaums.dhjt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.util.MyLog;
import com.chinaums.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayForNoMoneyActivity extends BaseActivity {
	Button _back;
	View _takePic;
	private ImageView _picture;
	TextView _itemID;
	TextView _orderID;
	TextView _datetime;
	Button _signfor;
	/**
	 * Restored in onCreate, unlike _photoFile, which stays null after the activity is recreated.
	 */
	private String _photoPath;
	private File _photoFile;
	
	
	/**
	 * Request code for camera capture; PHOTO_RESULT is the request code for the crop result.
	 */
	public static final int CAMERA_RESULT = 8888;  
    private static final int PHOTO_GRAPH = 1;// 拍照  
    private static final int PHOTO_ZOOM = 2; // 缩放  
    private static final int PHOTO_RESULT = 3;// 结果  
    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static final int NONE = 0;  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_for_no_money);

		findAndInitViews();
		if (savedInstanceState != null) {
			_photoPath = savedInstanceState.getString("photoPath");
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", _photoPath);
	}

	private void findAndInitViews() {
		_back = (Button)findViewById(R.id.button_back);
		_takePic = findViewById(R.id.takepic);
		_picture = (ImageView)findViewById(R.id.picture);
		_itemID = (TextView)findViewById(R.id.item_id);
		_orderID = (TextView)findViewById(R.id.order_id);
		_datetime = (TextView)findViewById(R.id.datetime);
		_signfor = (Button)findViewById(R.id.button_signfor);
		
		_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PayForNoMoneyActivity.this.finish();
			}
		});
		
		_takePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					// The name has one-second resolution, so two shots in the same second share
					// one file.
					_photoPath = "mnt/sdcard/DCIM/Camera/" + getPhotoFileName();
		            _photoFile = new File(_photoPath);  
		            // createNewFile can throw an IOException, for example when the folder is
		            // missing; the catch then shows the "cannot open camera" toast.
		            if(!_photoFile.exists()){
			            _photoFile.createNewFile();
		            }
		            cameraIntent.putExtra("outputX", 300);
		            cameraIntent.putExtra("outputY", 500);
		            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_photoFile));  
		            // The result returns under CAMERA_RESULT and is decoded from _photoPath.
		            startActivityForResult(cameraIntent, CAMERA_RESULT);  
		            
				} catch(Exception e){
					MyLog.log(e);
					Toast.makeText(PayForNoMoneyActivity.this, "无法打开相机", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		_signfor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

			}
		});
	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());  
        // The quoted 'IMG' is literal text, so names look like IMG_yyyyMMdd_HHmmss.jpg.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");  
        return dateFormat.format(date) + ".jpg";  
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照或裁剪被取消时保持原界面
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == CAMERA_RESULT ) {
			// decodePhoto returns null if the file holds no image, which clears the preview.
			Bitmap bitmap = Tools.decodePhoto(_photoPath);
            _picture.setImageBitmap(bitmap);  
            _picture.setVisibility(View.VISIBLE);  
            _takePic.setVisibility(View.GONE);  
  
		} else if (requestCode == PHOTO_RESULT) {
			// Because return-data is true, the cropped bitmap arrives inline in the "data" extra;
			// with no extras, the preview is left unchanged.
			Bundle extras = data.getExtras();  
            if (extras != null) {  
                Bitmap photo = extras.getParcelable("data");  
                _picture.setImageBitmap(photo);  
                _picture.setVisibility(View.VISIBLE);  
                _takePic.setVisibility(View.GONE);  
            }  
		}
	}
	
	/**
	 * Sends the image at uri to the system crop screen. Its result comes back in onActivityResult
	 * under PHOTO_RESULT.
	 */
	public void startPhotoZoom(Uri uri) {  
        // 设置跳转系统裁剪页面   
        Intent intent = new Intent("com.android.camera.action.CROP");  
        // IMAGE_UNSPECIFIED accepts any image MIME type.
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);  
  
        intent.putExtra("crop", "true");  
  
        // 设置裁剪框宽高比例   
       intent.putExtra("aspectX", 1);  
       intent.putExtra("aspectY", 1);  
  
        // 设置输出图片大小   
        intent.putExtra("outputX", 384);  
        intent.putExtra("outputY", 512);  
  
        // 裁剪后直接返回图片数据   
        intent.putExtra("return-data", true);  
  
        startActivityForResult(intent, PHOTO_RESULT);  
    }
}
