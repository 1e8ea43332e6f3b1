/*
 * Posts two sign-fors for employee E0001 and checks that the app shows them, first on today's
 * statistics screen (totals, cash and card splits, and the list) and then on the history screen.
 * The history screen shows zero until today's date is picked in its date dialog, and then it shows
 * the same totals.
 */
package com.chinaums.dhjt;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.chinaums.dhjt.statistics.StatHistoryActivity;
import com.chinaums.dhjt.statistics.StatTodayActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StatisticsTest extends AppTestBase {

	@Test
	public void todayShowsTotalsAndListAndHistoryPicksADate() throws Exception {
		// The server's T027 counts paytype 01 as cash and 02 as card. These two posts therefore
		// give 2 sign-fors worth 110.50 + 55.00 = 165.50, one cash (110.50) and one card (55.00).
		serverPost("signfor", "employeeid", "E0001", "itemid", "YD0001", "paytype", "01", "actualmoney", "110.50");
		serverPost("signfor", "employeeid", "E0001", "itemid", "YD0002", "paytype", "02", "actualmoney", "55.00");
		click(login(), R.id.home_stat);
		StatTodayActivity today = next(StatTodayActivity.class);
		waitUntil(() -> "2".equals(text(today, R.id.tv_signnum)));
		assertEquals("165.50", text(today, R.id.tv_signamt));
		assertEquals("1", text(today, R.id.tv_cashpaynum));
		assertEquals("110.50", text(today, R.id.tv_cashpayamt));
		assertEquals("55.00", text(today, R.id.tv_cardpayamt));
		ListView list = (ListView) today.findViewById(R.id.listView1);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);

		click(today, R.id.stat_history);
		StatHistoryActivity history = next(StatHistoryActivity.class);
		waitUntil(() -> "0".equals(text(history, R.id.tv_signnum)));
		assertEquals("0.00元", text(history, R.id.tv_signamt));
		click(history, R.id.change_time);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		// The pattern gives year, month and day with no separators, the same yyyyMMdd form the
		// server uses for a sign-for's day.
		assertEquals(String.format("%1$tY%1$tm%1$td", now), text(history, R.id.tv_time));
		waitUntil(() -> "2".equals(text(history, R.id.tv_signnum)));
		// The history screen adds the 元 suffix to the amount; the today screen shows the bare
		// number.
		assertEquals("165.50元", text(history, R.id.tv_signamt));
		assertEquals("1", text(history, R.id.tv_cardpaynum));
	}
}
