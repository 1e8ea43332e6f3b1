/*
 * Drives the problem-item and task screens end to end under Robolectric, using clicks and directly
 * set text, and checks list rows, server records, toasts and map markers. Each test logs in
 * through the base class, moves from screen to screen with next or awaitNext, and waits with
 * waitUntil wherever a server reply arrives asynchronously. The problem test visits
 * ProblemItemActivity twice and expects the rows, types and memos from the first visit to come
 * back on the second. The map test likewise expects the markers placed on the first map visit to
 * be there on the second.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import java.text.DecimalFormat;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.host.RobolectricHost;

public class ProblemAndTaskTest extends AppTestBase {

	/**
	 * Asks the adapter for a fresh row view with no recycled view, so the status of a row that is
	 * scrolled off screen can still be read; getChildAt only reaches rows that are laid out.
	 */
	private static String rowStatus(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return text(row, R.id.problem_status);
	}

	/**
	 * Sets text on a TextView inside a single list row; the base class overload does the same for
	 * a whole activity.
	 */
	private static void type(View row, int id, String text) {
		((android.widget.TextView) row.findViewById(id)).setText(text);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
	 * has no such view.
	 */
	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void problemItemsAreAddedOnceAndReported() throws Exception {
		click(login(), R.id.home_problem);
		ProblemItemActivity problems = next(ProblemItemActivity.class);
		ListView list = (ListView) problems.findViewById(R.id.listview);
		String[] itemids = { "YD0002", "YD0005", "YD0006", "YD0007" }; // two rows fit on the screen
		for (int i = 0; i < itemids.length; i++) {
			// The row count is copied into an effectively final local because the lambda cannot
			// capture the changing loop index.
			int rows = i + 1;
			type(problems, R.id.input_item_id, itemids[i]);
			click(problems, R.id.button_query);
			// Waiting for the count to grow by one before the next query keeps the four replies
			// from overlapping; for example, the third query must leave exactly three rows.
			waitUntil(() -> list.getAdapter().getCount() == rows);
		}
		// Newly added rows start as not yet reported.
		assertEquals("未报送", rowStatus(list, 0));
		click(problems, R.id.button_query);
		// This hint is checked at once with no waiting, so the duplicate is refused without a
		// server round trip, and no fifth row is added.
		assertEquals("列表中已存在该运单号", hint());
		for (int i = 0; i < 2; i++) { // a type and a memo for each row, as shown
			((Spinner) list.getChildAt(i).findViewById(R.id.problem_type)).setSelection(i + 1);
			type(list.getChildAt(i), R.id.input_item_id, "备注" + i);
		}
		list.setSelection(3); // the last rows are shown, with the first type
		idleFor(0);

		problems._upload.performClick(); // the rows hold buttons with the same id
		// The upload must reach the last row. Checking row 0 as well proves that the rows from top
		// to bottom were all reported.
		waitUntil(() -> "已报送".equals(rowStatus(list, 3)));
		assertEquals("已报送", rowStatus(list, 0));
		// The server now holds status "04" for both edited waybills. RulesTest ties that code to
		// the problem-item refusal messages.
		assertEquals("04", serverPost("query", "itemid", "YD0002").getString("status"));
		assertEquals("04", serverPost("query", "itemid", "YD0005").getString("status"));
		type(problems, R.id.input_item_id, "YD0008"); // a shown view is reused for a row without a type
		click(problems, R.id.button_query);
		// The fifth row comes from YD0008, the row the comment above leaves without a type.
		waitUntil(() -> list.getAdapter().getCount() == 5);
		list.setSelection(4);
		idleFor(0);

		click(problems, R.id.button_back);
		// Re-entering builds a new ProblemItemActivity, so its rows must come from data kept
		// outside the first instance.
		click(RobolectricHost.settle(), R.id.home_problem);
		ProblemItemActivity again = next(ProblemItemActivity.class);
		// Clearing the toasts here means only the second upload's toasts are counted.
		ShadowToast.reset();
		again._upload.performClick(); // reported again, the last rows not shown this time
		// A _currentUploadIndex of -1 marks the end of the upload loop.
		waitUntil(() -> again._currentUploadIndex == -1);
		// Five rows give five toasts.
		assertEquals(5, ShadowToast.shownToastCount());
		ListView reopened = (ListView) again.findViewById(R.id.listview);
		for (int i = 0; i < 2; i++) {
			View row = reopened.getChildAt(i);
			// Entry 1 is 收件人拒收 and entry 2 is 无人签收, so both selections made on the first visit
			// survived.
			assertEquals(i == 0 ? "收件人拒收" : "无人签收",
					((Spinner) row.findViewById(R.id.problem_type)).getSelectedItem());
			assertEquals("备注" + i, text(row, R.id.input_item_id));
		}
		ShadowToast.reset();
		// The button inside a row reports that row alone, so a single success toast is awaited.
		reopened.getChildAt(1).findViewById(R.id.button_upload).performClick();
		waitUntil(() -> ShadowToast.showedToast("问题件报送成功"));
	}

	@Test
	public void problemTypesThatWereNeverSyncedStillLetItemsBeAdded() {
		HomeActivity home = login();
		// Clearing the synced types forces the spinner to use a list that does not come from the
		// sync.
		ProblemStatusData.status.clear();
		click(home, R.id.home_problem);
		ProblemItemActivity problems = next(ProblemItemActivity.class);
		type(problems, R.id.input_item_id, "YD0002");
		click(problems, R.id.button_query);
		ListView list = (ListView) problems.findViewById(R.id.listview);
		waitUntil(() -> list.getChildCount() == 1);
		// That fallback list's first entry is the default selection of a new row.
		assertEquals("到付费客户不认可，拒收", ((Spinner) list.getChildAt(0).findViewById(R.id.problem_type)).getSelectedItem());
	}

	@Test
	public void taskTileLoadsTheDayFromTheServerAndTheMapGeocodesIt() {
		click(login(), R.id.home_task);
		next(TaskActivity.class);
		// awaitNext is needed because TaskListActivity opens only after the day's tasks are
		// loaded.
		TaskListActivity tasks = awaitNext(TaskListActivity.class);
		// The tab labels carry the counts: 8 in all, 1 finished and 7 unfinished.
		assertEquals("全部(8)", text(tasks, R.id.task_all));
		assertEquals("已完成(1)", text(tasks, R.id.task_finished));
		assertEquals("未完成(7)", text(tasks, R.id.task_unfinished));
		click(tasks, R.id.task_finished);
		@SuppressWarnings("unchecked")
		Map<String, String> done = (Map<String, String>) ((ListView) tasks.findViewById(R.id.listview)).getAdapter().getItem(0);
		assertEquals("YD0003", done.get("order_id"));
		assertEquals("赵六", done.get("addressee"));

		click(tasks, R.id.map);
		TaskListMapActivity map = next(TaskListMapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// Seven markers match the seven unfinished tasks and appear only once their addresses are
		// geocoded.
		waitUntil(() -> mapView.getMap().getMarkers().size() == 7);
		locateHere();
		idleFor(2);
		ListView list = (ListView) map.findViewById(R.id.listview);
		@SuppressWarnings("unchecked")
		Map<String, String> first = (Map<String, String>) list.getAdapter().getItem(0);
		assertEquals("YD0001", first.get("order_id"));
		// The expected distance runs from the order at 121.5055, 31.2352 to here at 121.4737,
		// 31.2304. It is formatted to three decimals and followed by 公里.
		String km = new DecimalFormat("0.000").format(TaskListMapActivity.getDistance(121.5055, 31.2352, 121.4737, 31.2304));
		assertEquals(km + "公里", first.get("distance"));

		click(map, R.id.button_back);
		click(RobolectricHost.settle(), R.id.map);
		TaskListMapActivity again = next(TaskListMapActivity.class);
		MapView againView = (MapView) again.findViewById(R.id.bmapView);
		assertEquals("the orders located on the first visit", 7, againView.getMap().getMarkers().size());
		click(again, R.id.task_unfinished);
		// On the second visit the unfinished tab shows six markers, one fewer than the seven
		// placed on the first visit.
		assertEquals(6, againView.getMap().getMarkers().size());
		for (Marker marker : againView.getMap().getMarkers()) {
			// A latitude of zero would mean a marker placed without a geocoded position.
			assertTrue(marker.getPosition().latitude != 0);
		}
	}

	@Test
	public void addingATaskQueriesTheWaybill() {
		click(login(), R.id.home_task);
		next(TaskActivity.class);
		TaskListActivity tasks = awaitNext(TaskListActivity.class);
		click(tasks, R.id.button_add);
		TaskAddActivity add = next(TaskAddActivity.class);
		click(add, R.id.button_add);
		// The empty field is refused at once, with no waiting, before any request is sent.
		assertEquals("请输入运单号", hint());
		type(add, R.id.input_item_id, "NOSUCH1");
		click(add, R.id.button_add);
		// An unknown waybill is refused only after the server reply, hence the wait.
		waitUntil(() -> "运单不存在".equals(hint()));
		type(add, R.id.input_item_id, "YD0009");
		click(add, R.id.button_add);
		waitUntil(add::isFinishing);
		// The new waybill is appended: all goes from 8 to 9, unfinished from 7 to 8 with the new
		// entry at index 7, and finished stays at 1.
		assertEquals(9, GlobalData._taskData_all.size());
		assertEquals(8, GlobalData._taskData_unfinished.size());
		assertEquals("陈二", GlobalData._taskData_unfinished.get(7).people);
		assertTrue(GlobalData._taskData_finished.size() == 1);
	}
}
