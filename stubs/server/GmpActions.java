/*
 * Stand-in for the app's backend: the actions of the server stand-in (see GmpServer), working on the
 * in-memory data loaded from data.json. Keys starting with "_" are server-side bookkeeping and never sent.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

class GmpActions {

	static final String PENDING = "待确认";

	final JSONObject data;

	GmpActions(JSONObject data) {
		this.data = data;
		for (JSONObject t : rows("tasks")) {
			if (!t.containsKey("_SYNCED")) {
				t.put("_SYNCED", t.getString("SIGNSTATE"));
			}
		}
	}

	static class Bad extends RuntimeException {
		Bad(String message) {
			super(message);
		}
	}

	Object call(String action, Map<String, String> p, Map<String, File> files, String base) {
		String m = opt(p, "method");
		try {
			switch (action) {
				case "GMPLoginAction.do":
					if (m.equals("login")) return login(p, base);
					if (m.equals("checkUpdate")) return update(base);
					break;
				case "GMPRyglAction.do":
					if (m.equals("nbrySelect")) return nbrySelect(p);
					if (m.equals("nbryTxUpload")) return nbryTxUpload(p, files);
					break;
				case "GMPTaskAction.do":
					return task(m, p, files);
				case "jwtSydwglAction.do":
					if (m.equals("select")) return selectUnit(p);
					break;
				case "jwtYjglAction.do":
					if (m.equals("jydqyj_list")) return jydqyj(p);
					break;
				case "jwtWbglAction.do":
					if (m.equals("toPage")) return wbtjPage(p);
					break;
			}
			throw new Bad("未知的方法:" + m);
		} catch (Bad e) {
			JSONObject r = new JSONObject();
			r.put("isSuccess", false);
			r.put("error", e.getMessage());
			return r;
		}
	}

	private Object task(String m, Map<String, String> p, Map<String, File> files) {
		switch (m) {
			case "selectTemplate": {
				JSONObject r = ok();
				r.put("main", outAll(rows("templates")));
				r.put("detail", outAll(rows("templateItems")));
				return r;
			}
			case "getZXTaskCount": {
				JSONObject r = ok();
				r.put("djs_count", qrPending(account(req(p, "ryid")).getString("ACCUSERNO")).size());
				return r;
			}
			case "getQTTaskCount": {
				JSONObject r = ok();
				r.put("qt_count", groupTasks(account(req(p, "ryid"))).size());
				return r;
			}
			case "compare": return compare(p);
			case "selectTask": return selectTask(p);
			case "errorUpload": return errorUpload(p);
			case "SignIn": return signIn(p);
			case "SignOut": return signOut(p);
			case "YSJLupload2": return upload(p, files);
			case "selectQRTask": return selectQRTask(p);
			case "getQRTaskDetail": return qrDetail(p);
			case "doPass2": return doPass(p);
			case "doUnpass2": return doUnpass(p);
			case "selectTZTask": return selectTZTask(p);
			case "uploadState": return uploadState(p);
			case "uploadGPS": return uploadGPS(p);
			case "updateLog": {
				account(req(p, "ACCOUNT"));
				obj("online").put(req(p, "ACCOUNT"), now());
				return ok();
			}
			case "logMessageUpload": {
				req(p, "LOG");
				list("messages").add(record(p, null));
				return ok();
			}
			case "selectZJJL": return selectOrg(p, "JXDLZH", "zjjl", "EQUCODE", "sbdm", "PRONO", "ccbh",
					"USEORGNAME", "EQUCODE", "PRONO", "CREATEDATE");
			case "selectWBHT": return selectOrg(p, "account", "wbht", "REPAIRAGREXTNO", "wbhtbh", null, null,
					"USEORGNAME", "REPAIRAGREXTNO", "REPAIRAGREXTDATE");
			case "selectZGD": return selectOrg(p, "account", "zgd", null, null, null, null,
					"SCCMAINSYSID", "UNITNAME", "LIAISONNO", "EQUCOUNT", "INSPARTICIPANTNAME", "REFTDOCTERM", "ATTRFLAG");
			case "zjjlUpload": return zjjlUpload(p, files);
			case "wbhtUpload": return wbhtUpload(p, files);
			case "editZGD": {
				JSONObject r = ok();
				JSONArray main = new JSONArray();
				main.add(pick(zgd(p), "UNITNAME", "LIAISONNO", "EQUCOUNT", "INSPARTICIPANTNAME", "REFTDOCTERM", "ATTRFLAG"));
				r.put("main", main);
				return r;
			}
			case "hzdUpload": {
				JSONObject z = zgd(p);
				JSONArray names = fileNames(files, true);
				z.put("ATTRFLAG", "已上传");
				z.put("_FILES", names);
				z.put("_UPLOADTIME", now());
				return ok();
			}
		}
		throw new Bad("未知的方法:" + m);
	}

	// ---- login ----

	private JSONObject login(Map<String, String> p, String base) {
		String acct = req(p, "account");
		String pwd = req(p, "password");
		JSONObject a = account(acct);
		if (!pwd.equals(a.getString("ACCUSERPWD"))) {
			throw new Bad("密码错误");
		}
		list("logins").add(record(p, null));
		JSONObject r = update(base);
		r.put("result", out(a));
		r.put("NOWDATE", now());
		r.put("REMOTEDATE", now().substring(0, 10));
		return r;
	}

	private JSONObject update(String base) {
		JSONObject u = obj("update");
		JSONObject r = ok();
		r.put("BUILDCODE", u.containsKey("BUILDCODE") ? u.getIntValue("BUILDCODE") : 62);
		String addr = u.getString("UPDATEADDR");
		r.put("UPDATEADDR", addr != null && addr.startsWith("/") ? base + addr : addr);
		r.put("UPDATEFILE", u.getString("UPDATEFILE"));
		r.put("NOTE", u.getString("NOTE"));
		return r;
	}

	private JSONObject nbrySelect(Map<String, String> p) {
		String dept = req(p, "USERDEPARTID");
		JSONArray rys = new JSONArray();
		for (JSONObject a : rows("accounts")) {
			if (dept.equals(a.getString("USEDEPTSYSID"))) {
				rys.add(pick(a, "ACCUSERNO", "NAME", "USEDEPTSYSID", "USEDEPTNAME"));
			}
		}
		if (rys.isEmpty()) {
			throw new Bad("单位不存在:" + dept);
		}
		JSONObject r = ok();
		r.put("rys", rys);
		return r;
	}

	private JSONObject nbryTxUpload(Map<String, String> p, Map<String, File> files) {
		String ryid = req(p, "ryid");
		account(ryid.replaceFirst("^photo_", ""));
		JSONObject rec = record(p, files);
		if (rec.getJSONArray("FILES").isEmpty()) {
			throw new Bad("缺少文件:file[0]");
		}
		obj("avatars").put(ryid, rec);
		return ok();
	}

	// ---- tasks ----

	private JSONObject compare(Map<String, String> p) {
		String acct = account(req(p, "ryid")).getString("ACCUSERNO");
		JSONArray phone;
		try {
			phone = JSON.parseArray(req(p, "data"));
		} catch (RuntimeException e) {
			throw new Bad("参数错误:data");
		}
		Map<String, String> have = new LinkedHashMap<>();
		for (int i = 0; i < phone.size(); i++) {
			JSONObject o = phone.getJSONObject(i);
			have.put(o.getString("seisn"), str(o.getString("signstate")));
		}
		JSONArray result = new JSONArray();
		List<String> mine = new ArrayList<>();
		for (JSONObject t : tasksOf(acct)) {
			String seisn = t.getString("SEISN");
			String state = str(t.getString("SIGNSTATE"));
			mine.add(seisn);
			// new to the phone, or its state was changed on the server (not through the phone's own
			// calls) and differs from the phone's
			if (!have.containsKey(seisn) || (!state.equals(str(t.getString("_SYNCED"))) && !state.equals(have.get(seisn)))) {
				result.add(out(t));
				t.put("_SYNCED", t.getString("SIGNSTATE"));
			}
		}
		JSONArray delete = new JSONArray();
		for (String seisn : have.keySet()) {
			if (!mine.contains(seisn)) {
				delete.add(seisn);
			}
		}
		JSONObject r = ok();
		r.put("result", result);
		r.put("delete", delete);
		return r;
	}

	private JSONObject selectTask(Map<String, String> p) {
		String acct = account(req(p, "SLR")).getString("ACCUSERNO");
		String seisn = opt(p, "SEISN");
		List<JSONObject> list = filter(tasksOf(acct), t -> eq(t.getString("SEISN"), seisn));
		if (list.isEmpty() && !seisn.isEmpty()) {
			throw new Bad("任务不存在或已取消:" + seisn);
		}
		return page(p, outAll(list), "result");
	}

	private JSONObject errorUpload(Map<String, String> p) {
		String acct = account(req(p, "RYZH")).getString("ACCUSERNO");
		JSONObject t = ownTask(req(p, "SEISN"), acct);
		String sqlx = req(p, "SQLX");
		list("faults").add(record(p, null));
		if (sqlx.equals("01")) {
			t.put("_CANCELLED", true);
		}
		JSONObject r = ok();
		r.put("result", new JSONArray());
		return r;
	}

	private JSONObject signIn(Map<String, String> p) {
		JSONObject t = activeTask(req(p, "seisn"));
		String now = now();
		if (str(t.getString("BSIGNTIME")).isEmpty()) {
			t.put("BSIGNTIME", now);
			t.put("LSIGNTIME", opt(p, "lsigntime"));
			t.put("TOTALTIME", "0");
		}
		t.put("SIGNSTATE", "1");
		t.put("_SYNCED", "1");
		JSONObject rec = record(p, null);
		rec.put("bsigntime", now);
		list("signs").add(rec);
		JSONObject r = ok();
		r.put("bsigntime", now);
		return r;
	}

	private JSONObject signOut(Map<String, String> p) {
		JSONObject t = activeTask(req(p, "seisn"));
		String now = now();
		t.put("BSIGNOUTTIME", now);
		t.put("LSIGNOUTTIME", opt(p, "lsignouttime"));
		t.put("TOTALTIME", opt(p, "totaltime"));
		setIfGiven(t, p, "LONGITUDE", "longitude", "LATITUDE", "latitude");
		t.put("SIGNSTATE", "4");
		t.put("REMOTESIGNSTATE", "4");
		t.put("_SYNCED", "4");
		JSONObject rec = record(p, null);
		rec.put("bsignouttime", now);
		list("signs").add(rec);
		JSONObject r = ok();
		r.put("bsignouttime", now);
		return r;
	}

	private JSONObject upload(Map<String, String> p, Map<String, File> files) {
		String acct = account(req(p, "JLRYDM")).getString("ACCUSERNO");
		req(p, "BGDM");
		String bgnr = opt(p, "BGNR"); // empty when the report entry was skipped (WuXi 跳过录入)
		JSONObject t = ownTask(req(p, "YWLSH"), acct);
		if (t.getBooleanValue("_CANCELLED")) {
			throw new Bad("任务已取消:" + t.getString("SEISN"));
		}
		JSONObject rep = record(p, files);
		JSONObject fields = new JSONObject();
		for (String kv : bgnr.split("й")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				fields.put(kv.substring(0, i), kv.substring(i + 1));
			}
		}
		rep.put("FIELDS", fields);
		if (p.containsKey("RECORDS")) {
			try {
				rep.put("RECORDS", JSON.parseArray(p.get("RECORDS")));
			} catch (RuntimeException e) {
				throw new Bad("参数错误:RECORDS");
			}
		}
		list("reports").removeIf(o -> t.getString("SEISN").equals(((JSONObject) o).getString("YWLSH")));
		list("reports").add(rep);
		setIfGiven(t, p, "BSIGNTIME", "BSIGNTIME", "BSIGNOUTTIME", "BSIGNOUTTIME", "LSIGNTIME", "LSIGNTIME",
				"LSIGNOUTTIME", "LSIGNOUTTIME", "TOTALTIME", "TOTALTIME", "LONGITUDE", "LONGITUDE", "LATITUDE", "LATITUDE",
				"ADDRESS", "ADDRESS");
		t.put("SIGNSTATE", "4");
		t.put("RECORDSTATE", "1");
		t.put("UPLOADLSTATE", "1");
		t.put("_SYNCED", "4");
		t.put("_UPLOADED", true);
		return ok();
	}

	private JSONObject uploadState(Map<String, String> p) {
		String state = req(p, "STATE");
		JSONArray arr;
		try {
			arr = JSON.parseArray(req(p, "data"));
		} catch (RuntimeException e) {
			throw new Bad("参数错误:data");
		}
		List<JSONObject> tasks = new ArrayList<>();
		for (int i = 0; i < arr.size(); i++) {
			tasks.add(task(str(arr.getJSONObject(i).getString("YWLSH"))));
		}
		for (int i = 0; i < arr.size(); i++) {
			JSONObject o = arr.getJSONObject(i), t = tasks.get(i);
			for (String k : new String[] { "BSIGNTIME", "BSIGNOUTTIME", "LSIGNTIME", "LSIGNOUTTIME", "TOTALTIME",
					"LONGITUDE", "LATITUDE", "ADDRESS", "RESID" }) {
				if (!str(o.getString(k)).isEmpty()) {
					t.put(k, o.getString(k));
				}
			}
			t.put("SIGNSTATE", state);
			t.put("REMOTESIGNSTATE", state);
			t.put("_SYNCED", state);
			JSONObject rec = new JSONObject();
			rec.putAll(o);
			rec.put("STATE", state);
			rec.put("TIME", now());
			list("states").add(rec);
		}
		return ok();
	}

	private JSONObject uploadGPS(Map<String, String> p) {
		account(req(p, "account"));
		String sbid = req(p, "SBID");
		String lng = req(p, "longitude"), lat = req(p, "latitude");
		list("gps").add(record(p, null));
		for (JSONObject t : rows("tasks")) {
			if (sbid.equals(t.getString("EQUDATASYSID"))) {
				t.put("LONGITUDE", lng);
				t.put("LATITUDE", lat);
			}
		}
		return ok();
	}

	// ---- confirmation and group tasks ----

	private List<JSONObject> qrPending(String acct) {
		return filter(rows("qrTasks"), q -> acct.equals(q.getString("ACCOUNT")) && PENDING.equals(q.getString("STATE")));
	}

	private JSONObject selectQRTask(Map<String, String> p) {
		String acct = account(req(p, "account")).getString("ACCUSERNO");
		String dq = opt(p, "sbdq"), zcdm = opt(p, "sbzcdm"), oidno = opt(p, "yjjydm");
		List<JSONObject> list = filter(qrPending(acct), q -> like(q.getString("USEORGNAME"), opt(p, "sydw_mc"))
				&& dates(q.getString("MAINSTADATE"), opt(p, "wbksrq"), opt(p, "wbjsrq"))
				&& !filter(items(q), it -> area(it.getString("AREACODE"), dq) && eq(it.getString("SBZCDM"), zcdm)
						&& eq(it.getString("OIDNO"), oidno)).isEmpty());
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject q : list) {
			out.add(pick(q, "MAINUSERNAME", "MAINSTADATE", "USEORGNAME", "OIDNO", "APPNO", "OAFLOWSN", "APPMAINSYSID"));
		}
		return page(p, out, "result");
	}

	private JSONObject qrTask(Map<String, String> p, String acct, String flowKey) {
		String id = req(p, "APPMAINSYSID");
		for (JSONObject q : rows("qrTasks")) {
			if (id.equals(q.getString("APPMAINSYSID")) && eq(q.getString("APPNO"), opt(p, "APPNO"))
					&& eq(q.getString("OAFLOWSN"), opt(p, flowKey))) {
				if (!acct.equals(q.getString("ACCOUNT"))) {
					throw new Bad("该任务不属于当前用户");
				}
				return q;
			}
		}
		throw new Bad("确认任务不存在:" + id);
	}

	private JSONObject qrDetail(Map<String, String> p) {
		JSONObject q = qrTask(p, account(req(p, "account")).getString("ACCUSERNO"), "OAFLOWSN");
		JSONArray result = new JSONArray();
		for (JSONObject it : items(q)) {
			JSONObject o = pick(q, "APPUSERNAME", "MAINSTADATE", "MAIORGNAME", "MAINUSERNAME");
			o.putAll(pick(it, "SYDW_MC", "SBNBBH", "OIDNO", "SBZCDM", "SBSZDD", "APPTYPE", "SBID=EQUDATASYSID"));
			o.put("RWLX", obj("apptypes").getString(it.getString("APPTYPE")));
			result.add(o);
		}
		JSONObject r = ok();
		r.put("result", result);
		return r;
	}

	private JSONObject doPass(Map<String, String> p) {
		JSONObject a = account(req(p, "account"));
		String acct = a.getString("ACCUSERNO");
		JSONObject q = qrTask(p, acct, "oaFlowSn");
		if (!PENDING.equals(q.getString("STATE"))) {
			throw new Bad("该任务已处理:" + q.getString("STATE"));
		}
		String[] sbids = req(p, "sbid").split(","), types = req(p, "apptype").split(",");
		if (sbids.length != types.length) {
			throw new Bad("参数错误:sbid与apptype数量不一致");
		}
		List<JSONObject> created = new ArrayList<>();
		for (int i = 0; i < sbids.length; i++) {
			String sbid = sbids[i].trim(), type = types[i].trim();
			List<JSONObject> found = filter(items(q), it -> sbid.equals(it.getString("EQUDATASYSID")));
			if (found.isEmpty()) {
				throw new Bad("设备不存在:" + sbid);
			}
			if (!obj("apptypes").containsKey(type)) {
				throw new Bad("任务类型错误:" + type);
			}
			JSONObject t = new JSONObject();
			t.putAll(found.get(0));
			t.put("APPMAINSYSID", q.getString("APPMAINSYSID"));
			t.put("APPTYPE", type);
			String bgdm = obj("apptypeTemplate").getString(type);
			if (bgdm != null) {
				t.put("BGDM", bgdm);
			}
			for (JSONObject tp : rows("templates")) {
				if (tp.getString("TEMPLATECODE").equals(t.getString("BGDM"))) {
					t.put("BGMC", tp.getString("TEMPLATENAME"));
				}
			}
			t.put("APPUSERNAME", q.getString("APPUSERNAME"));
			t.put("APPDATE", q.getString("APPDATE"));
			t.put("MAINDATE", q.getString("MAINSTADATE"));
			t.put("UNITSYSID", t.getString("SYDW_ID"));
			t.put("UNITNAME", t.getString("SYDW_MC"));
			t.put("MAINUNICODE", acct);
			t.put("MAINNAME", a.getString("NAME"));
			t.put("PERSONUNICODE", acct);
			t.put("TAG", "");
			t.put("_CONTIME", now());
			created.add(t);
		}
		long next = 0;
		for (JSONObject t : rows("tasks")) {
			next = Math.max(next, Long.parseLong(t.getString("SEISN").replaceAll("\\D", "0")));
		}
		JSONArray result = new JSONArray();
		for (JSONObject t : created) {
			t.put("SEISN", String.format("%013d", ++next));
			list("tasks").add(t);
			result.add(out(t));
		}
		decide(q, p, "已通过");
		JSONObject r = ok();
		r.put("result", result);
		return r;
	}

	private JSONObject doUnpass(Map<String, String> p) {
		JSONObject q = qrTask(p, account(req(p, "account")).getString("ACCUSERNO"), "oaFlowSn");
		if (!PENDING.equals(q.getString("STATE"))) {
			throw new Bad("该任务已处理:" + q.getString("STATE"));
		}
		decide(q, p, "未通过");
		JSONObject r = ok();
		r.put("error", "已退回该任务");
		return r;
	}

	private void decide(JSONObject q, Map<String, String> p, String state) {
		q.put("STATE", state);
		q.put("_QRRDM", opt(p, "qrrdm"));
		q.put("_QRR", opt(p, "qrr"));
		q.put("_QRTIME", now());
	}

	private List<JSONObject> groupTasks(JSONObject a) {
		List<String> group = new ArrayList<>();
		for (JSONObject o : rows("accounts")) {
			if (str(a.getString("USEDEPTSYSID")).equals(o.getString("USEDEPTSYSID"))) {
				group.add(o.getString("ACCUSERNO"));
			}
		}
		return filter(rows("tasks"), t -> group.contains(t.getString("PERSONUNICODE")) && active(t));
	}

	private JSONObject selectTZTask(Map<String, String> p) {
		JSONObject a = account(req(p, "account"));
		List<JSONObject> list = filter(groupTasks(a), t -> like(t.getString("SYDW_MC"), opt(p, "sydw_mc"))
				&& dates(t.getString("MAINDATE"), opt(p, "wbksrq"), opt(p, "wbjsrq"))
				&& area(t.getString("AREACODE"), opt(p, "sbdq")) && eq(t.getString("SBZCDM"), opt(p, "sbzcdm"))
				&& eq(t.getString("OIDNO"), opt(p, "yjjydm")));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject t : list) {
			JSONObject o = pick(t, "EQULOGCODE=SBZCDM", "OIDNO", "USEORGNAME=SYDW_MC", "APPUSERNAME", "APPDATE",
					"MAINUSERNAME=MAINNAME");
			o.put("NAME", account(t.getString("PERSONUNICODE")).getString("NAME"));
			o.put("CONTIME", t.containsKey("_CONTIME") ? t.getString("_CONTIME") : t.getString("APPDATE"));
			out.add(o);
		}
		return page(p, out, "result");
	}

	// ---- TaiZhou ----

	/** Paged list of one department's rows (wbdw_id, else the account's department). */
	private JSONObject selectOrg(Map<String, String> p, String acctKey, String key, String code1, String param1,
			String code2, String param2, String... fields) {
		JSONObject a = account(req(p, acctKey));
		String dept = opt(p, "wbdw_id").isEmpty() ? a.getString("USEDEPTSYSID") : opt(p, "wbdw_id");
		String nameKey = key.equals("zgd") ? "UNITNAME" : "USEORGNAME";
		List<JSONObject> list = filter(rows(key), o -> dept.equals(o.getString("MAIORGSYSID"))
				&& like(o.getString(nameKey), opt(p, "sydw_mc"))
				&& (code1 == null || eq(o.getString(code1), opt(p, param1)))
				&& (code2 == null || eq(o.getString(code2), opt(p, param2))));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : list) {
			out.add(pick(o, fields));
		}
		return page(p, out, "result");
	}

	private JSONObject zjjlUpload(Map<String, String> p, Map<String, File> files) {
		JSONObject a = account(req(p, "JXDLZH"));
		String sbid = req(p, "EQUDATASYSID");
		req(p, "USEORGNAME");
		JSONObject rec = record(p, files);
		rec.put("MAIORGSYSID", opt(p, "MAIORGSYSID").isEmpty() ? a.getString("USEDEPTSYSID") : opt(p, "MAIORGSYSID"));
		for (JSONObject e : rows("jydqyj")) {
			if (sbid.equals(e.getString("EQUDATASYSID"))) {
				rec.put("EQUCODE", e.getString("EQUCODE"));
				rec.put("PRONO", e.getString("PRONO"));
			}
		}
		for (JSONObject t : rows("tasks")) {
			if (sbid.equals(t.getString("EQUDATASYSID")) && !rec.containsKey("EQUCODE")) {
				rec.put("EQUCODE", t.getString("SBDM"));
				rec.put("PRONO", t.getString("CCBH"));
			}
		}
		rec.put("CREATEDATE", rec.getString("TIME"));
		list("zjjl").add(0, rec);
		return ok();
	}

	private JSONObject wbhtUpload(Map<String, String> p, Map<String, File> files) {
		JSONObject a = account(req(p, "JXDLZH"));
		req(p, "REPAIRAGREXTNO");
		req(p, "REPAIRAGREXTDATE");
		req(p, "USEORGNAME");
		JSONObject rec = record(p, files);
		rec.put("MAIORGSYSID", opt(p, "MAIORGSYSID").isEmpty() ? a.getString("USEDEPTSYSID") : opt(p, "MAIORGSYSID"));
		list("wbht").add(0, rec);
		return ok();
	}

	private JSONObject zgd(Map<String, String> p) {
		JSONObject a = account(req(p, "JXDLZH"));
		String id = req(p, "SCCMAINSYSID");
		for (JSONObject z : rows("zgd")) {
			if (id.equals(z.getString("SCCMAINSYSID")) && str(a.getString("USEDEPTSYSID")).equals(z.getString("MAIORGSYSID"))) {
				return z;
			}
		}
		throw new Bad("整改单不存在:" + id);
	}

	private JSONObject selectUnit(Map<String, String> p) {
		JSONObject q;
		try {
			q = JSON.parseObject(GmpServer.decode(req(p, "jsondata")));
		} catch (RuntimeException e) {
			throw new Bad("参数错误:jsondata");
		}
		List<JSONObject> list = filter(rows("units"), u -> like(u.getString("USEDEPTNAME"), str(q.getString("unit_name")))
				&& eq(u.getString("USEDEPTSYSID"), str(q.getString("unit_code")))
				&& like(u.getString("ADDRESS"), str(q.getString("unit_address")))
				&& like(u.getString("LXR"), str(q.getString("unit_lxr")))
				&& eq(u.getString("DABH"), str(q.getString("unit_dabh"))));
		return page(p, outAll(list), "DATA");
	}

	private JSONObject jydqyj(Map<String, String> p) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String k : new String[] { "USEORGSYSNO", "EQULOCARECOD", "USEORGNAME", "MAIORGNAME", "PRONO", "CQLX",
				"BHGSB", "CHECKCHD", "WJYY", "SBLB", "USSTATUS" }) {
			f.put(k, GmpServer.decode(opt(p, k)).trim()); // these come URL-encoded twice
		}
		f.put("EQUCODE", opt(p, "EQUCODE"));
		List<JSONObject> list = filter(rows("jydqyj"), e -> {
			for (Map.Entry<String, String> en : f.entrySet()) {
				String k = en.getKey(), v = en.getValue();
				boolean hit = k.equals("EQULOCARECOD") ? area(e.getString(k), v)
						: k.equals("SBLB") ? area(e.getString("EQUCLACODE"), v)
						: k.endsWith("NAME") ? like(e.getString(k), v) : eq(e.getString(k), v);
				if (!hit) {
					return false;
				}
			}
			return true;
		});
		return page(p, outAll(list), "JYDQYJ");
	}

	/** 脱保预警 page: the department's open tasks whose maintenance date has passed. */
	private String wbtjPage(Map<String, String> p) {
		String dept = opt(p, "S_MAIORGNAME_SE");
		String today = now().substring(0, 10);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>脱保预警</title></head><body>"
				+ "<h3>脱保预警 " + esc(dept) + "</h3><table border=\"1\" cellspacing=\"0\">"
				+ "<tr><th>使用单位</th><th>注册代码</th><th>电梯编号</th><th>维保日期</th><th>维保人员</th></tr>");
		int n = 0;
		for (JSONObject t : rows("tasks")) {
			JSONObject a = null;
			for (JSONObject o : rows("accounts")) {
				if (o.getString("ACCUSERNO").equals(t.getString("PERSONUNICODE"))) {
					a = o;
				}
			}
			if (a != null && like(a.getString("USEDEPTNAME"), dept) && active(t)
					&& str(t.getString("MAINDATE")).compareTo(today) < 0) {
				sb.append("<tr><td>").append(esc(t.getString("SYDW_MC"))).append("</td><td>").append(esc(t.getString("SBZCDM")))
						.append("</td><td>").append(esc(t.getString("OIDNO"))).append("</td><td>")
						.append(esc(t.getString("MAINDATE"))).append("</td><td>").append(esc(t.getString("MAINNAME")))
						.append("</td></tr>");
				n++;
			}
		}
		return sb.append("</table><p>共").append(n).append("条</p></body></html>").toString();
	}

	// ---- helpers ----

	JSONArray list(String key) {
		JSONArray a = data.getJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			data.put(key, a);
		}
		return a;
	}

	List<JSONObject> rows(String key) {
		JSONArray a = list(key);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.size(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private JSONObject obj(String key) {
		JSONObject o = data.getJSONObject(key);
		if (o == null) {
			o = new JSONObject();
			data.put(key, o);
		}
		return o;
	}

	private List<JSONObject> items(JSONObject q) {
		JSONArray a = q.getJSONArray("items");
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.size(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private JSONObject account(String acct) {
		for (JSONObject a : rows("accounts")) {
			if (acct.equals(a.getString("ACCUSERNO"))) {
				return a;
			}
		}
		throw new Bad("账号不存在:" + acct);
	}

	private boolean active(JSONObject t) {
		return !t.getBooleanValue("_CANCELLED") && !t.getBooleanValue("_UPLOADED");
	}

	private List<JSONObject> tasksOf(String acct) {
		return filter(rows("tasks"), t -> acct.equals(t.getString("PERSONUNICODE")) && active(t));
	}

	private JSONObject task(String seisn) {
		for (JSONObject t : rows("tasks")) {
			if (seisn.equals(t.getString("SEISN"))) {
				return t;
			}
		}
		throw new Bad("任务不存在:" + seisn);
	}

	private JSONObject activeTask(String seisn) {
		JSONObject t = task(seisn);
		if (!active(t)) {
			throw new Bad("任务已取消或已上传:" + seisn);
		}
		return t;
	}

	private JSONObject ownTask(String seisn, String acct) {
		JSONObject t = task(seisn);
		if (!acct.equals(t.getString("PERSONUNICODE"))) {
			throw new Bad("任务不属于当前用户:" + seisn);
		}
		return t;
	}

	/** The request's parameters (without method) and stored file names, stamped with the time. */
	private JSONObject record(Map<String, String> p, Map<String, File> files) {
		JSONObject o = new JSONObject();
		o.putAll(p);
		o.remove("method");
		if (files != null) {
			o.put("FILES", fileNames(files, false));
			JSONObject paths = new JSONObject();
			for (Map.Entry<String, File> e : files.entrySet()) {
				paths.put(e.getKey(), e.getValue().getAbsolutePath());
			}
			o.put("_PATHS", paths);
		}
		o.put("TIME", now());
		return o;
	}

	private static JSONArray fileNames(Map<String, File> files, boolean required) {
		JSONArray names = new JSONArray();
		for (File f : files.values()) {
			names.add(f.getName());
		}
		if (required && names.isEmpty()) {
			throw new Bad("缺少文件:file[0]");
		}
		return names;
	}

	private static void setIfGiven(JSONObject t, Map<String, String> p, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (!opt(p, pairs[i + 1]).isEmpty()) {
				t.put(pairs[i], opt(p, pairs[i + 1]));
			}
		}
	}

	private static JSONObject page(Map<String, String> p, List<JSONObject> list, String key) {
		int index = num(p, "pageIndex", 1), size = num(p, "pageSize", 10);
		int from = Math.min((Math.max(index, 1) - 1) * Math.max(size, 1), list.size());
		JSONObject r = ok();
		r.put("count", list.size());
		r.put(key, new JSONArray(new ArrayList<Object>(list.subList(from, Math.min(from + Math.max(size, 1), list.size())))));
		return r;
	}

	private static int num(Map<String, String> p, String k, int def) {
		try {
			return opt(p, k).isEmpty() ? def : Integer.parseInt(opt(p, k));
		} catch (NumberFormatException e) {
			throw new Bad("参数错误:" + k);
		}
	}

	private static List<JSONObject> filter(List<JSONObject> l, Predicate<JSONObject> f) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l) {
			if (f.test(o)) {
				r.add(o);
			}
		}
		return r;
	}

	private static List<JSONObject> outAll(List<JSONObject> l) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l) {
			r.add(out(o));
		}
		return r;
	}

	static JSONObject out(JSONObject row) {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			if (!e.getKey().startsWith("_") && !e.getKey().equals("items")) {
				o.put(e.getKey(), e.getValue());
			}
		}
		return o;
	}

	/** Copies the keys; "TO=FROM" renames. */
	private static JSONObject pick(JSONObject row, String... keys) {
		JSONObject o = new JSONObject();
		for (String k : keys) {
			int i = k.indexOf('=');
			o.put(i < 0 ? k : k.substring(0, i), row.get(i < 0 ? k : k.substring(i + 1)));
		}
		return o;
	}

	private static JSONObject ok() {
		JSONObject r = new JSONObject();
		r.put("isSuccess", true);
		return r;
	}

	private static String req(Map<String, String> p, String k) {
		String v = opt(p, k);
		if (v.isEmpty()) {
			throw new Bad("缺少参数:" + k);
		}
		return v;
	}

	private static String opt(Map<String, String> p, String k) {
		return str(p.get(k)).trim();
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static boolean like(String v, String f) {
		return f.isEmpty() || (v != null && v.contains(f));
	}

	private static boolean eq(String v, String f) {
		return f.isEmpty() || f.equals(v);
	}

	/** Hierarchical code match: "520100" matches "520102" (trailing "00" pairs dropped). */
	private static boolean area(String v, String f) {
		while (f.length() > 2 && f.endsWith("00")) {
			f = f.substring(0, f.length() - 2);
		}
		return f.isEmpty() || (v != null && v.startsWith(f));
	}

	/** Date range on the yyyyMMdd digits, both bounds inclusive. */
	private static boolean dates(String v, String from, String to) {
		String d = day(v);
		return (from.isEmpty() || (!d.isEmpty() && d.compareTo(day(from)) >= 0))
				&& (to.isEmpty() || (!d.isEmpty() && d.compareTo(day(to)) <= 0));
	}

	private static String day(String s) {
		String d = str(s).replaceAll("\\D", "");
		return d.length() > 8 ? d.substring(0, 8) : d;
	}

	private static String esc(String s) {
		return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}
}
