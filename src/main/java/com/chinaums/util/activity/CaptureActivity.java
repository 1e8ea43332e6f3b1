/*
 * Opens the camera in onResume and releases it in onPause. The preview surface arrives separately
 * through the SurfaceHolder callbacks, and whichever of the two comes second attaches the surface
 * and starts the preview. Each preview frame is decoded as a full-frame luminance image by one
 * reused MultiFormatReader. The first decoded text is stored in GlobalData._scanResult and the
 * screen finishes. If the camera cannot be opened, the hint reads so and no frames are delivered.
 */
package com.chinaums.util.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.util.MyLog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 条码扫描：显示相机预览，逐帧解码，解出的文本放入 GlobalData._scanResult 后关闭
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			// On the first resume the surface may not exist yet; in that case surfaceCreated
			// attaches it.
			if (surfaceHolder != null) {
				camera.setPreviewDisplay(surfaceHolder);
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			MyLog.log(e);
			camera = null;
			((TextView) findViewById(R.id.scan_hint)).setText("无法打开相机");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The frame callback is removed before stopping and releasing, so no frame arrives for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// Android's default preview format is NV21, whose first width×height bytes form the
			// luminance plane. The crop spans the whole frame, and false leaves it unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
					0, 0, size.width, size.height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			GlobalData._scanResult = result.getText();
			MyLog.d("CaptureActivity", "扫描结果:" + result.getText());
			finish();
		} catch (ReaderException e) {
			// 本帧没有可识别的条码，等下一帧
		} finally {
			// Resetting in finally clears the reader's state after every frame, whether or not it
			// decoded.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept so a later onResume can attach this surface to the freshly opened camera.
		surfaceHolder = holder;
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			MyLog.log(e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that onResume does not hand a destroyed surface to the camera.
		surfaceHolder = null;
	}
}
