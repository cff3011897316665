/*
 * Scans the template file once in the constructor to build the field and page tables, which every
 * later call reads and updates. After loaded(), run() alternates between answering pending
 * "javascript:" loads through js() and running main-looper tasks, so every script is handled
 * before the app's next task. Field values enter through set(), from local data, combo answers and
 * setFieldValue, and leave through bgnr() to the bridge's save and commit. The list of required
 * fields comes only from YSJL.resetPage, and missing() checks against that list.
 */
package com.midetix.gmp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.midetix.gmp.main.ysjl.YSJLJavascriptInterface;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page side of a report template, as assets/script/ysjl.js does it (Robolectric's WebView runs no
 * JavaScript): the fields (class "field", id = BGNR key) and pages (div.page) read from the template file; the
 * app's "javascript:" loads are answered one by one while the main looper runs, and the page calls the app back
 * through the bridge object the activity registered as "ysjlEditObject".
 */
class TemplatePage {
	/**
	 * Separates the key=value entries of a BGNR string. bgnr() writes it and onLoadComplete splits
	 * on it.
	 */
	static final String SEP = "\u0439";
	/**
	 * Holds field id to current value in template order, so bgnr() lists fields in that order.
	 * set() only accepts ids that are keys here.
	 */
	final Map<String, String> values = new LinkedHashMap<>();
	/**
	 * The class attribute is padded with spaces so tap() can match whole words: "field date" is
	 * stored as " field date ", which contains " date ".
	 */
	final Map<String, String> classes = new LinkedHashMap<>();
	final Map<String, String> items = new LinkedHashMap<>();
	/**
	 * Maps each field to the id of the last page div seen before it. A field that comes before any
	 * page div maps to null.
	 */
	final Map<String, String> pageOf = new LinkedHashMap<>();
	/**
	 * Insertion order is the order sent to addPage, and the first key becomes the shown page. With
	 * no page divs, onLoadComplete throws on iterator().next().
	 */
	final Map<String, String> pages = new LinkedHashMap<>();
	/**
	 * Holds the required field ids. It is replaced, never mutated, because List.of gives an
	 * immutable list.
	 */
	List<String> must = new ArrayList<>();
	String shownPage;
	private final WebView web;
	private final ShadowWebView shadow;

