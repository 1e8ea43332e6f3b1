/*
 * Checks rules that need no screen navigation: StateCheck's status gate for signing and merging,
 * DictionaryData's status names, HttpAsyncConnection's callback results, and how GlobalData saves
 * and finds sign-for records. A bare AboutActivity built by Robolectric serves as the context that
 * StateCheck and GlobalData are given.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.chinaums.util.HttpAsyncConnection;
import com.chinaums.util.StateCheck;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {

	@Test
	public void onlyWaybillsOutForDeliveryCanBeSignedOrMerged() throws Exception {
		Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Each case holds a status code, the expected sign-for refusal and the expected merge
		// refusal; the empty status gets the generic messages.
		String[][] cases = { { "01", "此运单状态为在途中,不能签收", "此运单状态为在途中,不能做合单" },
				{ "03", "此运单已签收,不能重复签收", "此运单已签收,不能做合单" },
				{ "04", "此运单为问题件,不能签收", "此运单为问题件,不能做合单" },
				{ "05", "此运单状态为退回,不能签收", "此运单状态为退回,不能做合单" },
				{ "06", "此运单状态为在站点,不能签收", "此运单状态为在站点,不能做合单" },
				{ "", "该运单状态不允许进行签收", "该运单状态不允许进行合意" } };
		for (String[] c : cases) {
			JSONObject waybill = new JSONObject().put("status", c[0]);
			assertFalse(StateCheck.stateSuccess(screen, waybill));
			// Each hint is read right after its own call, before the next call shows another.
			assertEquals(c[1], hint());
			assertFalse(StateCheck.stateMergeSuccess(screen, waybill));
			assertEquals(c[2], hint());
		}
		JSONObject deliverable = new JSONObject().put("status", "02");
		// Of all the statuses tried here, only "02" passes both checks; DictionaryData names it
		// 派件中 below.
		assertTrue(StateCheck.stateSuccess(screen, deliverable));
		assertTrue(StateCheck.stateMergeSuccess(screen, deliverable));
		assertFalse(StateCheck.stateSuccess(screen, null));
		assertEquals("派件中", DictionaryData.getItemStatus("02"));
		// Codes outside the table, such as "07" or "x", map to 未知.
		assertEquals("未知", DictionaryData.getItemStatus("07"));
		assertEquals("未知", DictionaryData.getItemStatus("x"));
	}

	@Test
	public void requestsQueueOnWorkersAndReportFailureAsFail() {
		List<String> results = new ArrayList<String>();
		// Every callback result, success or failure, is appended to results.
		HttpAsyncConnection.CallbackListener collect = results::add;
		List<NameValuePair> sync = new ArrayList<NameValuePair>();
		sync.add(new BasicNameValuePair("action", "sync"));
		for (int i = 0; i < 5; i++) {
			new HttpAsyncConnection().post(GlobalData.UrlBase, sync, collect);
		}
		// A missing path and a closed port both end in "fail", so HTTP errors and connection
		// errors are reported the same way.
		new HttpAsyncConnection().post(GlobalData.UrlBase + "/missing", new ArrayList<>(), collect);
		new HttpAsyncConnection().post("http://127.0.0.1:1/closed", new ArrayList<>(), collect);
		new HttpAsyncConnection().get(GlobalData.UrlBase + "?action=sync", collect);
		// Five sync posts, two failing posts and one GET make 8 callbacks: the 2 failures, plus 6
		// JSON replies starting with code 0.
		waitUntil(() -> results.size() == 8);
		assertEquals(2, results.stream().filter("fail"::equals).count());
		assertEquals(6, results.stream().filter(r -> r.startsWith("{\"code\":0")).count());
	}

	@Test
	public void savedSignForsAreReplacedByWaybillAndFoundByVoucher() throws Exception {
		Activity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(GlobalData.SaveData(screen, new JSONObject().put("itemid", "YD0001").put("voucherid", "000001").put("status", "03")));
		assertTrue(GlobalData.SaveData(screen, new JSONObject().put("itemid", "YD0002").put("voucherid", "000002").put("status", "03")));
		// A second save for YD0001 replaces the first rather than adding a record, so two records
		// remain and YD0001 now reads "02".
		assertTrue(GlobalData.SaveData(screen, new JSONObject().put("itemid", "YD0001").put("voucherid", "000001").put("status", "02")));
		assertEquals(2, GlobalData.ReadData(RuntimeEnvironment.getApplication()).length());
		assertEquals("02", GlobalData.queryDataByItemID(screen, "YD0001").getString("status"));
		assertEquals("YD0002", GlobalData.QueryDataByVoucherID(screen, "000002").getString("itemid"));
		// An unknown voucher id gives null, not an exception.
		assertNull(GlobalData.QueryDataByVoucherID(screen, "999999"));
	}
}
