/*
 * Tests the task list and task detail screens. Each test logs in with console(), opens a console
 * tile and reads the list through shown() and counts(). The paging test adds server rows and then
 * drags the pull view upward to load the second page. The detail test launches the intent a tapped
 * row produced and passes the detail's result back to the list. The search test opens the form
 * through search(), which runs a filler on the form's widgets before tapping 查询. Each search
 * starts from the widget state the previous one left, unless its filler clears it.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.ab.util.AbSharedUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.ysjl.ExpandTabView;
import com.midetix.gmp.main.ysjl.TaskDetailActivity;
import com.midetix.gmp.main.ysjl.TaskListActivity;

import org.junit.Test;

import java.time.LocalDate;

/** The task lists of the console tiles (任务签到, 任务签退, 报告录入), their search form, and the task detail. */
public class TaskListTest extends TaskTestBase {

	/**
	 * Loaded count over total count, as the two TextViews show them. For example, "10/13" means
	 * the first page of ten is loaded out of thirteen open tasks.
	 */
	private static String counts(Activity list) {
		return text(list, R.id.loadCount) + "/" + text(list, R.id.allCount);
	}

	@Test
	public void listShowsPagesOfTenPullsTheNextAndOpensATask() {
		// Eight copies of T1 get SEISNs ending in 20 to 27 and due dates 2027-02-20 to 2027-02-27.
		// With the five base tasks this makes 13, and shown() reports the copies by their last two
		// digits.
		for (int i = 20; i < 28; i++) addServerTask(T1, "00000100000" + i, "MAINDATE", "2027-02-" + i);
		TaskListActivity list = launch(tile(console("wb001", "123456"), "任务签到"));
		// Only ten of the thirteen open tasks are on the first page.
		assertEquals("10/13", counts(list));

		ListView rows = list.findViewById(R.id.mListView);
		// Selecting the tenth row brings the list to its bottom, where the pull view accepts a
		// pull-up to load more. The waitFor lets the selection settle before the drag starts.
		rows.setSelection(9);
		waitFor(() -> true);
		AbPullToRefreshView pull = list.findViewById(R.id.mPullView);
		long t = SystemClock.uptimeMillis();
		// All four events share the down time t, so they form one gesture: the finger rises 250
		// px, from y=400 to y=150, in two moves before lifting.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 150, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 150, 0));
		assertEquals("13/13", counts(list));
		// The eight copies sit between 02 and 03, so the list order does not follow the order the
		// rows were added.
		assertEquals("01,02,20,21,22,23,24,25,26,27,03,04,05", shown(list));

		// A task that was never signed in opens with its SEISN as ywlsh and an empty signstate.
		Intent open = tapTask(list, T5);
		assertEquals(TaskDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(T5, open.getStringExtra("ywlsh"));
		assertEquals("", open.getStringExtra("signstate"));
	}

	@Test
	public void detailShowsTheTaskAndRefreshesItFromTheServer() {
		TaskListActivity list = launch(tile(console("wb001", "123456"), "任务签到"));
		Intent open = tapTask(list, T3);
		TaskDetailActivity detail = launch(open);
		assertEquals("31105201032018000003", text(detail, R.id.sbzcdm));
		assertEquals("GY0003", text(detail, R.id.oidno));
		assertEquals("半月维保", text(detail, R.id.rwlx));
		assertEquals("贵阳市南明区花果园商业管理有限公司", text(detail, R.id.sydw_mc));
		assertEquals("未签到", text(detail, R.id.qdzt));
		assertEquals(View.GONE, detail.findViewById(R.id.dlwz).getVisibility()); // no map for GuiZhou
		ScrollView scroll = detail.findViewById(R.id.mPullScrollView);
		View content = scroll.getChildAt(0);
		// Scrolling 100 px down first means the drag below starts mid-page rather than at the top.
		scroll.scrollTo(0, 100);
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertEquals(0, content.getTop()); // mid-page an upward drag scrolls, it does not pull the page
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));

