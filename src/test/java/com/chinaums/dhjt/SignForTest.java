/*
 * Tests the three sign-for flows that lead to PayTypeSelectActivity: normal sign-for of a queried
 * waybill, quick sign-for with a typed or generated waybill number and an amount, and merged
 * sign-for of several waybills into one payment. Each test checks the sign-for type that
 * GlobalData records on the way, and the hints that stop bad input.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.RobolectricHost;

public class SignForTest extends AppTestBase {

	@Test
	public void normalSignForShowsTheDetailAndGoesOnToPayment() {
		SignForDetailActivity detail = queryForSignFor(login(), "YD0001");
		assertEquals("YD0001", text(detail, R.id.item_id));
		assertEquals("李四", text(detail, R.id.addressee));
		assertEquals("110.50元", text(detail, R.id.money));
		assertEquals("易碎", text(detail, R.id.note));
		click(detail, R.id.button_next_step);
		next(PayTypeSelectActivity.class);
		// The chosen flow is recorded in GlobalData for the payment screen.
		assertEquals(GlobalData.SignForType_Normal, GlobalData._currentSignForType);
	}

	@Test
	public void stateCheckStopsWaybillsThatCannotBeSigned() {
		SignForDetailActivity detail = queryForSignFor(login(), "YD0003");
		click(detail, R.id.button_next_step);
		// YD0003 has status "03", the same refusal message RulesTest expects for that code.
		assertEquals("此运单已签收,不能重复签收", hint());
		// Nothing was started, so the refusal kept the user on the detail screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void quickSignForChecksLengthAndMoneyThenShowsTheAmount() {
		click(login(), R.id.home_signfor);
		SignForActivity signFor = next(SignForActivity.class);
		click(signFor, R.id.signfor_quick);
		type(signFor, R.id.input_money, "25.5");
		type(signFor, R.id.input_item_id, "QK123");
		click(signFor, R.id.button_query);
		// The five-character id is refused as too short.
		assertEquals("运单编号长度须在6位以上", hint());
		type(signFor, R.id.input_item_id, "QK123456789012345678901234");
		click(signFor, R.id.button_query);
		// This id has 26 characters, one over the limit of 25, so it is refused as too long.
		assertEquals("运单编号长度须在25位以下", hint());
		type(signFor, R.id.input_item_id, "QK123456");
		type(signFor, R.id.input_money, "abc");
		click(signFor, R.id.button_query);
		// The eight-character id passes, so the non-numeric amount is refused next.
		assertEquals("请输入正确的金额", hint());

		click(signFor, R.id.cb_auto_quick);
		idleFor(1);
		String autoWaybill = text(signFor, R.id.input_item_id);
		// The generated id is the logged-in employee id E0001, a dash and 14 digits.
		assertTrue(autoWaybill, autoWaybill.matches("E0001-\\d{14}"));
		type(signFor, R.id.input_money, "25.5");
		click(signFor, R.id.button_query);
		SignForQuickActivity quick = awaitNext(SignForQuickActivity.class);
		assertEquals(autoWaybill, text(quick, R.id.item_id));
		// The typed 25.5 is shown with two decimals as 25.50元.
		assertEquals("25.50元", text(quick, R.id.money));
		click(quick, R.id.button_next_step);
		next(PayTypeSelectActivity.class);
		assertEquals(GlobalData.SignForType_Quick, GlobalData._currentSignForType);
	}

	@Test
	public void mergeSignForCollectsWaybillsIntoOneMergedPayment() throws Exception {
		click(login(), R.id.home_signfor);
		SignForActivity signFor = next(SignForActivity.class);
		click(signFor, R.id.pay_merge);
		ListView items = (ListView) signFor.findViewById(R.id.items);

		type(signFor, R.id.input_item_id, "YD0003");
		click(signFor, R.id.query_and_add);
		// awaitHint is used because the merge refusal for status "03" comes only after the reply.
		assertEquals("此运单已签收,不能做合单", awaitHint());
		type(signFor, R.id.input_item_id, "YD0005");
		click(signFor, R.id.query_and_add);
		waitUntil(() -> items.getAdapter().getCount() == 1);
		click(signFor, R.id.button_scan); // the same waybill scanned again
		// The scanner screen is closed at once and _scanResult is set by hand, so returning to
		// signFor treats YD0005 as a scanned id.
		RobolectricHost.next().finish();
		GlobalData._scanResult = "YD0005";
		assertTrue(RobolectricHost.settle() == signFor);
		assertTrue(ShadowToast.showedToast("该运单号已被查询并加入！"));
		click(signFor, R.id.button_query);
		// One waybill is not enough to merge.
		assertEquals("合并需要至少2个运单号", hint());

		type(signFor, R.id.input_item_id, "YD0006");
		click(signFor, R.id.query_and_add);
		waitUntil(() -> items.getAdapter().getCount() == 2);
		// The two waybills' amounts add up to a total of 23.00元.
		assertEquals("23.00元", text(signFor, R.id.total_money));
		click(signFor, R.id.button_query);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// performClick returns true only when a listener handled the click.
		assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		awaitNext(PayTypeSelectActivity.class);
		assertEquals(GlobalData.SignForType_Merge, GlobalData._currentSignForType);
		// The merge gets an id starting with HD, and every merged message is rewritten to carry
		// it.
		assertTrue(GlobalData._mergeItemID.startsWith("HD"));
		assertEquals(23.00f, GlobalData._mergeMoney, 0.001f);
		for (int i = 0; i < GlobalData._mergeMessages.length(); i++) {
			assertEquals(GlobalData._mergeItemID, GlobalData._mergeMessages.getJSONObject(i).getString("itemid"));
		}
	}
}
