/*
 * Drives NFC sign-in and sign-out of one maintenance task through the ReadTag screen opened from
 * the console, then checks what the app stores locally and what the test server receives. Each
 * test starts the console for one region, opens the sign screen for the task, scans payloads and
 * waits on the task row's SIGNSTATE and TAG and on the SignRecord rows. SignRecord ids are the
 * task's SEISN followed by the visit number, so SEISN + "1" is the first visit's record. The tests
 * share the server data and the one task number, and a sign-out is only tried after a sign-in of
 * the same tag.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.ab.util.AbFileUtil;
import com.alibaba.fastjson.JSONArray;
import com.midetix.gmp.entity.SceneSign;
import com.midetix.gmp.entity.SignRecord;
import com.midetix.gmp.entity.YSJL;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.nfc.ReadTag;
import com.midetix.gmp.main.ysjl.SignListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** XinJiang and TaiZhou: tags "RESID:<OIDNO>,SH:<01|02>,TAG:..", a sign record per scan, sign-out only with both tags. */
public class TagSignTest extends ClientTestBase {

	/**
	 * Task number used by every sign step; the tasks' SignRecord ids are built by appending the
	 * visit number to it.
	 */
	static final String SEISN = "0000010000001";
	/**
	 * Card id given to every scan; the tests vary only the payload, never the card.
	 */
	static final String UID = "04112233";

	static String tag(String oidno, String sh) {
		// The TAG part is fixed, so only the RESID and SH fields differ between scans;
		// tag("GY0001", "02") gives "RESID:GY0001,SH:02,TAG:" followed by that fixed text.
		return "RESID:" + oidno + ",SH:" + sh + ",TAG:2fbbbfb40a547ec0e8fe5ba8b98409f8";
	}

	/** Signs the task in (任务签到) or out (任务签退) with one tag; returns the reader, left open. */
	private ActivityController<ReadTag> sign(Activity console, boolean in, String payload) {
		// The tile label and the button id are chosen together from the same flag, so a sign-in
		// never opens the sign-out button or the reverse.
		ActivityController<ReadTag> reader = reader(openTask(console, in ? "任务签到" : "任务签退", SEISN).get(),
				in ? R.id.qd : R.id.qt);
		// The reader stays open after the scan, so whatever dialog the scan raises is still in
		// front for the caller to press.
		scan(reader, UID, payload);
		return reader;
	}

	private boolean ended(String id) {
		String end = row(SignRecord.class, id).getLENDTIME();
		// Both null and an empty LENDTIME count as still open, so a record only counts as ended
		// once an end time has been written.
		return end != null && !end.isEmpty();
	}

	@Test
	public void twoVisitsWithBothTagsSignOutAndUploadTheirRecords() {
		ConsoleActivity console = startAs("XinJiang");
		sign(console, true, tag("GY0001", "01"));
		// SIGNSTATE "1" marks the task signed in, and TAG gains each accepted tag number behind a
		// comma: ",01" after the first visit.
		waitFor(() -> "1".equals(task(SEISN).getSIGNSTATE()));
		assertEquals(",01", task(SEISN).getTAG());
		assertEquals("1", row(SignRecord.class, SEISN + "1").getNOTE());
		press(dialog(), "确定");

		// Signing out with the same tag closes record 1, yet SIGNSTATE goes to "" rather than "4"
		// because tag 02 has not been signed in yet.
		sign(console, false, tag("GY0001", "01"));
		waitFor(() -> ended(SEISN + "1"));
		assertEquals("only tag 01 is in: not signed out", "", task(SEISN).getSIGNSTATE());
		press(dialog(), "确定");

		// The second visit appends its number, giving ",01,02", and opens a second record, SEISN +
		// "2".
		sign(console, true, tag("GY0001", "02"));
		waitFor(() -> "1".equals(task(SEISN).getSIGNSTATE()));
		assertEquals(",01,02", task(SEISN).getTAG());
		assertNotNull(row(SignRecord.class, SEISN + "2"));
		press(dialog(), "确定");
		sign(console, false, tag("GY0001", "02"));
		// With both tag numbers now in TAG, the sign-out finishes the task (state "4") and also
		// closes record 2.
		waitFor(() -> "4".equals(task(SEISN).getSIGNSTATE()));
		assertTrue(ended(SEISN + "2"));

		// the report and its signature, as the entry and signature screens store them
		YSJLTask t = task(SEISN);
		// All three states are set on the same row before the single save, so the upload screen
		// sees the task as filled in, signed and ready.
		t.setRECORDSTATE("1");
		t.setQMSTATE("1");
		t.setUPLOADLSTATE("1");
		save(t);
		YSJL ysjl = new YSJL();
		ysjl.setYWLSH(SEISN);
		ysjl.setBGNR("йRC01=正常йRC02=正常");
		save(ysjl);
		SceneSign sign = new SceneSign();
		sign.setSYSID("S1");
		sign.setYWLSH(SEISN);
		sign.setCOLUMN("WBQM");
		// The signature image goes under image/ in the template download directory, named after
		// its column and the task number; it is a 40 by 20 JPEG.
		sign.setPATH(jpeg(new File(AbFileUtil.getTemplateDownloadDir(app), "image/WBQM_" + SEISN + ".jpg"), 40, 20).getPath());
		save(sign);

		SignListActivity upload = launch(tile(console, "任务上报"));
		tapRow((ListView) upload.findViewById(R.id.mListView), 0);
		press(dialog(), "确定");
		// The first confirm opens a second dialog with its own list, whose first row must be
		// picked and confirmed before anything is sent.
		tapRow((ListView) dialog().findViewById(R.id.mListView), 0);
		press(dialog(), "确定");
		// The upload is asynchronous, so the wait needs a reports array that is present and not
		// empty before it reads from it.
		waitFor(() -> server.data().getJSONArray("reports") != null && !server.data().getJSONArray("reports").isEmpty());
		JSONArray records = server.data().getJSONArray("reports").getJSONObject(0).getJSONArray("RECORDS");
		// Both visits' sign records travel with the one report.
		assertEquals(2, records.size());
		// Upper-casing the whole JSON lets the ID key and value match whatever case the app
		// serialises them in.
		assertTrue(records.toJSONString().toUpperCase().contains("\"ID\":\"" + SEISN + "2\""));
	}

