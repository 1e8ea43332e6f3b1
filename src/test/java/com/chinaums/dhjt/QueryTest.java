/*
 * Tests the waybill query path: an id typed or scanned on QueryActivity, the reply shown on
 * QueryResultActivity, and ItemMapActivity's marker and distance from the current location. The
 * openQuery and queryResult helpers chain login, navigation and the query so each test starts on a
 * known screen. barcodeFrame builds a synthetic NV21 camera frame, so the scanner can be fed
 * through the shadow camera's preview callback without a real camera.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.baidu.mapapi.map.MapView;
import com.chinaums.util.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.RobolectricHost;

public class QueryTest extends AppTestBase {

	private static QueryActivity openQuery() {
		click(login(), R.id.home_query);
		return next(QueryActivity.class);
	}

	private static QueryResultActivity queryResult(String itemid) {
		QueryActivity query = openQuery();
		type(query, R.id.input_item_id, itemid);
		click(query, R.id.button_query);
		// awaitNext waits because the result screen opens only after the server reply.
		return awaitNext(QueryResultActivity.class);
	}

	@Test
	public void queryShowsTheWaybill() {
		QueryResultActivity result = queryResult("YD0001");
		assertEquals("YD0001", text(result, R.id.item_id));
		assertEquals("派件中", text(result, R.id.item_status));
		assertEquals("李四", text(result, R.id.addressee));
		assertEquals("13900000001", text(result, R.id.tel));
		assertEquals("上海市浦东新区世纪大道100号", text(result, R.id.address));
		// The amount is shown with two decimals followed by 元.
		assertEquals("110.50元", text(result, R.id.money));
		assertEquals("易碎", text(result, R.id.remark));
	}

	@Test
	public void queryReplyWithoutAMemoStillShowsTheAmount() throws Exception {
		QueryActivity query = openQuery();
		type(query, R.id.input_item_id, "YD0007");
		// The real reply is fetched and edited, then passed straight to the activity's callback,
		// so the test controls the shape of the reply.
		JSONObject reply = serverPost("query", "itemid", "YD0007");
		reply.remove("memo");
		query.queryCallbackListener.callBack(reply.toString());
		// Even with no memo in the reply, the amount still renders as 8.00元.
		assertEquals("8.00元", text(next(QueryResultActivity.class), R.id.money));
	}

	@Test
	public void queryHintsEmptyAndUnknownWaybills() {
		QueryActivity query = openQuery();
		click(query, R.id.button_query);
		// The empty field is refused at once; the unknown id below is refused only after the
		// reply.
		assertEquals("请输入或扫描运单号", hint());
		type(query, R.id.input_item_id, "NOSUCH1");
		click(query, R.id.button_query);
		waitUntil(() -> "运单不存在".equals(hint()));
	}

	@Test
	public void scannedBarcodeLandsInTheWaybillFieldAndStartsTheQuery() {
		QueryActivity query = openQuery();
		click(query, R.id.button_scan);
		CaptureActivity capture = next(CaptureActivity.class);
		// camera is a private field of CaptureActivity, read by reflection so its preview callback
		// can be driven through the shadow.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// An all-zero frame of NV21 size shows no barcode, so the capture screen stays open.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertTrue(!capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(barcodeFrame("YD0002", 640, 480));
		assertTrue(capture.isFinishing());
		// After capture finishes, settle must return the same QueryActivity, with the scanned id
		// filled in and the query started.
		assertTrue(RobolectricHost.settle() == query);
		assertEquals("YD0002", text(query, R.id.input_item_id));
		QueryResultActivity result = awaitNext(QueryResultActivity.class);
		assertEquals("王五", text(result, R.id.addressee));
	}

	@Test
	public void itemMapShowsTheWaybillAndTheDistanceFromHere() {
		QueryResultActivity result = queryResult("YD0001");
		locateHere();
		click(result, R.id.address);
		ItemMapActivity map = next(ItemMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		waitUntil(() -> mapView.getMap().getMarkers().size() == 1);
		// The marker sits at the waybill's latitude, 31.2352.
		assertEquals(31.2352, mapView.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);
		idleFor(2);
		// Here the points go current location first (121.4737, 31.2304), then the waybill
		// (121.5055, 31.2352).
		String km = new DecimalFormat("0.000").format(ItemMapActivity.getDistance(121.4737, 31.2304, 121.5055, 31.2352));
		assertEquals(km + "公里", text(map, R.id.distance));
		assertEquals(31.2304, mapView.getMap().getMyLocationData().latitude, 1e-9);

		click(map, R.id.button_back); // then a waybill whose address is not found
		click(RobolectricHost.settle(), R.id.button_back);
		QueryActivity query = (QueryActivity) RobolectricHost.settle();
		type(query, R.id.input_item_id, "YD0008");
		click(query, R.id.button_query);
		click(awaitNext(QueryResultActivity.class), R.id.address);
		ItemMapActivity unknown = next(ItemMapActivity.class);
		// For a waybill whose address cannot be placed, the distance text stays at its loading
		// text.
		waitUntil(() -> "运单位置获取中...".equals(text(unknown, R.id.distance)));
	}

	/** An NV21 camera frame that shows a Code 128 barcode of the text. */
	static byte[] barcodeFrame(String text, int width, int height) {
		// An NV21 frame is a width × height luma plane followed by an interleaved chroma plane
		// half that size; for 640 × 480 that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Full luma makes the whole image white.
		Arrays.fill(frame, (byte) 0xFF);
		// A chroma value of 128 is neutral, so the frame carries no colour.
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		// The barcode is 40 pixels narrower than the frame, leaving 20 pixels of white margin on
		// each side, and 160 rows tall.
		BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width - 40, 160);
		// This centres the barcode vertically: (480 − 160) / 2 = 160.
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Each dark module becomes black luma, shifted 20 columns right to keep the
					// left margin.
					frame[(top + y) * width + 20 + x] = 0;
				}
			}
		}
		return frame;
	}
}
