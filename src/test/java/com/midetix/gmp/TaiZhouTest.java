/*
 * Exercises the TaiZhou-only screens against the test server: self-check records, maintenance
 * contracts, rectification sheets and inspection-due warnings, plus the lapsed-contracts web page.
 * Most tests follow one path: start the console as TaiZhou, launch a tile, wait for the list
 * count, open a new detail, fill it from the remote query dialog, add photos to the grid, commit,
 * hand the detail's result back to the list and compare the list and the matching server.data()
 * array. The private helpers drive that path: query fills fields from the server, photo makes the
 * image files, and fetch, drag, request, nextPage and search act the way the browser, a finger or
 * the list panel would. The server arrays are shared state, so rows added before startAs are the
 * ones the lists load.
 */
package com.midetix.gmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ab.util.AbSharedUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.alibaba.fastjson.JSONObject;
import com.midetix.gmp.entity.EquJydqyj;
import com.midetix.gmp.main.console.ConsoleActivity;
import com.midetix.gmp.main.web.WebViewActivity;
import com.midetix.gmp.main.yjgl.JydqyjActivity;
import com.midetix.gmp.main.ysjl.taizhou.PhotoPreviewActivity;
import com.midetix.gmp.main.ysjl.taizhou.WBHTDetailActivity;
import com.midetix.gmp.main.ysjl.taizhou.WBHTListActivity;
import com.midetix.gmp.main.ysjl.taizhou.ZGDDetailActivity;
import com.midetix.gmp.main.ysjl.taizhou.ZGDListActivity;
import com.midetix.gmp.main.ysjl.taizhou.ZJJLDetailActivity;
import com.midetix.gmp.main.ysjl.taizhou.ZJJLListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/** TaiZhou's own screens: self-check records, maintenance contracts, rectification sheets, inspection-due warnings. */
public class TaiZhouTest extends ClientTestBase {

	/** Searches the remote query dialog in front for this text and picks its first row. */
	private void query(String search) {
		// The query dialog must already be in front, which the tests arrange by focusing the field
		// it serves just before calling this.
		Dialog query = dialog();
		((EditText) query.findViewById(R.id.editText)).setText(search);
		query.findViewById(R.id.search).performClick();
		ListView rows = query.findViewById(R.id.mListView);
		// Results arrive asynchronously, so tapping before the adapter has a row would select
		// nothing and the confirm would fill no fields.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		tapRow(rows, 0);
		press(query, "确定");
	}