	TemplatePage(WebView web, File html) throws Exception {
		this.web = web;
		this.shadow = shadowOf(web);
		String page = null;
		// One alternative matches a page div (groups 1 and 2), the other a field (group 3 is the
		// class, 4 the id, 5 the rest of the tag). Attributes must appear in exactly this order;
		// for example, id before class is not matched.
		Matcher m = Pattern.compile("<div class=\"page\" id=\"(\\w+)\" name=\"([^\"]*)\"|class=\"(field[^\"]*)\" id=\"(\\w+)\"([^>]*)")
				.matcher(new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8));
		while (m.find()) {
			if (m.group(1) != null) {
				// The assignment also sets the current page for the fields that follow.
				pages.put(page = m.group(1), m.group(2));
				continue;
			}
			// A repeated id overwrites its value but keeps its first position in the map.
			values.put(m.group(4), "");
			classes.put(m.group(4), " " + m.group(3) + " ");
			pageOf.put(m.group(4), page);
			// data-items is searched for only after the id, within the same tag.
			Matcher it = Pattern.compile("data-items=\"([^\"]*)\"").matcher(m.group(5));
			if (it.find()) items.put(m.group(4), it.group(1));
		}
	}

	YSJLJavascriptInterface bridge() {
		return (YSJLJavascriptInterface) shadow.getJavascriptInterface("ysjlEditObject");
	}

	/** The WebView finished loading the file: the chrome client hears 100%. */
	void loaded() {
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		run();
	}

	/** Runs the main looper task by task, answering each script the app loads into the page. */
	void run() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 10000-step cap ends the loop without any error. Only the last URL loaded during one
		// task is seen.
		for (int n = 0; n < 10000; n++) {
			String url = shadow.getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:")) {
				// Clearing the shadow's lastUrl stops the same script from being answered twice.
				// 11 is the length of "javascript:".
				ReflectionHelpers.setField(shadow, "lastUrl", null);
				js(url.substring(11));
			} else if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				return;
			}
		}
	}

	private void js(String call) {
		// A call must be a dotted name with parenthesised arguments and an optional ";". Anything
		// else fails the test.
		Matcher m = Pattern.compile("([\\w.]+)\\((.*)\\);?").matcher(call);
		if (!m.matches()) throw new AssertionError(call);
		List<String> a = new ArrayList<>();
		// Only single-quoted arguments are collected, with backslash escapes removed: 'a\'b' gives
		// a'b. A call with no quoted argument makes a.get(0) throw.
		Matcher s = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(m.group(2));
		while (s.find()) a.add(s.group(1).replaceAll("\\\\(.)", "$1"));
		switch (m.group(1)) {
			case "onLoadComplete": onLoadComplete(); break;
			case "selectPage": shownPage = a.get(0); break;
			// An empty string means no required fields, and "a,b" gives [a, b].
			case "YSJL.resetPage": must = a.get(0).isEmpty() ? new ArrayList<>() : List.of(a.get(0).split(",")); break;
			// The second argument tells the app whether every required field is filled.
			case "YSJL.save": bridge().save(bgnr(), missing().isEmpty()); break;
			case "YSJL.commit": commit(); break;
			case "YSJL.setComboBox": set(a.get(0), bridge().getComboBox()); break;
			case "setFieldValue": case "setImage": set(a.get(0), a.get(1)); break;
			default: throw new AssertionError(call);
		}
	}

	private boolean loadedOnce;

	private void onLoadComplete() {
		// A repeated onLoadComplete, for example after a reload, adds no pages a second time.
		if (loadedOnce) return;
		loadedOnce = true;
		for (Map.Entry<String, String> p : pages.entrySet()) bridge().addPage(p.getKey(), p.getValue());
		bridge().endAddPage();
		shownPage = pages.keySet().iterator().next();
		// A null local data becomes "null", which has no '=', so nothing is set. Parts with no
		// key, where '=' is at index 0, are skipped. Example: SEP+"a=1"+SEP+"b=" splits into "",
		// "a=1" and "b=", giving a=1 and b="".
		for (String part : String.valueOf(bridge().getLocalData()).split(SEP)) {
			int k = part.indexOf('=');
			if (k > 0) set(part.substring(0, k), part.substring(k + 1));
		}
	}

	private void commit() {
		List<String> m = missing();
		if (!m.isEmpty()) {
			bridge().save(bgnr(), false);
			// When fields are missing, the record is saved as incomplete instead of committed, and
			// the page of the first missing field is shown.
			shownPage = pageOf.get(m.get(0));
			return;
		}
		bridge().commit(bgnr(), true);
	}

	void set(String id, String v) {
		if (!values.containsKey(id)) return;
		// Both null and the text "null" are stored as empty. Unknown ids are ignored.
		values.put(id, v == null || v.equals("null") ? "" : v);
	}

	List<String> missing() {
		List<String> m = new ArrayList<>();
		// A required id that the template lacks never counts as missing.
		for (String id : must) if (values.containsKey(id) && values.get(id).isEmpty()) m.add(id);
		return m;
	}

	String bgnr() {
		StringBuilder sb = new StringBuilder();
		// Every entry starts with SEP, so the result begins with it. Values lose any SEP, and '='
		// becomes U+FF1D, so "x=y" in field a gives SEP+"a=x＝y". Keys are not changed.
		for (Map.Entry<String, String> f : values.entrySet())
			sb.append(SEP).append(f.getKey()).append('=').append(f.getValue().replace(SEP, "").replace("=", "\uff1d"));
		return sb.toString();
	}

	/** The user taps a field: date, combo and sign fields call the app as the script's click handler does. */
	void tap(String id) {
		// An id not in the template makes c null, so the calls below throw. A field without date,
		// combo or sign only runs the looper.
		String c = classes.get(id);
		if (c.contains(" date ")) bridge().setFieldDatePicker(id, values.get(id), "date", "");
		else if (c.contains(" combo ")) bridge().showComboBox(id, items.get(id), values.get(id), "");
		else if (c.contains(" sign ")) bridge().showXCQM(id);
		run();
	}
}
