/*
 * Stand-in for the service of the mPOS plugin app (com.chinaums.mposplugin), which drives the card
 * reader, a device: it answers each call through its listener with the keys that the app reads.
 * No card is read; it keeps the booked orders of each environment (test or production) and the
 * paid orders while it lives, and prints the slip types 0, 1 and 2.
 */
package stubs.mpos;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.chinaums.mpos.service.IUmsMposResultListener;
import com.chinaums.mpos.service.IUmsMposService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MposPluginStandIn extends IUmsMposService.Stub {

	private final Map<String, String> bookedAmounts = new HashMap<String, String>();
	private final Map<String, String> paidCards = new HashMap<String, String>();
	private int serial = 0;

	@Override
	public void setDevice(Bundle args, IUmsMposResultListener listener) throws RemoteException {
		Bundle result = new Bundle();
		String mid = args.getString("billsMID");
		String tid = args.getString("billsTID");
		if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(tid)) {
			result.putString("resultStatus", "fail");
			result.putString("resultInfo", "商户号或终端号为空");
		} else {
			result.putString("resultStatus", "success");
			result.putString("resultInfo", "设备已绑定 商户号" + mid + " 终端号" + tid
					+ (args.getBoolean("isProd") ? " 生产环境" : " 测试环境"));
		}
		listener.umsServiceResult(result);
	}

	@Override
	public void bookOrder(Bundle args, IUmsMposResultListener listener) throws RemoteException {
		Bundle result = new Bundle();
		if (amountOf(args) > 0) {
			String orderId = nextNumber("ORD", 12);
			bookedAmounts.put(environment(args) + orderId, args.getString("amount"));
			result.putString("resultStatus", "success");
			result.putString("orderId", orderId);
		} else {
			result.putString("resultStatus", "fail");
			result.putString("resultInfo", "订单金额须大于0");
		}
		listener.umsServiceResult(result);
	}

	@Override
	public void payOrder(Bundle args, IUmsMposResultListener listener) throws RemoteException {
		String orderId = args.getString("orderId");
		Bundle result = new Bundle();
		if (!printable(args)) {
			payFailed(result, "小票类型错误");
		} else if (orderId != null && bookedAmounts.remove(environment(args) + orderId) != null) {
			putPayment(result, orderId);
		} else {
			payFailed(result, "订单不存在");
		}
		listener.umsServiceResult(result);
	}

	@Override
	public void pay(Bundle args, IUmsMposResultListener listener) throws RemoteException {
		Bundle result = new Bundle();
		if (!printable(args)) {
			payFailed(result, "小票类型错误");
		} else if (amountOf(args) > 0) {
			putPayment(result, nextNumber("ORD", 12));
		} else {
			payFailed(result, "支付金额须大于0");
		}
		listener.umsServiceResult(result);
	}

	@Override
	public void cancelTransaction(Bundle args, IUmsMposResultListener listener) throws RemoteException {
		String orderId = args.getString("orderId");
		Bundle result = new Bundle();
		String card = orderId == null ? null : paidCards.remove(orderId);
		if (card != null) {
			result.putString("resultStatus", "success");
			result.putString("cancelStatus", "success");
			result.putString("dealDate", now());
			result.putString("refId", nextNumber("", 12));
			result.putString("pAccount", card);
		} else {
			result.putString("resultStatus", "fail");
			result.putString("cancelStatus", "fail");
			result.putString("resultInfo", "原交易不存在或已撤销");
		}
		listener.umsServiceResult(result);
	}

	private void putPayment(Bundle result, String orderId) {
		String card = "622202******" + nextNumber("", 4);
		paidCards.put(orderId, card);
		result.putString("resultStatus", "success");
		result.putString("payStatus", "success");
		result.putString("printStatus", "success");
		result.putString("dealDate", now());
		result.putString("voucherNo", nextNumber("", 6));
		result.putString("refId", nextNumber("", 12));
		result.putString("pAccount", card);
		result.putString("orderId", orderId);
	}

	private static void payFailed(Bundle result, String info) {
		result.putString("resultStatus", "fail");
		result.putString("payStatus", "fail");
		result.putString("resultInfo", info);
	}

	private static String environment(Bundle args) {
		return args.getBoolean("isProd") ? "prod:" : "test:";
	}

	private static boolean printable(Bundle args) {
		return String.valueOf(args.getString("salesSlipType")).matches("[012]");
	}

	private static long amountOf(Bundle args) {
		try {
			return Long.parseLong(args.getString("amount"));
		} catch (Exception e) {
			return 0;
		}
	}

	private synchronized String nextNumber(String prefix, int digits) {
		String number = String.valueOf(++serial);
		while (number.length() < digits) {
			number = "0" + number;
		}
		return prefix + number;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
