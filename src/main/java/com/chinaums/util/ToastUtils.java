/*
 * Shows a Toast with the given text, either briefly or for the long duration, from the given
 * context.
 */
package com.chinaums.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast统一封装管理类
 */
public class ToastUtils {

    /**
     * 短时间显示Toast
     */
    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示Toast
     */
    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
