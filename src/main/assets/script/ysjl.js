/*
 * Page side of the report template contract with YSJLEditActivity (bridge object window.ysjlEditObject).
 * Fields are the elements with class "field" (their id = BGNR key); pages are div.page (id, name).
 * BGNR = "йKEY=valueйKEY=value" (separator U+0439).
 */
var SEP = '\u0439';

function $(id) { return document.getElementById(id); }

var YSJL = {
	loaded: false,
	must: [],

	fields: function () { return document.querySelectorAll('.field'); },

	isField: function (f) { return f && (' ' + f.className + ' ').indexOf(' field ') >= 0; },

	getValue: function (f) {
		return f.tagName == 'IMG' ? (f.getAttribute('data-value') || '') : f.value;
	},

	setValue: function (f, v) {
		if (!YSJL.isField(f)) return;
		if (v == null || v == 'null') v = '';
		if (f.tagName == 'IMG') {
			f.setAttribute('data-value', v);
			if (v != '') f.src = 'image/' + v + '.jpg?t=' + new Date().getTime();
			else f.removeAttribute('src');
		} else {
			f.value = v;
		}
	},

	bgnr: function () {
		var s = '', fs = YSJL.fields();
		for (var i = 0; i < fs.length; i++) {
			var v = String(YSJL.getValue(fs[i])).split(SEP).join('').split('=').join('\uff1d');
			s += SEP + fs[i].id + '=' + v;
		}
		return s;
	},

	missing: function () {
		var m = [];
		for (var i = 0; i < YSJL.must.length; i++) {
			var f = $(YSJL.must[i]);
			if (YSJL.isField(f) && YSJL.getValue(f) == '') m.push(f);
		}
		return m;
	},

	// mbxs: comma-joined ids of the required fields
	resetPage: function (mbxs) {
		YSJL.must = mbxs ? mbxs.split(',') : [];
		for (var i = 0; i < YSJL.must.length; i++) {
			var f = $(YSJL.must[i]);
			if (YSJL.isField(f) && f.className.indexOf('must') < 0) f.className += ' must';
		}
	},

	save: function () {
		try {
			ysjlEditObject.save(YSJL.bgnr(), YSJL.missing().length == 0);
		} catch (e) {
			ysjlEditObject.showError(String(e));
		}
	},

	commit: function () {
		try {
			var m = YSJL.missing();
			if (m.length > 0) {
				ysjlEditObject.save(YSJL.bgnr(), false);
				var p = m[0];
				while (p && (' ' + p.className + ' ').indexOf(' page ') < 0) p = p.parentNode;
				if (p) selectPage(p.id);
				alert('请填写必填项');
				return;
			}
			ysjlEditObject.commit(YSJL.bgnr(), true);
		} catch (e) {
			ysjlEditObject.showError(String(e));
		}
	},

	setComboBox: function (id) {
		YSJL.setValue($(id), ysjlEditObject.getComboBox());
	}
};

function selectPage(pageId) {
	var pages = document.querySelectorAll('div.page');
	for (var i = 0; i < pages.length; i++)
		pages[i].className = pages[i].id == pageId ? 'page on' : 'page';
}

// type: the type the page passed to setFieldDatePicker, upper-cased; value "/" = cleared
function setFieldValue(id, value, type) {
	YSJL.setValue($(id), value);
}

// value: "<column>_<ywlsh>", the signature file image/<value>.jpg
function setImage(column, value) {
	YSJL.setValue($(column), value);
}

function onLoadComplete() {
	if (YSJL.loaded) return;
	YSJL.loaded = true;
	try {
		var pages = document.querySelectorAll('div.page');
		for (var i = 0; i < pages.length; i++)
			ysjlEditObject.addPage(pages[i].id, pages[i].getAttribute('name'));
		ysjlEditObject.endAddPage();
		if (pages.length > 0) selectPage(pages[0].id);

		var parts = String(ysjlEditObject.getLocalData()).split(SEP);
		for (var j = 0; j < parts.length; j++) {
			var k = parts[j].indexOf('=');
			if (k > 0) YSJL.setValue($(parts[j].substring(0, k)), parts[j].substring(k + 1));
		}
	} catch (e) {
		ysjlEditObject.showError(String(e));
	}
}

document.addEventListener('click', function (e) {
	var f = e.target, c = ' ' + f.className + ' ';
	if (!YSJL.isField(f)) return;
	if (c.indexOf(' date ') >= 0)
		ysjlEditObject.setFieldDatePicker(f.id, f.value, 'date', f.getAttribute('data-format') || '');
	else if (c.indexOf(' combo ') >= 0)
		ysjlEditObject.showComboBox(f.id, f.getAttribute('data-items'), f.value, '');
	else if (c.indexOf(' sign ') >= 0)
		ysjlEditObject.showXCQM(f.id);
});