	/** What the browser gets for the url. */
	private String fetch(String url) throws Exception {
		// toASCIIString percent-encodes non-ASCII characters such as the Chinese department name
		// in the lapsed-contracts URL, which a raw URL would not accept.
		HttpURLConnection c = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
		// The status is checked before the body is read, so a failed request fails here rather
		// than with a confusing body comparison.
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private File photo(String name) {
		// A 64 by 48 JPEG in the app's external files directory; only the file name reaches the
		// server, as the FILES assertions show.
		return jpeg(new File(app.getExternalFilesDir(null), name), 64, 48);
	}

	@Test
	public void selfCheckRecordWithEquipmentAndPhotoIsUploaded() {
		ConsoleActivity console = startAs("TaiZhou");
		ZJJLListActivity list = launch(tile(console, "自检记录填写"));
		// The list starts with the server's two seeded records, and the count grows to 3 only
		// after the upload and the result hand-back.
		waitFor(() -> text(list, R.id.allCount).equals("2"));
		list.getTitleBar().findViewById(R.id.addBtn).performClick();
		Intent add = nextStarted();
		// start returns a controller rather than an activity, so the detail stays alive for result
		// to read it after the commit.
		ActivityController<ZJJLDetailActivity> detail = start(add);
		detail.get().findViewById(R.id.sbdm).requestFocus();
		// Searching by registration code and picking the first row fills the equipment id E0002
		// and the unit id U1001 in one step.
		query("3110520102201800002");
		assertEquals("E0002", text(detail.get(), R.id.sbid));
		assertEquals("U1001", text(detail.get(), R.id.sydw_id));
		GridView grid = detail.get().findViewById(R.id.mGridView);
		// Tile 0 is the add tile while the grid is empty, and after one photo the grid holds 2
		// items: the photo and the add tile behind it.
		tapRow(grid, 0);
		pickPhoto(detail.get(), photo("zj1.jpg"));
		assertEquals(2, grid.getAdapter().getCount());
		detail.get().findViewById(R.id.commit).performClick();
		waitFor(() -> text(dialog()).contains("上传成功"));
		press(dialog(), "确定");
		// Passing the detail's result back to the list is what makes it reload, since no screen is
		// torn down on its own here.
		result(list, add, detail.get());
		waitFor(() -> text(list, R.id.allCount).equals("3"));
		// The new record is read from index 0 of the zjjl array, ahead of the seeded rows.
		JSONObject rec = server.data().getJSONArray("zjjl").getJSONObject(0);
		assertEquals("E0002", rec.getString("EQUDATASYSID"));
		assertEquals("贵阳市云岩区阳光花园物业服务中心", rec.getString("USEORGNAME"));
		// FILES keeps bare file names, not device paths.
		assertEquals("[\"zj1.jpg\"]", rec.getJSONArray("FILES").toJSONString());
		// The list's first row is the new record, shown by its equipment code.
		assertEquals("3110520102201800002", ((JSONObject) ((ListView) list.findViewById(R.id.mListView)).getAdapter().getItem(0)).getString("EQUCODE"));
	}

	@Test
	public void contractWithUnitDateAndPhotosIsUploaded() {
		ConsoleActivity console = startAs("TaiZhou");
		WBHTListActivity list = launch(tile(console, "维保合同上传"));
		waitFor(() -> text(list, R.id.allCount).equals("2"));
		list.getTitleBar().findViewById(R.id.addBtn).performClick();
		Intent add = nextStarted();
		WBHTDetailActivity detail = launch(add);
		detail.findViewById(R.id.sydw_mc).requestFocus();
		// Searching by unit name fills only the unit id here; the contract number and date are
		// entered by hand next.
		query("花果园");
		assertEquals("U1002", text(detail, R.id.sydw_id));
		((EditText) detail.findViewById(R.id.wbhtbh)).setText("HT2026-003");
		detail.findViewById(R.id.yxrq).performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// updateDate takes a zero-based month, so 11 is December and the field shows 2027-12-31.
		picker.updateDate(2027, 11, 31);
		// Calling onClick with BUTTON_POSITIVE runs the date-set path as a tap on OK would, so the
		// field gets the date.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE); // what its OK button does
		assertEquals("2027-12-31", text(detail, R.id.yxrq));
		GridView grid = detail.findViewById(R.id.mGridView);
		// The add tile moves right with each photo, so tapping index i is always the add tile:
		// index 0, then index 1 after one photo.
		for (int i = 0; i < 2; i++) {
			tapRow(grid, i);
			pickPhoto(detail, photo("ht" + i + ".jpg"));
		}
		detail.findViewById(R.id.commit).performClick();
		waitFor(() -> text(dialog()).contains("上传成功"));
		press(dialog(), "确定");
		result(list, add, detail);
		waitFor(() -> text(list, R.id.allCount).equals("3"));
		JSONObject rec = server.data().getJSONArray("wbht").getJSONObject(0);
		assertEquals("HT2026-003", rec.getString("REPAIRAGREXTNO"));
		assertEquals("2027-12-31", rec.getString("REPAIRAGREXTDATE"));
		assertEquals("U1002", rec.getString("USEORGSYSNO"));
		// MAIORGSYSID D001 is never typed on this screen, so it comes from the logged-in account.
		assertEquals("D001", rec.getString("MAIORGSYSID"));
		assertEquals("[\"ht0.jpg\",\"ht1.jpg\"]", rec.getJSONArray("FILES").toJSONString());
	}

	@Test
	public void rectificationReplyPhotoIsUploadedAndTheSheetIsThenReadOnly() throws Exception {
		ConsoleActivity console = startAs("TaiZhou");
		ZGDListActivity list = launch(tile(console, "整改单管理"));
		ListView rows = list.findViewById(R.id.mListView);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		tapRow(rows, 0);
		Intent open = nextStarted();
		// The list passes the sheet's SCCMAINSYSID to the detail, which loads the rest of the
		// sheet from the server.
		assertEquals("ZG0001", open.getStringExtra("SCCMAINSYSID"));
		ZGDDetailActivity detail = launch(open);
		waitFor(() -> text(detail, R.id.zgdh).equals("ZGD2026001"));
		assertEquals("未上传", text(detail, R.id.hzqk));
		detail.findViewById(R.id.zgdxz).performClick();
		Intent pdf = nextStarted();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		// The download link is the server base plus the sheet number from zgdh with a .pdf suffix,
		// opened as a plain VIEW intent.
		assertEquals(base() + "/scdeap/file/yjs/ZGD2026001.pdf", pdf.getDataString());
		// Fetching the link checks the server really serves a PDF there, by its leading %PDF
		// bytes.
		assertTrue(fetch(pdf.getDataString()).startsWith("%PDF"));
		GridView grid = detail.findViewById(R.id.mGridView);
		tapRow(grid, 0);
		pickPhoto(detail, null); // picked in an app that gives the image no file path
		// An image with no file path is refused with a toast, and the grid keeps its empty string
		// item, which is the add tile.
		assertEquals("无法读取该图片", ShadowToast.getTextOfLatestToast());
		assertEquals("still the add tile", "", grid.getAdapter().getItem(0));
		tapRow(grid, 0);
		pickPhoto(detail, photo("hzd.jpg"));
		// This grid allows one reply photo, so after it the add tile is gone and the count is 1.
		assertEquals("one reply photo: no add tile", 1, grid.getAdapter().getCount());
		detail.findViewById(R.id.commit).performClick();
		waitFor(() -> text(dialog()).contains("上传成功"));
		press(dialog(), "确定");
		result(list, open, detail);
		// The refreshed list still has two rows, and its first row's ATTRFLAG changes, so the
		// upload updated the sheet rather than adding one.
		waitFor(() -> rows.getAdapter().getCount() == 2
				&& "已上传".equals(((JSONObject) rows.getAdapter().getItem(0)).getString("ATTRFLAG")));
		// This array stores the photo names under _FILES, unlike the FILES key of the other two.
		assertEquals("[\"hzd.jpg\"]", server.data().getJSONArray("zgd").getJSONObject(0).getJSONArray("_FILES").toJSONString());

		tapRow(rows, 0);
		ZGDDetailActivity again = launch(nextStarted());
		waitFor(() -> text(again, R.id.hzqk).equals("已上传"));
		// Once uploaded, the sheet hides both the reply photo area and the commit button.
		assertEquals(View.GONE, again.findViewById(R.id.hzd).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.commit).getVisibility());
	}

