/*
 * Static helpers for an MD5 hex digest, opening the dialer, decoding a photo at reduced size and
 * checking for a directory.
 */
package com.chinaums.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.chinaums.dhjt.GlobalData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Tools {

	/**
	 * 32位小写十六进制的MD5摘要（UTF-8）
	 */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask makes each byte unsigned, so %02x prints exactly two digits: -1 prints
				// ff instead of a sign-extended value. The 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			MyLog.log(e);
			// Any failure is logged, and an empty string is returned in place of a digest.
			return "";
		}
	}

	/**
	 * 打开拨号界面
	 */
	public static void telPhone(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	/**
	 * 读取相机照片，缩小到约为 GlobalData 的照片尺寸；文件不是图片时返回 null
	 */
	public static Bitmap decodePhoto(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image dimensions into outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Integer ratios to the target size, and the larger one wins. Example: a photo four times
		// the target width and three times its height gives 4. A photo smaller than the target
		// gives 0, which is clamped to 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth / GlobalData.PictureWidth,
				options.outHeight / GlobalData.PictureHeight));
		options.inJustDecodeBounds = false;
		// The second pass decodes for real and returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}

	public static boolean isFolderExists(String path) {
		return new File(path).isDirectory();
	}
}
