/*
 * Shared front-end code of the ERP screens. Plain JavaScript, no framework.
 *
 * window.ERP_CONFIG is written by index.html (contextPath, servicePath, desktopMode, userId,
 * isAdmin, hosted, embedded, username, user, appName, version).
 *
 * Module scripts only declare screens:
 *   ERP.screen({path: '/things/', group: 'Things', menu: 'List', title: 'Things', render: function (el, query) {...}});
 * and inside render build action panels:
 *   ERP.panel(el, {title: '...', controller: 'ThingController', action: 'save', fields: [...]});
 */
(function (window, document) {
	'use strict';

	var cfg = window.ERP_CONFIG || {};
	var screens = [];
	var base = '';
	var DATE_KEY = /date|Date|edited|created|deleted|Time|timestamp/;

	/** Creates an element. attrs: class, text, on<event> functions, other attributes; children: node, text or array. */
	function el(tag, attrs, children) {
		var n = document.createElement(tag);
		var k;
		attrs = attrs || {};
		for (k in attrs) {
			if (!attrs.hasOwnProperty(k) || attrs[k] === null || attrs[k] === undefined) continue;
			if (k === 'class') n.className = attrs[k];
			else if (k === 'text') n.textContent = attrs[k];
			else if (k.indexOf('on') === 0 && typeof attrs[k] === 'function') n.addEventListener(k.substring(2), attrs[k]);
			else n.setAttribute(k, attrs[k]);
		}
		append(n, children);
		return n;
	}

	function append(n, children) {
		if (children === null || children === undefined) return n;
		if (!Array.isArray(children)) children = [children];
		children.forEach(function (c) {
			if (c === null || c === undefined || c === false) return;
			n.appendChild(typeof c === 'object' ? c : document.createTextNode(String(c)));
		});
		return n;
	}

	function clear(n) {
		while (n.firstChild) n.removeChild(n.firstChild);
		return n;
	}

	/**
	 * POSTs {"a": action, ...params} as JSON to servicePath/controller. Always resolves with the parsed
	 * JSON; transport problems resolve as {error: true, message}.
	 */
	function call(controller, action, params) {
		var body = {a: action};
		var k;
		params = params || {};
		for (k in params) {
			if (params.hasOwnProperty(k) && params[k] !== undefined) body[k] = params[k];
		}
		return fetch(cfg.servicePath + '/' + controller, {
			method: 'POST',
			credentials: 'same-origin',
			headers: {'Content-Type': 'application/json'},
			body: JSON.stringify(body)
		}).then(function (r) {
			return r.text().then(function (t) {
				if (!t) return r.ok ? {success: true} : {error: true, message: 'HTTP ' + r.status};
				try {
					return JSON.parse(t);
				} catch (e) {
					return {error: true, message: 'HTTP ' + r.status + ': ' + t.substring(0, 300)};
				}
			});
		}, function (e) {
			return {error: true, message: String(e)};
		});
	}

	/**
	 * Starts a file download (Excel exports): a plain form POST into a hidden frame, so the attachment
	 * downloads and the page stays. The embedded JavaFX browser gets a JSON call instead (the server
	 * opens the file itself). An error answer that lands in the frame is shown in out.
	 */
	function download(controller, action, params, out) {
		if (cfg.embedded) return call(controller, action, params);
		var frame = document.getElementById('erp-download');
		if (!frame) {
			frame = el('iframe', {id: 'erp-download', name: 'erp-download', style: 'display:none'});
			document.body.appendChild(frame);
		}
		frame.onload = function () {
			var t = '';
			try { t = frame.contentDocument.body.textContent; } catch (e) { return; }
			if (!t || !out) return;
			try { show(out, JSON.parse(t)); } catch (e) { show(out, {error: true, message: t.substring(0, 300)}); }
		};
		var f = el('form', {method: 'POST', action: cfg.servicePath + '/' + controller, target: 'erp-download', style: 'display:none'});
		var all = {a: action};
		var k;
		for (k in params) if (params.hasOwnProperty(k)) all[k] = params[k];
		for (k in all) {
			if (!all.hasOwnProperty(k)) continue;
			var v = all[k];
			if (v === null || v === undefined || v === false || v === '') continue;
			(Array.isArray(v) ? v : [v]).forEach(function (x) {
				f.appendChild(el('input', {type: 'hidden', name: k, value: x === true ? '1' : String(x)}));
			});
		}
		document.body.appendChild(f);
		f.submit();
		document.body.removeChild(f);
		return Promise.resolve({success: true, message: 'Download requested'});
	}

	// ---- formatting -------------------------------------------------------------------------

	function pad(n) { return (n < 10 ? '0' : '') + n; }

	/** A date value (epoch ms or text) as yyyy-mm-dd, for date inputs. */
	function date(v) {
		if (v === null || v === undefined || v === '') return '';
		if (typeof v === 'string' && /^\d{4}-\d{2}-\d{2}/.test(v)) return v.substring(0, 10);
		var d = new Date(v);
		if (isNaN(d.getTime())) return '';
		return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate());
	}

	/** A date value as yyyy-mm-ddThh:mm, for datetime-local inputs. */
	function datetime(v) {
		if (v === null || v === undefined || v === '') return '';
		if (typeof v === 'string' && /^\d{4}-\d{2}-\d{2}[ T]\d{2}:\d{2}/.test(v)) return v.substring(0, 10) + 'T' + v.substring(11, 16);
		var d = new Date(v);
		if (isNaN(d.getTime())) return '';
		return date(d) + 'T' + pad(d.getHours()) + ':' + pad(d.getMinutes());
	}

	function fmt(key, v) {
		if (v === null || v === undefined) return '';
		if (typeof v === 'boolean') return v ? 'yes' : 'no';
		if (typeof v === 'number' && v > 1e11 && DATE_KEY.test(key || '')) {
			var s = datetime(v).replace('T', ' ');
			return / 00:00$/.test(s) ? s.substring(0, 10) : s;
		}
		return String(v);
	}

	function camel(k) {
		return k.replace(/_([a-z])/g, function (m, c) { return c.toUpperCase(); });
	}

	/** Ordered [key, value] pairs of an object; baseStringMap columns are added when not already present. */
	function entries(o) {
		var out = [];
		var seen = {};
		Object.keys(o).forEach(function (k) {
			if (k === 'baseStringMap') return;
			out.push([k, o[k]]);
			seen[k.toLowerCase()] = true;
		});
		var b = o.baseStringMap;
		if (b && typeof b === 'object') {
			Object.keys(b).forEach(function (k) {
				if (seen[camel(k).toLowerCase()] || seen[k.toLowerCase()]) return;
				out.push([k, b[k]]);
			});
		}
		return out;
	}

	function isScalar(v) {
		return v === null || typeof v !== 'object';
	}

	/**
	 * A list of objects as a table. opts.open(row) adds a link per row; opts.columns limits the columns;
	 * opts.headers gives [{field, label}] (TableSelectorResponse).
	 */
	function table(rows, opts) {
		opts = opts || {};
		if (!rows || !rows.length) return el('div', {class: 'erp-empty', text: '(none)'});
		var cols = [];
		var labels = {};
		if (opts.headers) {
			opts.headers.forEach(function (h) { cols.push(h.field); labels[h.field] = h.label; });
			if (cols.indexOf('id') < 0) cols.unshift('id');
		} else if (opts.columns) {
			cols = opts.columns;
		} else {
			rows.forEach(function (r) {
				if (isScalar(r)) return;
				entries(r).forEach(function (e) {
					if (isScalar(e[1]) && cols.indexOf(e[0]) < 0) cols.push(e[0]);
				});
			});
		}
		if (isScalar(rows[0])) return el('div', {text: rows.join(', ')});
		var head = el('tr', null, (opts.open ? [el('th')] : []).concat(cols.map(function (c) {
			return el('th', {text: labels[c] || c});
		})));
		var body = rows.map(function (r) {
			var vals = {};
			entries(r).forEach(function (e) { vals[e[0]] = e[1]; });
			var tds = cols.map(function (c) { return el('td', {text: fmt(c, vals[c])}); });
			if (opts.open) {
				tds.unshift(el('td', null, el('a', {href: '#', class: 'erp-open', text: opts.openLabel || 'open', onclick: function (ev) {
					ev.preventDefault();
					opts.open(r);
				}})));
			}
			return el('tr', null, tds);
		});
		return el('table', {class: 'erp-table'}, [el('thead', null, head), el('tbody', null, body)]);
	}

	/** Any JSON value as HTML: lists of objects as tables, objects as key/value rows. */
	function render(v, opts, key) {
		if (isScalar(v)) return el('span', {text: fmt(key, v)});
		if (Array.isArray(v)) return table(v, opts);
		if (Array.isArray(v.headers) && Array.isArray(v.records)) return table(v.records, {headers: v.headers, open: opts && opts.open});
		var rows = entries(v).map(function (e) {
			return el('tr', null, [el('th', {text: e[0]}), el('td', null, render(e[1], isScalar(e[1]) ? null : opts, e[0]))]);
		});
		return el('table', {class: 'erp-kv'}, el('tbody', null, rows));
	}

	/**
	 * Shows an action's answer in out: {error, message} and {errors: {field: message}} highlighted,
	 * the rest rendered. opts.open is passed to the tables.
	 */
	function show(out, res, opts) {
		clear(out);
		if (res === null || res === undefined) return out;
		if (typeof res !== 'object') return append(out, el('pre', {text: String(res)}));
		var rest = {};
		Object.keys(res).forEach(function (k) {
			if (['error', 'message', 'message_nl', 'errors', 'success'].indexOf(k) < 0 || Array.isArray(res)) rest[k] = res[k];
		});
		if (res.error || res.success === false) {
			var msg = res.message || (res.errors ? 'Please correct the marked fields' : 'Error');
			if (res.message_nl && res.message_nl !== res.message) msg += ' (' + res.message_nl + ')';
			append(out, el('div', {class: 'erp-error', text: msg}));
		} else if (res.message) {
			append(out, el('div', {class: 'erp-ok', text: res.message}));
		}
		if (res.errors && typeof res.errors === 'object') {
			append(out, el('ul', {class: 'erp-error'}, Object.keys(res.errors).map(function (k) {
				return el('li', null, [el('b', {text: k}), ': ' + res.errors[k]]);
			})));
		}
		if (Array.isArray(res)) {
			append(out, table(res, opts));
		} else if (Object.keys(rest).length) {
			append(out, render(rest, opts));
		} else if (res.success) {
			append(out, el('div', {class: 'erp-ok', text: 'OK'}));
		}
		return out;
	}

	// ---- forms ------------------------------------------------------------------------------

	function optionList(opts) {
		return (opts || []).map(function (o) {
			return Array.isArray(o) ? {value: String(o[0] === null ? '' : o[0]), label: String(o[1])} : {value: String(o), label: String(o)};
		});
	}

	/** Options given as a list or as a function returning a Promise of a list. */
	function withOptions(fd, fn) {
		if (typeof fd.options === 'function') fd.options().then(function (l) { fn(optionList(l)); });
		else fn(optionList(fd.options));
	}

	/**
	 * One form control: {node, get(), set(v)}. Field: {name, label, type, options, columns, source,
	 * value, placeholder, readonly, help}. Types: text (default), number, date, datetime, password,
	 * email, textarea, checkbox, select, multi (checkbox list, value = array), json (textarea holding
	 * JSON), lines (rows of sub-fields, value = array of objects), picker (text with suggestions from
	 * source [controller, action], searched with q), hidden.
	 */
	function control(fd) {
		var t = fd.type || 'text';
		var node, c;
		if (t === 'checkbox') {
			node = el('input', {type: 'checkbox', name: fd.name});
			return {node: node, get: function () { return node.checked; }, set: function (v) {
				node.checked = v === true || v === 1 || v === '1' || v === 'true' || v === 'on';
			}};
		}
		if (t === 'textarea' || t === 'json') {
			node = el('textarea', {name: fd.name, rows: fd.rows || (t === 'json' ? 10 : 3), placeholder: fd.placeholder});
			return {node: node, get: function () {
				if (t !== 'json') return node.value;
				if (!node.value.trim()) return undefined;
				try { return JSON.parse(node.value); } catch (e) { throw new Error((fd.label || fd.name) + ': invalid JSON (' + e.message + ')'); }
			}, set: function (v) {
				node.value = t === 'json' ? (v === undefined ? '' : JSON.stringify(v, null, 2)) : (v === null || v === undefined ? '' : v);
			}};
		}
		if (t === 'select' || t === 'multi') {
			var pending = null;
			var loaded = false;
			node = el(t === 'select' ? 'select' : 'span', {name: fd.name, class: t === 'multi' ? 'erp-multi' : null});
			c = {node: node};
			withOptions(fd, function (l) {
				l.forEach(function (o) {
					if (t === 'select') node.appendChild(el('option', {value: o.value, text: o.label}));
					else node.appendChild(el('label', null, [el('input', {type: 'checkbox', value: o.value}), o.label]));
				});
				loaded = true;
				if (pending !== null) c.set(pending);
			});
			c.get = function () {
				if (t === 'select') return node.value;
				return [].slice.call(node.querySelectorAll('input:checked')).map(function (i) { return i.value; });
			};
			c.set = function (v) {
				pending = v;
				if (!loaded) return;
				if (t === 'select') {
					node.value = v === null || v === undefined ? '' : String(v);
				} else {
					var vs = (v || []).map(String);
					[].slice.call(node.querySelectorAll('input')).forEach(function (i) { i.checked = vs.indexOf(i.value) >= 0; });
				}
			};
			return c;
		}
		if (t === 'lines') return lines(fd);
		var types = {number: 'number', date: 'date', datetime: 'datetime-local', password: 'password', email: 'email', hidden: 'hidden'};
		node = el('input', {type: types[t] || 'text', name: fd.name, placeholder: fd.placeholder, step: t === 'number' ? (fd.step || 'any') : null});
		if (fd.readonly) node.readOnly = true;
		if (t === 'picker') picker(node, fd);
		return {node: node, get: function () { return node.value.trim(); }, set: function (v) {
			node.value = t === 'date' ? date(v) : t === 'datetime' ? datetime(v) : (v === null || v === undefined ? '' : v);
		}};
	}

	var pickerNo = 0;

	/** Suggestions for a text input from a TableSelectorResponse action (records with id and defaultText/name). */
	function picker(node, fd) {
		var id = 'erp-picker-' + (++pickerNo);
		var list = el('datalist', {id: id});
		var timer = null;
		node.setAttribute('list', id);
		node.addEventListener('input', function () {
			clearTimeout(timer);
			timer = setTimeout(function () {
				var p = {q: node.value.trim()};
				call(fd.source[0], fd.source[1], p).then(function (r) {
					clear(list);
					(r.records || []).forEach(function (rec) {
						var label = rec.defaultText || rec.name || '';
						if (rec.typeText) label = rec.typeText + ': ' + label;
						list.appendChild(el('option', {value: rec.id, label: label, text: label}));
					});
				});
			}, 250);
		});
		node.parentDataList = list;
	}

	/** Rows of sub-fields (fd.columns); the value is an array of objects. */
	function lines(fd) {
		var rows = [];
		var tbody = el('tbody');
		var node = el('div', {class: 'erp-lines'}, [
			el('table', {class: 'erp-table'}, [
				el('thead', null, el('tr', null, fd.columns.map(function (cf) { return el('th', {text: cf.label || cf.name}); }).concat([el('th')]))),
				tbody
			]),
			el('button', {type: 'button', text: '+ line', onclick: function () { add({}); }})
		]);
		function add(vals) {
			var ctrls = {};
			var tr = el('tr');
			fd.columns.forEach(function (cf) {
				var c = control(cf);
				ctrls[cf.name] = c;
				if (cf.value !== undefined) c.set(cf.value);
				if (vals[cf.name] !== undefined) c.set(vals[cf.name]);
				tr.appendChild(el('td', null, [c.node, c.node.parentDataList]));
			});
			var row = {tr: tr, ctrls: ctrls};
			tr.appendChild(el('td', null, el('button', {type: 'button', text: '×', title: 'remove', onclick: function () {
				rows.splice(rows.indexOf(row), 1);
				tbody.removeChild(tr);
			}})));
			rows.push(row);
			tbody.appendChild(tr);
		}
		return {node: node, get: function () {
			return rows.map(function (r) { return collect(r.ctrls); });
		}, set: function (v) {
			rows = [];
			clear(tbody);
			(v || []).forEach(add);
		}};
	}

	/** Values of a set of controls; empty texts are left out (the server then reads null). */
	function collect(ctrls) {
		var o = {};
		Object.keys(ctrls).forEach(function (k) {
			var v = ctrls[k].get();
			if (v === '' || v === null || v === undefined) return;
			o[k] = v;
		});
		return o;
	}

	/** Builds a form from a list of fields. form.get() gives the values, form.set(obj) fills them, form.markErrors(errors) highlights. */
	function form(fields, values) {
		var f = el('form', {class: 'erp-form'});
		var ctrls = {};
		var rows = {};
		(fields || []).forEach(function (fd) {
			var c = control(fd);
			ctrls[fd.name] = c;
			if (fd.value !== undefined) c.set(fd.value);
			if ((fd.type || '') === 'hidden') {
				f.appendChild(c.node);
				return;
			}
			rows[fd.name] = el('div', {class: 'erp-row'}, [
				el('label', {text: fd.label || fd.name, title: fd.name}),
				el('span', {class: 'erp-ctl'}, [c.node, c.node.parentDataList, fd.help ? el('small', {text: fd.help}) : null])
			]);
			f.appendChild(rows[fd.name]);
		});
		f.get = function () { return collect(ctrls); };
		f.set = function (vals) {
			Object.keys(vals || {}).forEach(function (k) { if (ctrls[k]) ctrls[k].set(vals[k]); });
			return f;
		};
		f.has = function (name) { return !!ctrls[name]; };
		f.markErrors = function (errors) {
			Object.keys(rows).forEach(function (k) {
				rows[k].classList.remove('erp-invalid');
				var m = rows[k].querySelector('.erp-msg');
				if (m) m.parentNode.removeChild(m);
			});
			Object.keys(errors || {}).forEach(function (k) {
				if (!rows[k]) return;
				rows[k].classList.add('erp-invalid');
				rows[k].querySelector('.erp-ctl').appendChild(el('span', {class: 'erp-msg', text: errors[k]}));
			});
		};
		if (values) f.set(values);
		return f;
	}

	/**
	 * An action panel: a title, a form with the action's fields and a button that calls the action and
	 * shows what comes back. Options: title, controller, action, fields, values, button, json (wrap the
	 * values as {json: values}), params(values) (build the request yourself), download (file export),
	 * confirm (question before calling), open(row) (row links in result tables), then(res, panel),
	 * auto (run at once). A form with a pageNo field gets prev/next buttons when the answer (or its
	 * "response" object) has start/pageSize/rowCount.
	 */
	function panel(parent, o) {
		var f = form(o.fields, o.values);
		var out = el('div', {class: 'erp-out'});
		var box = el('section', {class: 'erp-panel'}, [
			o.title ? el('h3', null, [o.title, el('small', {text: ' ' + o.controller + '.' + o.action})]) : null,
			f,
			out
		]);
		var api = {el: box, form: f, out: out, set: f.set, run: run};
		f.appendChild(el('div', {class: 'erp-buttons'}, el('button', {type: 'submit', text: o.button || 'Run'})));
		f.addEventListener('submit', function (ev) {
			ev.preventDefault();
			run();
		});
		function run() {
			var v;
			try {
				v = f.get();
			} catch (e) {
				show(out, {error: true, message: e.message});
				return Promise.resolve(null);
			}
			var p = o.params ? o.params(v) : o.json ? wrap(o.json, v) : v;
			if (o.confirm && !window.confirm(o.confirm)) return Promise.resolve(null);
			out.textContent = '…';
			return (o.download ? download : call)(o.controller, o.action, p, out).then(function (res) {
				f.markErrors(res && res.errors);
				show(out, res, {open: o.open});
				var pg = res && (res.rowCount !== undefined ? res : res.response);
				if (pg && pg.rowCount !== undefined && pg.pageSize && f.has('pageNo')) pager(pg);
				if (o.then) o.then(res, api);
				return res;
			});
		}
		function pager(res) {
			var page = Math.floor((res.start || 0) / res.pageSize);
			var pages = Math.max(1, Math.ceil(res.rowCount / res.pageSize));
			function to(n) {
				return function () { f.set({pageNo: n}); run(); };
			}
			out.insertBefore(el('div', {class: 'erp-pager'}, [
				el('button', {type: 'button', text: '‹ prev', disabled: page <= 0 ? 'disabled' : null, onclick: to(page - 1)}),
				' page ' + (page + 1) + ' of ' + pages + ' (' + res.rowCount + ' rows) ',
				el('button', {type: 'button', text: 'next ›', disabled: page + 1 >= pages ? 'disabled' : null, onclick: to(page + 1)})
			]), out.firstChild);
		}
		if (parent) parent.appendChild(box);
		if (o.auto) run();
		return api;
	}

	function wrap(key, v) {
		var p = {};
		p[key] = v;
		return p;
	}

	// ---- screens, menu, routing -------------------------------------------------------------

	/**
	 * Registers a screen. def: path (e.g. '/contracts/edit/'), title, menu (menu label; omit to keep it
	 * out of the menu), group (menu heading), render(el, query).
	 */
	function screen(def) {
		screens.push(def);
	}

	function norm(p) {
		return p.charAt(p.length - 1) === '/' ? p : p + '/';
	}

	function query() {
		var q = {};
		location.search.replace(/^\?/, '').split('&').forEach(function (kv) {
			if (!kv) return;
			var i = kv.indexOf('=');
			var k = decodeURIComponent(i < 0 ? kv : kv.substring(0, i));
			q[k] = i < 0 ? '' : decodeURIComponent(kv.substring(i + 1).replace(/\+/g, ' '));
		});
		return q;
	}

	/** Works out the path prefix (context path or relay path) from the first URL. */
	function findBase() {
		var p = norm(location.pathname);
		var sorted = screens.slice().sort(function (a, b) { return b.path.length - a.path.length; });
		for (var i = 0; i < sorted.length; i++) {
			var sp = sorted[i].path;
			if (sp !== '/' && p.length >= sp.length && p.substring(p.length - sp.length) === sp) return p.substring(0, p.length - sp.length);
		}
		var cp = cfg.contextPath || '';
		return p.indexOf(cp) === 0 ? cp : '';
	}

	function href(path) {
		return base + path;
	}

	/** Navigates to path (with an optional query object or string) without reloading the page. */
	function go(path, q) {
		var s = '';
		if (q && typeof q === 'object') {
			s = Object.keys(q).filter(function (k) { return q[k] !== null && q[k] !== undefined && q[k] !== ''; })
				.map(function (k) { return encodeURIComponent(k) + '=' + encodeURIComponent(q[k]); }).join('&');
		} else if (q) {
			s = String(q);
		}
		history.pushState(null, '', href(path) + (s ? '?' + s : ''));
		route();
		window.scrollTo(0, 0);
	}

	/** A link to another screen. */
	function link(text, path, q) {
		return el('a', {href: href(path) + (q ? '?' + Object.keys(q).map(function (k) { return k + '=' + encodeURIComponent(q[k]); }).join('&') : ''), text: text, onclick: function (ev) {
			if (ev.ctrlKey || ev.metaKey || ev.shiftKey) return;
			ev.preventDefault();
			go(path, q);
		}});
	}

	function route() {
		var p = norm(location.pathname);
		var rel = p.indexOf(base) === 0 ? p.substring(base.length) : p;
		rel = norm(rel.charAt(0) === '/' ? rel : '/' + rel);
		var def = null;
		screens.forEach(function (s) { if (s.path === rel) def = s; });
		var main = document.getElementById('erp-content');
		clear(main);
		[].slice.call(document.querySelectorAll('#erp-menu a')).forEach(function (a) {
			a.classList.toggle('erp-active', a.getAttribute('data-path') === (def && def.path));
		});
		if (!def) {
			main.appendChild(el('h2', {text: 'Page not found'}));
			main.appendChild(el('p', null, ['No screen for ' + rel + '. ', link('Home', '/')]));
			return;
		}
		document.title = (window.ERP_TITLE || '') + (def.title ? ' - ' + def.title : '');
		if (def.title) main.appendChild(el('h2', {text: def.title}));
		try {
			def.render(main, query());
		} catch (e) {
			main.appendChild(el('div', {class: 'erp-error', text: String(e)}));
		}
	}

	function buildMenu() {
		var nav = document.getElementById('erp-menu');
		if (!nav) return;
		var groups = [];
		var byGroup = {};
		screens.forEach(function (s) {
			if (!s.menu) return;
			var g = s.group || '';
			if (!byGroup[g]) {
				byGroup[g] = [];
				groups.push(g);
			}
			byGroup[g].push(s);
		});
		groups.forEach(function (g) {
			nav.appendChild(el('div', {class: 'erp-menu-group'}, [
				g ? el('div', {class: 'erp-menu-title', text: g}) : null,
				el('ul', null, byGroup[g].map(function (s) {
					var a = link(s.menu, s.path);
					a.setAttribute('data-path', s.path);
					return el('li', null, a);
				}))
			]));
		});
	}

	/** The home screen: the menu entries as links. */
	screen({path: '/', title: 'Home', render: function (main) {
		var lst = el('ul', {class: 'erp-home'});
		screens.forEach(function (s) {
			if (s.menu) lst.appendChild(el('li', null, [s.group ? s.group + ': ' : '', link(s.menu, s.path)]));
		});
		main.appendChild(lst);
	}});

	function start() {
		base = findBase();
		buildMenu();
		route();
	}

	window.addEventListener('popstate', route);
	document.addEventListener('DOMContentLoaded', start);

	window.ERP = {
		config: cfg,
		el: el,
		clear: clear,
		call: call,
		download: download,
		form: form,
		panel: panel,
		show: show,
		table: table,
		render: render,
		date: date,
		datetime: datetime,
		screen: screen,
		go: go,
		link: link,
		href: href
	};
})(window, document);