	@Test
	public void inspectionDueWarningsFilterAndTheLapsedContractsPage() throws Exception {
		ConsoleActivity console = startAs("TaiZhou");
		JydqyjActivity warnings = launch(tile(console, "检验到期预警"));
		// The department has five warning rows; position 2 of the cqlx spinner leaves E0001 and
		// E0008.
		waitFor(() -> text(warnings, R.id.allCount).equals("5"));
		warnings.getTitleBar().findViewById(R.id.searchBtn).performClick();
		((Spinner) warnings.findViewById(R.id.cqlx)).setSelection(2);
		warnings.findViewById(R.id.search).performClick();
		waitFor(() -> text(warnings, R.id.allCount).equals("2"));
		ListView rows = warnings.findViewById(R.id.mListView);
		assertEquals("E0001", ((EquJydqyj) rows.getAdapter().getItem(0)).getEQUDATASYSID());
		assertEquals("E0008", ((EquJydqyj) rows.getAdapter().getItem(1)).getEQUDATASYSID());
		drag(warnings.findViewById(R.id.mPullView), 100, 350); // pull to refresh,
		// The scroll arrives while the refresh is still loading; the count and adapter must still
		// show 2, with the filter kept and no rows doubled or lost.
		drag(rows, 250, 50); // then scroll the list while the refresh loads
		waitFor(() -> text(warnings, R.id.allCount).equals("2"));
		assertEquals(2, rows.getAdapter().getCount());

		Intent page = tile(console, "脱保预警");
		// The tile's URL names the department in S_MAIORGNAME_SE and is loaded unchanged by the
		// web screen.
		String url = base() + "/scdeap/jwtWbglAction.do?method=toPage&forward=wbtjList&S_MAIORGNAME_SE=贵阳安达电梯维保有限公司";
		assertEquals(url, page.getStringExtra("url"));
		WebViewActivity web = launch(page);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.mWebView)).getLastLoadedUrl());
		assertTrue(fetch(url).contains("脱保预警 贵阳安达电梯维保有限公司"));
		WebView view = web.findViewById(R.id.mWebView);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A redirect returns false, so the WebView loads it in place and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(view, request(base() + "/scdeap/wbtjList.jsp", true)));
		assertNull(shadowOf(app).getNextStartedActivity()); // the server's redirect loads in this page
		// A tapped link returns true and opens a new web screen with that URL.
		assertTrue(client.shouldOverrideUrlLoading(view, request(base() + "/scdeap/wbtj.jsp", false)));
		assertEquals(base() + "/scdeap/wbtj.jsp", nextStarted().getStringExtra("url")); // a link opens its own page
	}

	/** A finger moving down (or up) over the view. */
	private static void drag(View v, int fromY, int toY) {
		// All four events share one down time and are spaced 50 ms apart, with a move through the
		// midpoint, e.g. 100 to 350 passes 225, so the view sees gradual motion rather than a
		// jump.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** A main-frame request as the WebView hands it to its client. */
	private static WebResourceRequest request(String url, boolean redirect) {
		// hasGesture is always the opposite of isRedirect, so each request is either a server
		// redirect or a user's tap, the two cases the client is checked for.
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return redirect; }
			@Override public boolean hasGesture() { return !redirect; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/** Pulls the list up for its next page, as the pull-to-refresh view's gesture does. */
	private void nextPage(Activity list) {
		((AbPullToRefreshView.OnFooterLoadListener) list).onFooterLoad(list.findViewById(R.id.mPullView));
	}

	/** Opens the list's search panel, types the filters and searches. */
	private void search(Activity list, int[] fields, String... values) {
		// fields and values are paired by index; values needs at least as many entries as fields,
		// or the loop throws.
		list.findViewById(R.id.searchBtn).performClick();
		for (int i = 0; i < fields.length; i++) ((EditText) list.findViewById(fields[i])).setText(values[i]);
		list.findViewById(R.id.search).performClick();
	}

	@Test
	public void listsPageByTenAndSearchOnTheServer() {
		// Eleven added rows plus the two seeded make 13 in each list, one more than a page of 10
		// plus the remainder needs to show.
		for (int n = 0; n < 11; n++) {
			server.data().getJSONArray("zjjl").add(JSONObject.parseObject("{JXDLZH:'wb001',MAIORGSYSID:'D001',EQUDATASYSID:'X" + n
					+ "',USEORGNAME:'测试单位" + n + "',EQUCODE:'EQ" + n + "',PRONO:'P" + n + "',CREATEDATE:'2026-12-01 10:00:00'}"));
			server.data().getJSONArray("wbht").add(JSONObject.parseObject("{MAIORGSYSID:'D001',USEORGNAME:'测试单位" + n
					+ "',REPAIRAGREXTNO:'HTX" + n + "',REPAIRAGREXTDATE:'2027-06-30'}"));
			server.data().getJSONArray("zgd").add(JSONObject.parseObject("{MAIORGSYSID:'D001',SCCMAINSYSID:'ZX" + n
					+ "',UNITNAME:'测试单位" + n + "',LIAISONNO:'ZGDX" + n + "',ATTRFLAG:'未上传'}"));
		}
		ConsoleActivity console = startAs("TaiZhou");
		Activity[] lists = { launch(tile(console, "自检记录填写")), launch(tile(console, "维保合同上传")),
				launch(tile(console, "整改单管理")) };
		for (Activity list : lists) {
			waitFor(() -> text(list, R.id.allCount).equals("13"));
			// The first load brings 10 of the 13; the footer load adds the last 3.
			assertEquals("10", text(list, R.id.loadCount));
			nextPage(list);
			waitFor(() -> text(list, R.id.loadCount).equals("13"));
		}
		// Each search value matches exactly one added row, e.g. "EQ3" but not EQ10, whether the
		// server compares whole values or substrings.
		search(lists[0], new int[] { R.id.sbdm }, "EQ3");
		search(lists[1], new int[] { R.id.wbhtbh }, "HTX3");
		search(lists[2], new int[] { R.id.sydw_mc }, "测试单位3");
		for (Activity list : lists) {
			waitFor(() -> text(list, R.id.allCount).equals("1"));
			assertEquals(1, ((ListView) list.findViewById(R.id.mListView)).getAdapter().getCount());
		}
	}

	/** A refresh tells the list view its rows are gone; one answered by a web page (a network's login page) leaves the list empty. */
	@Test
	public void listsRefreshedWithAWebPageForAnAnswerShowNoRows() throws Exception {
		ConsoleActivity console = startAs("TaiZhou");
		Activity[] lists = { launch(tile(console, "自检记录填写")), launch(tile(console, "维保合同上传")),
				launch(tile(console, "整改单管理")) };
		// Each list must show its two seeded rows before the server address changes, so the
		// refresh starts from a filled list.
		for (Activity list : lists) waitFor(() -> ((ListView) list.findViewById(R.id.mListView)).getCount() == 2);
		// Pointing serverMis at portal() makes every later request get a web page instead of the
		// server's answer.
		AbSharedUtil.putString(app, "serverMis", portal());
		for (Activity list : lists) refreshedToNoRows(list);
	}

	@Test
	public void photoGridsStopAtTheirLimitsAndThePreviewRemovesPhotos() {
		ConsoleActivity console = startAs("TaiZhou");
		ZJJLListActivity list = launch(tile(console, "自检记录填写"));
		list.getTitleBar().findViewById(R.id.addBtn).performClick();
		ZJJLDetailActivity zjjl = launch(nextStarted());
		// Committing with no equipment picked only raises a toast; nothing is sent.
		zjjl.findViewById(R.id.commit).performClick();
		assertEquals("设备不能为空", ShadowToast.getTextOfLatestToast());
		GridView grid = zjjl.findViewById(R.id.mGridView);
		for (int i = 0; i < 20; i++) {
			tapRow(grid, i);
			pickPhoto(zjjl, photo("p" + i + ".jpg"));
		}
		// After the twentieth photo the add tile is gone, so the grid holds exactly its 20 photos.
		assertEquals("20 photos, no add tile", 20, grid.getAdapter().getCount());
		tapRow(grid, 19);
		// Tapping a photo, not the add tile, opens the preview for a result.
		Intent preview = shadowOf(zjjl).getNextStartedActivityForResult().intent;
		PhotoPreviewActivity viewer = launch(preview);
		viewer.findViewById(R.id.delete).performClick();
		viewer.findViewById(R.id.done).performClick();
		result(zjjl, preview, viewer);
		// Deleting p19 brings the add tile back at index 19, so the count stays 20 while p18
		// remains at index 18.
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals("p18.jpg", new File((String) grid.getAdapter().getItem(18)).getName());
		tapRow(grid, 19);
		assertEquals("the add tile is back", Intent.ACTION_PICK, shadowOf(zjjl).getNextStartedActivityForResult().intent.getAction());

		WBHTListActivity contracts = launch(tile(console, "维保合同上传"));
		contracts.getTitleBar().findViewById(R.id.addBtn).performClick();
		WBHTDetailActivity wbht = launch(nextStarted());
		GridView grid2 = wbht.findViewById(R.id.mGridView);
		// The contract grid stops at 9 photos, again dropping its add tile.
		for (int i = 0; i < 9; i++) {
			tapRow(grid2, i);
			pickPhoto(wbht, photo("c" + i + ".jpg"));
		}
		assertEquals("9 photos, no add tile", 9, grid2.getAdapter().getCount());
		wbht.findViewById(R.id.commit).performClick();
		// The commit is refused for the missing contract number, before any upload.
		assertEquals("维保合同编号不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachWarningFilterSendsAValueTheServerKnows() {
		ConsoleActivity console = startAs("TaiZhou");
		JydqyjActivity warnings = launch(tile(console, "检验到期预警"));
		waitFor(() -> text(warnings, R.id.allCount).equals("5"));
		// spinner, position, rows of the department's five that match
		Object[][] cases = { { R.id.cqlx, 1, "E0002,E0005" }, { R.id.cqlx, 3, "E0003" }, { R.id.sfhg, 1, "E0003" },
				{ R.id.jyxx, 2, "E0001,E0002,E0003,E0005,E0008" }, { R.id.wjyy, 1, "E0008" }, { R.id.sblb, 4, "E0005" },
				{ R.id.sblb, 1, "E0001,E0002,E0003,E0008" }, { R.id.syzt, 2, "E0008" } };
		// Each case sets one spinner, searches and compares the rows' ids in order, joined by
		// commas.
		for (Object[] c : cases) {
			Spinner spinner = warnings.findViewById((Integer) c[0]);
			spinner.setSelection((Integer) c[1]);
			warnings.findViewById(R.id.search).performClick();
			ListView rows = warnings.findViewById(R.id.mListView);
			// Every case expects at least one row, so a non-zero count marks the new search as
			// done.
			waitFor(() -> !text(warnings, R.id.allCount).equals("0"));
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				ids.append(i > 0 ? "," : "").append(((EquJydqyj) rows.getAdapter().getItem(i)).getEQUDATASYSID());
			}
			// The message is the spinner's selected label, so a failure names the option that sent
			// the wrong value.
			assertEquals(spinner.getSelectedItem().toString(), c[2], ids.toString());
			// The spinner goes back to position 0 so the next case filters on its own spinner
			// alone.
			spinner.setSelection(0);
		}
	}
}
