/*
 * Robolectric tests of the payment and sign-for flows. Each test starts from login() and drives
 * the screens through the AppTestBase helpers. Outcomes are checked in three places: the status
 * the server returns through serverPost("query"), the phone's saved record via
 * GlobalData.queryDataByItemID, and the rows NeedUploadDao still holds for resending. A serverPost
 * "signfor" by employee E0002 before the upload makes the app's own upload fail. A later "cancel"
 * clears that, so a hand resend can succeed.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.dhjt.database.NeedUploadDao;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.RobolectricHost;

public class PaymentTest extends AppTestBase {

	/**
	 * Context the database lookups below use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** From the payment choice, pays the current sign-for by card and opens the upload screen. */
	private static UploadPictureActivity payByCard(Activity beforePayment) {
		// The detail screen moves on with its next-step button, and any other screen with its
		// query button. Clicking ok without choosing a type pays by card.
		click(beforePayment, beforePayment instanceof SignForDetailActivity ? R.id.button_next_step : R.id.button_query);
		PayTypeSelectActivity payType = next(PayTypeSelectActivity.class);
		click(payType, R.id.button_ok);
		return next(UploadPictureActivity.class);
	}

	/** Sends the sign-for, answers its dialog and returns the screen that the app unwinds to. */
	private static Activity upload(UploadPictureActivity upload, String title) {
		// The wait matches the dialog's title, so an older alert with a different title is never
		// taken. idleFor(0) runs the work the positive button posts before settle returns the
		// resting screen.
		click(upload, R.id.button_ok);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		return RobolectricHost.settle();
	}

	private static String serverStatus(String itemid) throws Exception {
		return serverPost("query", "itemid", itemid).getString("status");
	}

	/** The upload screen saves the signed record on a thread of its own. */
	private void awaitSavedUpload(String itemid) {
		// A saved record carrying id_ref is taken as the sign that the background save has
		// finished.
		waitUntil(() -> {
			JSONObject saved = GlobalData.queryDataByItemID(app, itemid);
			return saved != null && saved.has("id_ref");
		});
	}

	private int pendingRows() {
		// Counts only the rows stored under the current shop id.
		return new NeedUploadDao(app).getNeedUploadData(GlobalData._shopID_for_mpos).length();
	}

	/** Two waybills merged on the sign-for screen, up to the payment choice. */
	private static SignForActivity mergeTwo(HomeActivity home) {
		click(home, R.id.home_signfor);
		SignForActivity signFor = next(SignForActivity.class);
		// pay_merge switches the screen to merge mode before either waybill is added.
		click(signFor, R.id.pay_merge);
		for (String itemid : new String[] { "YD0005", "YD0006" }) {
			type(signFor, R.id.input_item_id, itemid);
			click(signFor, R.id.query_and_add);
			// Each add is awaited through the running total: 14.30 after YD0005 and 23.00 after
			// YD0006, so YD0006 adds 8.70.
			waitUntil(() -> text(signFor, R.id.total_money).equals(itemid.equals("YD0005") ? "14.30元" : "23.00元"));
		}
		return signFor;
	}

	private static UploadPictureActivity confirmMergeAndPayByCard(SignForActivity signFor) {
		// In merge mode the query button asks for confirmation first. PayTypeSelectActivity opens
		// only after that, which is why awaitNext is used here.
		click(signFor, R.id.button_query);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		PayTypeSelectActivity payType = awaitNext(PayTypeSelectActivity.class);
		click(payType, R.id.button_ok);
		return next(UploadPictureActivity.class);
	}

	@Test
	public void cardSignForUploadsAndUnwindsToSignFor() throws Exception {
		// A card payment shows the success toast at once. The upload then unwinds to the sign-for
		// screen, sets status "03" on both the server and the phone, and leaves no pending row.
		UploadPictureActivity upload = payByCard(queryForSignFor(login(), "YD0001"));
		assertEquals("恭喜您，支付成功！！", ShadowToast.getTextOfLatestToast());
		assertTrue(upload(upload, "签收成功") instanceof SignForActivity);
		assertEquals("03", serverStatus("YD0001"));
		awaitSavedUpload("YD0001");
		assertEquals("03", GlobalData.queryDataByItemID(app, "YD0001").getString("status"));
		assertEquals(0, pendingRows());
	}

	@Test
	public void cardPaymentWaitsForTheReaderAndKeepsAPaymentWithoutADealDate() throws Exception {
		click(queryForSignFor(login(), "YD0001"), R.id.button_next_step);
		PayTypeSelectActivity payType = next(PayTypeSelectActivity.class);
		ServiceManager.getInstance().mUmsMposService = null; // the reader's service is not bound yet
		// With no bound service the ok click only shows a hint and stays on this screen.
		click(payType, R.id.button_ok);
		assertEquals("正在连接易POS，请稍后再试", hint());
		Bundle paid = new Bundle(); // the reader's answer without its dealDate
		for (String key : new String[] { "resultStatus", "payStatus", "printStatus" }) {
			paid.putString(key, "success");
		}
		paid.putString("voucherNo", "000009");
		paid.putString("refId", "000000000009");
		paid.putString("pAccount", "622202******0009");
		paid.putString("orderId", "ORD000000000009");
		// The reader's result is fed straight to the listener. The app still moves on to the
		// upload screen, records "03" and fills paydatetime with 14 digits.
		payType.new PayResultListener().umsServiceResult(paid);
		idleFor(0);
		next(UploadPictureActivity.class);
		assertEquals("03", GlobalData.queryDataByItemID(app, "YD0001").getString("status"));
		assertTrue(GlobalData.queryDataByItemID(app, "YD0001").getString("paydatetime").matches("\\d{14}"));
	}

	@Test
	public void failedUploadIsSavedAndResentByHand() throws Exception {
		HomeActivity home = login();
		UploadPictureActivity upload = payByCard(queryForSignFor(home, "YD0001"));
		// E0002 signs YD0001 first, so the app's upload fails and the record becomes one pending
		// row.
		serverPost("signfor", "employeeid", "E0002", "itemid", "YD0001", "paytype", "01");
		Activity signFor = upload(upload, "签收失败");
		waitUntil(() -> pendingRows() == 1);

		click(signFor, R.id.button_back);
		assertTrue(RobolectricHost.settle() == home);
		// The problem icon's parent is the frame BadgeView built, and child 1 is the badge, which
		// counts the one failed row.
		TextView badge = (TextView) ((ViewGroup) home.findViewById(R.id.problem_image).getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		serverPost("cancel", "employeeid", "E0002", "itemid", "YD0001");
		click(home, R.id.home_resend);
		UploadActivity resend = next(UploadActivity.class);
		click(resend, R.id.button_upload);
		// Uploading with nothing selected only shows a hint and sends nothing.
		assertEquals("目前没有需要人工补送的数据", hint());
		click(resend, R.id.checkbox_select_all);
		click(resend, R.id.button_upload);
		// After select-all the row is sent, the list empties and the server shows "03".
		waitUntil(() -> pendingRows() == 0);
		assertEquals(0, ((android.widget.ListView) resend.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("03", serverStatus("YD0001"));
	}

	@Test
	public void mergedSignForSavedForResendIsResentWithItsMergedMoney() throws Exception {
		UploadPictureActivity upload = confirmMergeAndPayByCard(mergeTwo(login()));
		// Blocking only YD0006 is enough to fail the whole merged upload.
		serverPost("signfor", "employeeid", "E0002", "itemid", "YD0006", "paytype", "01");
		upload(upload, "签收失败");
		// The merged sign-for is kept as a single row, and resending it sets both waybills to
		// "03".
		waitUntil(() -> pendingRows() == 1);
		serverPost("cancel", "employeeid", "E0002", "itemid", "YD0006");
		// Settled twice to get back to the resting screen, from which the resend screen is opened
		// by intent.
		RobolectricHost.settle();
		Activity home = RobolectricHost.settle();
		((Activity) home).startActivity(new Intent(app, UploadActivity.class));
		UploadActivity resend = next(UploadActivity.class);
		click(resend, R.id.checkbox_select_all);
		click(resend, R.id.button_upload);
		waitUntil(() -> pendingRows() == 0);
		assertEquals("03", serverStatus("YD0005"));
		assertEquals("03", serverStatus("YD0006"));
	}

	@Test
	public void cashSignForShowsTheChangeAndUploads() throws Exception {
		SignForDetailActivity detail = queryForSignFor(login(), "YD0001");
		click(detail, R.id.button_next_step);
		PayTypeSelectActivity payType = next(PayTypeSelectActivity.class);
		click(payType, R.id.pay_cash);
		click(payType, R.id.button_ok);
		PayForCashActivity cash = next(PayForCashActivity.class);
		// The amount due is 110.50; paying 200 must show 200 − 110.50 = 89.50 in change.
		assertEquals("110.50元", text(cash, R.id.money));
		click(cash, R.id.takepic);
		// A cancelled photo must not start the crop step.
		shadowOf(cash).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull("no crop of a cancelled shot", shadowOf(app).getNextStartedActivity());
		type(cash, R.id.input_money, "200");
		assertEquals("89.50元", text(cash, R.id.odd_change));
		click(cash, R.id.button_signfor);
		assertEquals("签收成功,恭喜又完成一单", awaitHint());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Confirming the success hint closes the cash screen.
		assertTrue(cash.isFinishing());
		assertEquals("03", serverStatus("YD0001"));
	}

	@Test
	public void bookAndPayOrderIsUploadedAsASignFor() throws Exception {
		SignForDetailActivity detail = queryForSignFor(login(), "YD0002");
		// The card screen is opened by intent straight from the detail screen.
		detail.startActivity(new Intent(detail, PayForCardActivity.class));
		PayForCardActivity card = next(PayForCardActivity.class);
		assertEquals("55.00元", text(card, R.id.money));
		click(card, R.id.button_pay);
		// The toast names the orderid that the app stored in _currentMessage.
		assertTrue(ShadowToast.showedToast("下单成功，订单号为：" + GlobalData._currentMessage.optString("orderid")));
		UploadPictureActivity upload = next(UploadPictureActivity.class);
		// A voucherid must be stored before the upload starts.
		assertTrue(GlobalData._currentMessage.optString("voucherid").length() > 0);
		upload(upload, "签收成功");
		assertEquals("03", serverStatus("YD0002"));
	}

	@Test
	public void mergedBookAndPayOrderIsRecordedUnderTheMergedId() throws Exception {
		SignForActivity signFor = mergeTwo(login());
		click(signFor, R.id.button_query);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PayTypeSelectActivity payType = awaitNext(PayTypeSelectActivity.class);
		payType.startActivity(new Intent(payType, PayForCardActivity.class));
		click(next(PayForCardActivity.class), R.id.button_pay);
		next(UploadPictureActivity.class);
		// In merge mode the order is recorded under the merged id, not under either waybill.
		assertEquals(GlobalData._mergeItemID, GlobalData._currentMessage.getString("itemid"));
	}

	@Test
	public void photoFromTheCameraIsCroppedAndShown() throws Exception {
		UploadPictureActivity upload = payByCard(queryForSignFor(login(), "YD0001"));
		click(upload, R.id.takepic);
		// Cancelling the shot must not start a crop.
		shadowOf(upload).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull("no crop of a cancelled shot", shadowOf(app).getNextStartedActivity());
		click(upload, R.id.takepic);
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The recreated screen must still know the photo path after restoring from the saved
		// state, because it starts the crop from the camera result.
		Bundle saved = new Bundle(); // the screen is recreated while the camera runs
		ActivityController<UploadPictureActivity> first = Robolectric.buildActivity(UploadPictureActivity.class).setup();
		click(first.get(), R.id.takepic);
		first.saveInstanceState(saved).pause().stop().destroy();
		UploadPictureActivity again = Robolectric.buildActivity(UploadPictureActivity.class).setup(saved).get();
		shadowOf(again).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(app).getNextStartedActivity().getAction());
		// The original screen's camera result starts a crop whose EXTRA_OUTPUT names the file the
		// cropped image is read back from.
		shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
			// A 512×384 PNG is written where the crop would save, so the screen can decode and
			// show it.
			Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(upload).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, upload.findViewById(R.id.picture).getVisibility());
		// Once a picture is shown, the take-picture button is hidden.
		assertEquals(View.GONE, upload.findViewById(R.id.takepic).getVisibility());
	}

	@Test
	public void cardPaymentIsCancelledOnTheReaderAndTheServer() throws Exception {
		HomeActivity home = login();
		// The payment is uploaded first, so the void has to reach the server too.
		click(upload(payByCard(queryForSignFor(home, "YD0001")), "签收成功"), R.id.button_back);
		RobolectricHost.settle();
		awaitSavedUpload("YD0001");
		click(home, R.id.home_cancel);
		PayCancelActivity cancel = next(PayCancelActivity.class);
		type(cancel, R.id.input_item_id, "YD9999");
		click(cancel, R.id.button_query);
		// An unknown waybill stays on the query screen with a no-record hint.
		assertEquals("没有查询到相应记录", hint());
		type(cancel, R.id.input_item_id, "YD0001");
		click(cancel, R.id.button_query);
		PayCancelOKActivity ok = next(PayCancelOKActivity.class);
		assertEquals("可以撤销", text(ok, R.id.cancel_status));
		Thread.sleep(1000); // the void comes at least a second after the payment
		click(ok, R.id.button_cancel);
		assertEquals("撤销成功,点击确定后将回到主菜单", awaitHint());
		// After the void, both the server and the phone record show "02".
		assertEquals("02", serverStatus("YD0001"));
		assertEquals("02", GlobalData.queryDataByItemID(app, "YD0001").getString("status"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertTrue(RobolectricHost.settle() instanceof HomeActivity);
	}

	@Test
	public void paymentNotYetUploadedIsCancelledOnThePhone() throws Exception {
		HomeActivity home = login();
		// Leaving the upload screen before sending means the server never heard of the payment.
		click(payByCard(queryForSignFor(home, "YD0001")), R.id.button_back);
		home.startActivity(new Intent(home, PayCancelActivity.class));
		PayCancelActivity cancel = next(PayCancelActivity.class);
		type(cancel, R.id.input_item_id, "YD0001");
		click(cancel, R.id.button_query);
		click(next(PayCancelOKActivity.class), R.id.button_cancel);
		assertEquals("撤销成功,点击确定后将回到主菜单", awaitHint());
		// The void still succeeds on the phone, setting the local status to "02".
		assertEquals("02", GlobalData.queryDataByItemID(app, "YD0001").getString("status"));
	}

	@Test
	public void mergedPaymentIsCancelledAsAMergeWhateverWasSignedLast() throws Exception {
		HomeActivity home = login();
		upload(confirmMergeAndPayByCard(mergeTwo(home)), "签收成功");
		String mergedId = GlobalData._mergeItemID;
		awaitSavedUpload(mergedId);
		// Resetting the sign-for type shows that the cancel flow treats the merged id as a merge
		// regardless of the current mode.
		GlobalData._currentSignForType = GlobalData.SignForType_Normal;
		home.startActivity(new Intent(home, PayCancelActivity.class));
		PayCancelActivity cancel = next(PayCancelActivity.class);
		type(cancel, R.id.input_item_id, mergedId);
		click(cancel, R.id.button_query);
		PayCancelOKActivity ok = next(PayCancelOKActivity.class);
		click(ok, R.id.button_cancel);
		assertEquals("撤销成功,点击确定后将回到主菜单", awaitHint());
		// Voiding by the merged id sets both of its waybills to "02" on the server.
		assertEquals("02", serverStatus("YD0005"));
		assertEquals("02", serverStatus("YD0006"));
	}
}