		// The server row changes after the detail has opened, so the new address can only reach
		// the phone through the rwsx button's fetch.
		serverTask(T3).put("SBSZDD", "南明区花果园大街8号 3号梯(东)");
		tapBar(detail, R.id.rwsx);
		// The refresh ends the detail, and waitFor polls until the detail is finishing.
		waitFor(detail::isFinishing);
		assertEquals("南明区花果园大街8号 3号梯(东)", task(T3).getSBSZDD());
		// The detail returns result code 2. Passing it to the list through receiveResult makes the
		// list start the detail again, and nextStarted picks up that intent.
		assertEquals(2, shadowOf(detail).getResultCode());
		shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		TaskDetailActivity again = launch(nextStarted());
		assertEquals("南明区花果园大街8号 3号梯(东)", text(again, R.id.szdd));
	}

	@Test
	public void eachTileListsTheTasksOfItsStateAndTheDetailOffersItsButtons() {
		// A task with no state or with state 2 stays under 任务签到, state 1 moves it to 任务签退, and
		// state 4 moves it to 报告录入. T5, with state 4 and UPLOADLSTATE 1, appears in no list.
		serverTask(T2).put("SIGNSTATE", "2");
		serverTask(T3).put("SIGNSTATE", "1");
		serverTask(T4).put("SIGNSTATE", "4");
		serverTask(T5).put("SIGNSTATE", "4");
		serverTask(T5).put("UPLOADLSTATE", "1");
		ConsoleActivity console = console("wb001", "123456");
		String[][] expect = {
				{ "任务签到", "01,02" }, { "任务签退", "03" }, { "报告录入", "04" } };
		for (String[] e : expect) assertEquals(e[0], e[1], shown(launch(tile(console, e[0]))));

		TaskListActivity list = launch(tile(console, "任务签到"));
		ListView rows = list.findViewById(R.id.mListView);
		// Row 1 is T2, the interrupted task, and its yzd marker is visible.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.yzd).getVisibility());
		// Each row gives a task, the tile to open it from, the expected qdzt text, and the id name
		// of the bar button that must be visible.
		String[][] detail = { { T1, "任务签到", "未签到", "qd" }, { T2, "任务签到", "已中断", "qd" },
				{ T3, "任务签退", "已签到", "qt" }, { T4, "报告录入", "已签退", "lr" } };
		for (String[] d : detail) {
			TaskDetailActivity a = launch(tapTask(launch(tile(console, d[1])), d[0]));
			assertEquals(d[2], text(a, R.id.qdzt));
			// The button is looked up by its id name, so the table can hold plain strings.
			int id = a.getResources().getIdentifier(d[3], "id", a.getPackageName());
			assertEquals(d[3], View.VISIBLE, a.getBottomBar().findViewById(id).getVisibility());
		}
		AbSharedUtil.putString(app, "areacode", ""); // as an account without an area code leaves it
		// An empty area code does not narrow the list.
		assertEquals("01,02", shown(launch(tile(console, "任务签到"))));
	}

	@Test
	public void searchFiltersByUnitCodeDatesAreaOidnoAndWarning() {
		LocalDate today = LocalDate.now();
		// Days from today to each task's due date: T1 is 3 days overdue, T2 is due in 1, T3 in 5,
		// T4 in 12 and T5 in 20. The date range and the warning spinner below both filter on these
		// values.
		int[] due = { -3, 1, 5, 12, 20 };
		String[] tasks = { T1, T2, T3, T4, T5 };
		for (int i = 0; i < 5; i++) serverTask(tasks[i]).put("MAINDATE", today.plusDays(due[i]).toString());
		TaskListActivity list = launch(tile(console("wb001", "123456"), "任务签到"));
		assertEquals("01,02,03,04,05", shown(list));

		Spinner unit = list.findViewById(R.id.sydw_mc);
		// Only T1 and T2 belong to this unit. Selecting position 0 afterwards removes the filter.
		assertEquals("01,02", search(list, () -> pick(unit, "贵阳市云岩区阳光花园物业服务中心")));
		assertEquals("01,02,03,04,05", search(list, () -> unit.setSelection(0)));
		EditText code = list.findViewById(R.id.sbzcdm);
		// A fragment of T4's registration code is enough to find T4.
		assertEquals("04", search(list, () -> code.setText("2018000004")));
		assertEquals("01,02,03,04,05", search(list, () -> code.setText("")));

		// The range from today+1 to today+5 includes both ends, so it keeps T2 (due +1) and T3
		// (due +5).
		assertEquals("02,03", search(list, () -> {
			date(list.findViewById(R.id.wbksrq), today.plusDays(1));
			date(list.findViewById(R.id.wbjsrq), today.plusDays(5));
		}));
		assertEquals("01,02,03,04,05", search(list, () -> {
			((EditText) list.findViewById(R.id.wbksrq)).setText("");
			((EditText) list.findViewById(R.id.wbjsrq)).setText("");
		}));

		// Opens the area tab and taps its first district; only T3 lies in that district.
		assertEquals("03", search(list, () -> {
			ExpandTabView area = list.findViewById(R.id.expandtab_view);
			area.getChildAt(0).performClick();
			ListView districts = front().findViewById(R.id.listView2);
			districts.getAdapter().getView(0, null, districts).performClick(); // 贵阳市 > 南明区
		}));
		// The district pick writes its code into sbdq.
		assertEquals("520102", text(list, R.id.sbdq));
		// The broader code 520100 matches all five tasks.
		assertEquals("01,02,03,04,05", search(list, () -> ((EditText) list.findViewById(R.id.sbdq)).setText("520100")));
		((EditText) list.findViewById(R.id.sbdq)).setText("");

		EditText oidno = list.findViewById(R.id.yjjydm);
		assertEquals("03", search(list, () -> oidno.setText("GY0003")));
		// A fragment without its first letter finds nothing, unlike the registration code search
		// above.
		assertEquals("", search(list, () -> oidno.setText("Y0003")));
		oidno.setText("");

		// Warning levels count days to the due date. 7天 keeps T2 (+1) and T3 (+5), 3天 keeps only
		// T2, and 超期 keeps only the overdue T1.
		Spinner warn = list.findViewById(R.id.yjzt);
		assertEquals("02,03", search(list, () -> warn.setSelection(1))); // 7天
		assertEquals("02", search(list, () -> warn.setSelection(2))); // 3天
		assertEquals("01", search(list, () -> warn.setSelection(3))); // 超期
	}

	/** Opens the search form from the title bar, fills it and taps 查询; returns the tasks listed. */
	private String search(TaskListActivity list, Runnable fill) {
		list.findViewById(R.id.searchBtn).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.searchContent).getVisibility());
		fill.run();
		// Lets the filled widgets' listeners run before 查询 reads the form.
		waitFor(() -> true);
		list.findViewById(R.id.search).performClick();
		return shown(list);
	}

	/**
	 * Selects the entry equal to item. If no entry matches, the selection stays as it was.
	 */
	private static void pick(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
		}
	}

	/** Focuses a date field and picks the day in the date picker it opens. */
	private void date(EditText field, LocalDate day) {
		field.requestFocus();
		// Focusing the field opens a DatePickerDialog, which is now the dialog in front.
		// DatePicker counts months from 0, so the month passed below is getMonthValue() - 1.
		Dialog d = front();
		((DatePickerDialog) d).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		((DatePickerDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		// The field shows the ISO date, for example 2027-02-21.
		assertEquals(day.toString(), field.getText().toString());
	}
}
