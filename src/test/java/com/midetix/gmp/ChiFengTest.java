/*
 * Runs the ChiFeng client through a task's tag scans and fault applications against the stub
 * server, checking both the phone's task row and the server data. Sign-in and sign-out each open a
 * ReadTag screen from the task detail and feed it scans. The result is read from dialogs and
 * toasts and from the task's TAG and SIGNSTATE fields. The two fault tests share applyFault, which
 * submits the detail screen's fault dialog and returns once the answer dialog shows.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.nfc.ReadTag;
import com.midetix.gmp.main.ysjl.TaskDetailActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ChiFeng: the three-tag sequence at sign-in and sign-out, and the fault application (故障申请). */
public class ChiFengTest extends ClientTestBase {

	/**
	 * SEISN of the task every test opens; UID is the tag id given to each scan and also the RESID
	 * inside every payload.
	 */
	static final String SEISN = "0000010000001";
	static final String UID = "04A1B2C3D4E5F1";

	/**
	 * Builds the text of tag number n for the task's elevator; only the TAG part changes, e.g.
	 * tag(3) ends in ",TAG:3".
	 */
	static String tag(int n) {
		return "RESID:04A1B2C3D4E5F1,EQULOGCODE:31105201022018000001,TAG:" + n;
	}

	@Test
	public void signInNeedsTagThreeAndSignOutTagTwoThenOne() {
		ConsoleActivity console = startAs("ChiFeng");
		ActivityController<TaskDetailActivity> detail = openTask(console, "任务签到", SEISN);
		ActivityController<ReadTag> in = reader(detail.get(), R.id.qd);
		// At sign-in, tag 1 before tag 3 is refused and nothing is stored.
		scan(in, UID, tag(1));
		assertTrue(text(dialog()).contains("请先扫描3号标签"));
		// Right tag number but another EQULOGCODE: refused as a different elevator, and TAG stays
		// empty.
		scan(in, UID, "RESID:04A1B2C3D4E5F1,EQULOGCODE:31105201022018000009,TAG:3");
		assertTrue(text(dialog()).contains("非当前任务电梯"));
		assertEquals("", task(SEISN).getTAG());
		scan(in, UID, tag(3));
		// Sign-in completes in the background, so poll for SIGNSTATE "1"; TAG then holds each
		// accepted tag with a leading comma.
		waitFor(() -> "1".equals(task(SEISN).getSIGNSTATE()));
		assertEquals(",3", task(SEISN).getTAG());
		assertEquals("1", server.data().getJSONArray("tasks").getJSONObject(0).getString("SIGNSTATE"));
		press(dialog(), "确定");
		// Confirming the success dialog closes the reader.
		assertTrue(in.get().isFinishing());

		detail = openTask(console, "任务签退", SEISN);
		ActivityController<ReadTag> out = reader(detail.get(), R.id.qt);
		// Sign-out expects tag 2 next, so tag 1 is refused at this point.
		scan(out, UID, tag(1));
		assertTrue(text(dialog()).contains("请扫描2号标签"));
		scan(out, UID, tag(2));
		// A middle tag only gives a toast and appends ",2"; the task stays signed in until the
		// last tag.
		assertEquals("扫描完成，请继续扫描下一个标签", ShadowToast.getTextOfLatestToast());
		assertEquals(",3,2", task(SEISN).getTAG());
		assertEquals("1", task(SEISN).getSIGNSTATE());
		// Scanning the same tag again is refused and is not appended twice.
		scan(out, UID, tag(2));
		assertTrue(text(dialog()).contains("2号标签已扫描过"));
		scan(out, UID, tag(1));
		// Tag 1 ends sign-out, and SIGNSTATE and REMOTESIGNSTATE both become "4".
		waitFor(() -> "4".equals(task(SEISN).getSIGNSTATE()));
		assertEquals(",3,2,1", task(SEISN).getTAG());
		assertEquals("4", task(SEISN).getREMOTESIGNSTATE());
	}

	/** Fills in the fault application of the task's detail screen and submits it. */
	private ActivityController<TaskDetailActivity> applyFault(int type, String reason) {
		ConsoleActivity console = startAs("ChiFeng");
		ActivityController<TaskDetailActivity> detail = openTask(console, "任务签到", SEISN);
		// Opens the fault dialog; the spinner position picks the type, 0 giving SQLX "01" and 1
		// giving "02" on the server.
		detail.get().findViewById(R.id.gzsq).performClick();
		((Spinner) dialog().findViewById(R.id.gzlx)).setSelection(type);
		((EditText) dialog().findViewById(R.id.reason)).setText(reason);
		press(dialog(), "提交");
		// Both answer texts contain 提交, so this waits until either result dialog has replaced the
		// form.
		waitFor(() -> text(dialog()).contains("提交"));
		return detail;
	}

	@Test
	public void faultApplicationOfType01RemovesTheTask() {
		ActivityController<TaskDetailActivity> detail = applyFault(0, "电梯停用改造");
		assertTrue(text(dialog()).contains("提交成功"));
		// Type 01 drops the task from the phone; the server record holds the type, the reason and
		// the task's SBID.
		assertNull(task(SEISN));
		JSONObject fault = server.data().getJSONArray("faults").getJSONObject(0);
		assertEquals("01", fault.getString("SQLX"));
		assertEquals("电梯停用改造", fault.getString("SQYY"));
		assertEquals("E0001", fault.getString("SBID"));
		press(dialog(), "确定");
		// Confirming returns RESULT_OK to whatever screen opened the detail.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(detail.get()).getResultCode());
	}

	@Test
	public void faultApplicationOfType02SignsTheTaskInAndOut() {
		applyFault(1, "标签损坏无法扫描");
		assertTrue(text(dialog()).contains("任务已提交至报告录入"));
		assertEquals("02", server.data().getJSONArray("faults").getJSONObject(0).getString("SQLX"));
		// Type 02 keeps the task but signs it in and out at once: state "4", zero total time,
		// equal sign-in and sign-out times, and the logged-in account as report editor.
		assertEquals("4", task(SEISN).getSIGNSTATE());
		assertEquals("0", task(SEISN).getTOTALTIME());
		assertEquals(task(SEISN).getLSIGNTIME(), task(SEISN).getLSIGNOUTTIME());
		assertEquals("wb001", task(SEISN).getRPTEDITUNICODE());
	}
}