	@Test
	public void aTagIsReadAsElevatorAndTagNumberAndEachTagSignsInOnce() {
		// Seeding TAG as ",01" on the server's first task makes tag 01 already signed in before
		// the app loads it.
		server.data().getJSONArray("tasks").getJSONObject(0).put("TAG", ",01"); // a first visit's tag is in
		ConsoleActivity console = startAs("TaiZhou");
		ActivityController<ReadTag> in = reader(openTask(console, "任务签到", SEISN).get(), R.id.qd);
		// A payload with a RESID but no SH or TAG field is rejected as unreadable.
		scan(in, UID, "RESID:GY0001");
		assertTrue(text(dialog()).contains("无法识别NFC标签内容"));
		// A well-formed tag whose RESID differs from the task's elevator is rejected.
		scan(in, UID, tag("GY0002", "02"));
		assertTrue(text(dialog()).contains("非当前任务电梯"));
		// Tag 01 is already in TAG, so it is refused, and SIGNSTATE stays null after all three
		// rejections.
		scan(in, UID, tag("GY0001", "01"));
		assertTrue(text(dialog()).contains("01号标签已签到扫描过"));
		assertNull(task(SEISN).getSIGNSTATE());
		scan(in, UID, tag("GY0001", "02"));
		waitFor(() -> "1".equals(task(SEISN).getSIGNSTATE()));
		assertEquals(",01,02", task(SEISN).getTAG());
		press(dialog(), "确定");

		ActivityController<ReadTag> out = reader(openTask(console, "任务签退", SEISN).get(), R.id.qt);
		// Tag 03 never signed in, so the sign-out only raises a toast and the task stays signed in
		// with state "1".
		scan(out, UID, tag("GY0001", "03"));
		assertEquals("03号标签未签到", ShadowToast.getTextOfLatestToast());
		assertEquals("1", task(SEISN).getSIGNSTATE());
		scan(out, UID, tag("GY0001", "02"));
		waitFor(() -> "4".equals(task(SEISN).getSIGNSTATE()));
	}

	@Test
	public void escalatorTagsKeepNoRecordsAndOneTagSignsOut() {
		String seisn = "0000010000002";
		// SBLB "3310" on the server's second task switches that task to the branch checked here.
		server.data().getJSONArray("tasks").getJSONObject(1).put("SBLB", "3310");
		ConsoleActivity console = startAs("TaiZhou");
		ActivityController<ReadTag> in = reader(openTask(console, "任务签到", seisn).get(), R.id.qd);
		scan(in, UID, tag("GY0002", "01"));
		waitFor(() -> "1".equals(task(seisn).getSIGNSTATE()));
		press(dialog(), "确定");
		// For this task a sign-in keeps no tag number and writes no SignRecord, yet one tag is
		// enough to reach state "4" at sign-out.
		assertEquals("", task(seisn).getTAG());
		assertNull(row(SignRecord.class, seisn + "1"));
		ActivityController<ReadTag> out = reader(openTask(console, "任务签退", seisn).get(), R.id.qt);
		scan(out, UID, tag("GY0002", "01"));
		waitFor(() -> "4".equals(task(seisn).getSIGNSTATE()));
	}
}
