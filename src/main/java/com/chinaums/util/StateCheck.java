/*
 * Decides from a waybill JSON's "status" code whether the waybill may be signed for or merged.
 * Only "02" returns true; each other code shows a hint dialog naming the blocking state and
 * returns false. A null JSON returns false with no dialog.
 */
package com.chinaums.util;

import android.app.Activity;
import android.text.TextUtils;

import com.chinaums.dhjt.GlobalData;

import org.json.JSONObject;

public class StateCheck {
	/**
	 * 判断运单状态是否可以签收
	 * 
	 * @param act
	 *            用于提示的上下文
	 * @param json
	 *            返回运单状态的json串
	 */
	public static boolean stateSuccess(Activity act, JSONObject json) {

		boolean state = false;
		try {
			if (json != null) {
				// optString returns "" when "status" is absent, which falls through to the final
				// generic hint.
				String statusStr = json.optString("status");

				if (TextUtils.equals("02", statusStr)) {

					state = true;
				} else if (TextUtils.equals("01", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单状态为在途中,不能签收");
				} else if (TextUtils.equals("03", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单已签收,不能重复签收");
				} else if (TextUtils.equals("04", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单为问题件,不能签收");
				} else if (TextUtils.equals("05", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单状态为退回,不能签收");
				} else if (TextUtils.equals("06", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单状态为在站点,不能签收");
				} else {

					GlobalData.ShowHintDialog(act, "该运单状态不允许进行签收");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
	
	/**
	 * 判断运单状态是否可以合单
	 */
	public static boolean stateMergeSuccess(Activity act, JSONObject json) {

		boolean state = false;
		try {
			if (json != null) {
				// Same status mapping as stateSuccess, with hint texts for merging instead of
				// signing.
				String statusStr = json.optString("status");
				
				if (TextUtils.equals("02", statusStr)) {

					state = true;
				} else if (TextUtils.equals("01", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单状态为在途中,不能做合单");
				} else if (TextUtils.equals("03", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单已签收,不能做合单");
				} else if (TextUtils.equals("04", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单为问题件,不能做合单");
				} else if (TextUtils.equals("05", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单状态为退回,不能做合单");
				} else if (TextUtils.equals("06", statusStr)) {

					GlobalData.ShowHintDialog(act, "此运单状态为在站点,不能做合单");
				} else {

					GlobalData.ShowHintDialog(act, "该运单状态不允许进行合意");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
}
