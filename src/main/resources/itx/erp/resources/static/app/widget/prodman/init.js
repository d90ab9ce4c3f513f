/*
 * Production and stock screens (prodman): categories, goods, recipes, bookings, reports.
 * Uses the shared helpers of /static/app/erp.js (window.ERP).
 */
(function (ERP) {
	'use strict';
	if (!ERP) return;
	var el = ERP.el;
	var G = 'Production';

	var TYPE_GOODS = ['pieces', 'weight'];
	var BOOKING_TYPES = ['po', 'purchase', 'sale', 'correction'];
	var BOOKING_STATUSES = ['open', 'inprogress', 'cancelled', 'done'];
	var BOOKING_LINE_TYPES = ['default-good', 'default-text', 'produced-good', 'produced-text'];
	var RECIPE_LINE_TYPES = ['material', 'text'];

	var goodsPicker = {type: 'picker', source: ['GoodsController', 'tableSearch']};
	var categoryPicker = {type: 'picker', source: ['CategoryController', 'listCategories']};

	function f(name, label, type, extra) {
		var o = {name: name, label: label, type: type};
		Object.keys(extra || {}).forEach(function (k) { o[k] = extra[k]; });
		return o;
	}

	function pick(obj, names) {
		var o = {};
		names.forEach(function (n) { if (obj && obj[n] !== undefined && obj[n] !== null) o[n] = obj[n]; });
		return o;
	}

	function ok(r) {
		return r && r.success;
	}

	// ---- categories -----------------------------------------------------------------------------

	ERP.screen({path: '/prodman/categories/', group: G, menu: 'Categories', title: 'Categories', render: function (main) {
		var list;
		var save = ERP.panel(null, {title: 'Save category', controller: 'CategoryController', action: 'save', button: 'Save', json: 'category',
			fields: [f('categoryId', 'Category id', 'number', {help: 'empty = new category'}), f('name', 'Name'), f('note', 'Note', 'textarea')],
			then: function (r) { if (ok(r)) list.run(); }});
		var view = ERP.panel(null, {title: 'View category', controller: 'CategoryController', action: 'view', button: 'View',
			fields: [f('categoryId', 'Category id', 'number')],
			then: function (r) { if (r && r.category) save.set(pick(r.category, ['categoryId', 'name', 'note'])); }});
		list = ERP.panel(main, {title: 'Categories', controller: 'CategoryController', action: 'index', button: 'Reload', auto: true,
			open: function (row) { view.set({categoryId: row.categoryId}); view.run(); }});
		main.appendChild(view.el);
		main.appendChild(save.el);
		ERP.panel(main, {title: 'Delete category', controller: 'CategoryController', action: 'delete', button: 'Delete',
			confirm: 'Delete this category?', fields: [f('categoryId', 'Category id', 'number')], then: function (r) { if (ok(r)) list.run(); }});
		ERP.panel(main, {title: 'Category picker search', controller: 'CategoryController', action: 'listCategories', button: 'Search',
			fields: [f('q', 'Name starts with')]});
	}});

	// ---- goods ----------------------------------------------------------------------------------

	ERP.screen({path: '/prodman/goods/', group: G, menu: 'Goods', title: 'Goods', render: function (main) {
		var list;
		var save = ERP.panel(null, {title: 'Save goods', controller: 'GoodsController', action: 'save', button: 'Save', json: 'goods',
			fields: [
				f('goodsId', 'Goods id', 'number', {help: 'empty = new goods'}),
				f('name', 'Name'),
				f('typeGood', 'Type', 'select', {options: TYPE_GOODS, value: 'weight'}),
				f('articleCode', 'Article code'),
				f('specGravity', 'Specific gravity', 'number'),
				f('categoryId', 'Category id', categoryPicker.type, {source: categoryPicker.source})
			],
			then: function (r) { if (ok(r)) list.run(); }});
		var view = ERP.panel(null, {title: 'View goods', controller: 'GoodsController', action: 'view', button: 'View',
			fields: [f('goodsId', 'Goods id', 'number')],
			then: function (r) {
				if (r && r.goods) save.set(pick(r.goods, ['goodsId', 'name', 'typeGood', 'articleCode', 'specGravity', 'categoryId']));
			}});
		list = ERP.panel(main, {title: 'Goods', controller: 'GoodsController', action: 'index', button: 'List', auto: true,
			fields: [
				f('typeGoods', 'Type', 'select', {options: [['', '(all)']].concat(TYPE_GOODS)}),
				f('categoryId', 'Category id', categoryPicker.type, {source: categoryPicker.source})
			],
			open: function (row) { view.set({goodsId: row.goodsId}); view.run(); }});
		main.appendChild(view.el);
		main.appendChild(save.el);
		ERP.panel(main, {title: 'Delete goods', controller: 'GoodsController', action: 'delete', button: 'Delete',
			confirm: 'Delete these goods?', fields: [f('goodsId', 'Goods id', 'number')], then: function (r) { if (ok(r)) list.run(); }});
		ERP.panel(main, {title: 'Goods picker search', controller: 'GoodsController', action: 'tableSearch', button: 'Search',
			fields: [f('q', 'Search'), f('value', 'Selected goods id', 'number')]});
		ERP.panel(main, {title: 'Stock preview for booking lines', controller: 'GoodsController', action: 'inventoryGoods', button: 'Calculate',
			fields: [
				f('bookingType', 'Booking type', 'select', {options: [['', '(none)']].concat(BOOKING_TYPES)}),
				f('excludeBookingId', 'Exclude booking id', 'number'),
				inventoryLines('goods')
			]});
	}});

	/** The goods lines of GoodsController.inventoryGoods. */
	function inventoryLines(name) {
		return f(name, 'Lines', 'lines', {columns: [
			f('lineType', 'Line type', 'select', {options: BOOKING_LINE_TYPES, value: 'default-good'}),
			f('goodsId', 'Goods id', goodsPicker.type, {source: goodsPicker.source}),
			f('goodsName', 'Goods name'),
			f('description', 'Description'),
			f('quantity', 'Quantity', 'number'),
			f('quantityActual', 'Actual qty', 'number'),
			f('recipeId', 'Recipe id', 'number'),
			f('recipeLineId', 'Recipe line id', 'number')
		]});
	}

	// ---- recipes --------------------------------------------------------------------------------

	function openRecipe(row) {
		ERP.go('/prodman/recipe/', {id: row.recipeId});
	}

	ERP.screen({path: '/prodman/recipes/', group: G, menu: 'Recipes', title: 'Recipes', render: function (main) {
		main.appendChild(el('p', null, ERP.link('+ New recipe', '/prodman/recipe/')));
		ERP.panel(main, {title: 'Search recipes', controller: 'RecipeController', action: 'index', button: 'Search', auto: true, open: openRecipe,
			fields: [f('q', 'Search'), f('goodsId', 'Uses goods id', goodsPicker.type, {source: goodsPicker.source}), f('pageNo', 'Page no', 'number', {value: 0})]});
		ERP.panel(main, {title: 'Recent recipes', controller: 'RecipeController', action: 'recent', button: 'Reload', auto: true, open: openRecipe});
	}});

	ERP.screen({path: '/prodman/recipe/', title: 'Recipe', render: function (main, q) {
		var id = q.id;
		var save = ERP.panel(null, {title: id ? 'Edit recipe' : 'New recipe', controller: 'RecipeController', action: 'save', button: 'Save',
			json: 'recipe', fields: [
				f('recipeId', 'Recipe id', 'number', {readonly: true, help: 'empty = new recipe'}),
				f('name', 'Name'),
				f('note', 'Note', 'textarea'),
				f('lines', 'Lines', 'lines', {columns: [
					f('recipeLineId', 'Line id', 'number', {readonly: true}),
					f('lineType', 'Type', 'select', {options: RECIPE_LINE_TYPES, value: 'material'}),
					f('goodsId', 'Goods id', goodsPicker.type, {source: goodsPicker.source}),
					f('quantity', 'Quantity', 'number'),
					f('description', 'Text (text lines)')
				]})
			],
			then: function (r) {
				if (!ok(r)) return;
				if (r.recipeId && String(r.recipeId) !== String(id || '')) ERP.go('/prodman/recipe/', {id: r.recipeId});
				else if (view) view.run();
			}});
		var produce = ERP.panel(null, {title: 'Create a production order from this recipe', controller: 'BookingController',
			action: 'createFromRecipe', button: 'Create order', json: 'recipe', fields: [
				f('recipeId', 'Recipe id', 'hidden', {value: id}),
				f('lines', 'Quantities', 'lines', {columns: [
					f('recipeLineId', 'Line id', 'number', {readonly: true}),
					f('label', 'Goods / text', 'text', {readonly: true}),
					f('quantity', 'Quantity', 'number')
				]})
			],
			params: function (v) {
				return {recipe: {recipeId: v.recipeId, lines: (v.lines || []).map(function (l) { return pick(l, ['recipeLineId', 'quantity']); })}};
			},
			then: function (r) { if (ok(r) && r.bookingId) ERP.go('/prodman/booking/', {id: r.bookingId}); }});
		var view = null;
		if (id) {
			view = ERP.panel(main, {title: 'Recipe', controller: 'RecipeController', action: 'view', button: 'Reload', auto: true,
				fields: [f('recipeId', 'Recipe id', 'hidden', {value: id}), f('fetchGoods', 'Also list weight goods', 'select', {options: [['0', 'no'], ['1', 'yes']]})],
				then: function (r) {
					var rec = r && r.recipe;
					if (!rec) return;
					var lines = (rec.lines || []).map(function (l) {
						return pick(l, ['recipeLineId', 'lineType', 'goodsId', 'quantity', 'description']);
					});
					save.set({recipeId: rec.recipeId, name: rec.name, note: rec.note, lines: lines});
					produce.set({lines: (rec.lines || []).map(function (l) {
						return {recipeLineId: l.recipeLineId, label: l.lineType === 'text' ? l.description : l.goodsName, quantity: l.quantity};
					})});
				}});
		} else {
			ERP.panel(main, {title: 'Weight goods for the lines', controller: 'RecipeController', action: 'defaults', button: 'Load'});
		}
		main.appendChild(save.el);
		if (!id) return;
		main.appendChild(produce.el);
		ERP.panel(main, {title: 'Delete this recipe', controller: 'RecipeController', action: 'delete', button: 'Delete',
			confirm: 'Delete this recipe?', fields: [f('recipeId', 'Recipe id', 'hidden', {value: id})],
			then: function (r) { if (ok(r)) ERP.go('/prodman/recipes/'); }});
	}});

	// ---- bookings -------------------------------------------------------------------------------

	function openBooking(row) {
		ERP.go('/prodman/booking/', {id: row.bookingId});
	}

	/** The search only lists the statuses and types that are ticked (none ticked finds nothing), so all start ticked. */
	function bookingFilters() {
		return [f('q', 'Search', 'text', {help: 'a number also finds that booking id'}), f('customer_id', 'Customer id', 'number')]
			.concat(BOOKING_STATUSES.map(function (s) { return f('st_' + s, 'status ' + s, 'checkbox', {value: true}); }))
			.concat(BOOKING_TYPES.map(function (t) { return f('type_' + t, 'type ' + t, 'checkbox', {value: true}); }));
	}

	ERP.screen({path: '/prodman/bookings/', group: G, menu: 'Bookings', title: 'Bookings', render: function (main) {
		main.appendChild(el('p', null, ERP.link('+ New booking', '/prodman/booking/')));
		ERP.panel(main, {title: 'Search bookings', controller: 'BookingController', action: 'index', button: 'Search', auto: true, open: openBooking,
			fields: bookingFilters().concat([f('pageNo', 'Page no', 'number', {value: 0})])});
		ERP.panel(main, {title: 'Export bookings to Excel', controller: 'BookingController', action: 'export', button: 'Download .xlsx',
			download: true, fields: bookingFilters()});
		ERP.panel(main, {title: 'Recent bookings', controller: 'BookingController', action: 'recent', button: 'Reload', auto: true, open: openBooking});
	}});

	ERP.screen({path: '/prodman/booking/', title: 'Booking', render: function (main, q) {
		var id = q.id;
		var save = ERP.panel(null, {title: id ? 'Edit booking' : 'New booking', controller: 'BookingController', action: 'save', button: 'Save',
			json: 'booking', fields: [
				f('bookingId', 'Booking id', 'number', {readonly: true, help: 'empty = new booking'}),
				f('type', 'Type', 'select', {options: BOOKING_TYPES, value: 'sale'}),
				f('status', 'Status', 'select', {options: BOOKING_STATUSES, value: 'open'}),
				f('customerId', 'Customer id', 'number'),
				f('ref1', 'Reference'),
				f('orderDate', 'Order date', 'date', {value: ERP.date(new Date())}),
				f('description', 'Description'),
				f('note', 'Note', 'textarea'),
				f('lines', 'Lines', 'lines', {columns: [
					f('bookingLineId', 'Line id', 'number', {readonly: true}),
					f('lineType', 'Type', 'select', {options: BOOKING_LINE_TYPES, value: 'default-good'}),
					f('goodsId', 'Goods id', goodsPicker.type, {source: goodsPicker.source}),
					f('description', 'Text (lines without goods)'),
					f('quantity', 'Quantity', 'number'),
					f('quantityActual', 'Actual qty (purchase)', 'number')
				]})
			],
			then: function (r) {
				if (!ok(r)) return;
				if (r.bookingId && String(r.bookingId) !== String(id || '')) ERP.go('/prodman/booking/', {id: r.bookingId});
				else if (view) view.run();
			}});
		var view = null;
		if (id) {
			view = ERP.panel(main, {title: 'Booking', controller: 'BookingController', action: 'view', button: 'Reload', auto: true,
				fields: [f('bookingId', 'Booking id', 'hidden', {value: id}), f('fetchGoods', 'Also list all goods', 'checkbox')],
				then: function (r) {
					var b = r && r.booking;
					if (!b) return;
					var v = pick(b, ['bookingId', 'type', 'status', 'customerId', 'ref1', 'orderDate', 'description', 'note']);
					v.lines = (b.lines || []).map(function (l) {
						return pick(l, ['bookingLineId', 'lineType', 'goodsId', 'description', 'quantity', 'quantityActual']);
					});
					save.set(v);
				}});
		}
		main.appendChild(save.el);
		ERP.panel(main, {title: 'Stock preview for these lines', controller: 'GoodsController', action: 'inventoryGoods', button: 'Calculate',
			params: function () {
				var b = save.form.get();
				return {bookingType: b.type, excludeBookingId: b.bookingId, goods: b.lines || []};
			}});
		if (!id) return;
		var hid = f('bookingId', 'Booking id', 'hidden', {value: id});
		var files = ERP.panel(main, {title: 'Documents', controller: 'BookingController', action: 'files', button: 'Reload', auto: true, fields: [hid]});
		function reloadFiles(r) { if (ok(r)) files.run(); }
		ERP.panel(main, {title: 'Link a document', controller: 'BookingController', action: 'linkFile', button: 'Link',
			fields: [hid, f('dbFileId', 'Document id', 'number')], then: reloadFiles});
		ERP.panel(main, {title: 'Unlink a document', controller: 'BookingController', action: 'unlinkFile', button: 'Unlink',
			fields: [hid, f('dbFileId', 'Document id', 'number')], then: reloadFiles});
		ERP.panel(main, {title: 'Reorder documents', controller: 'BookingController', action: 'updateFileSort', button: 'Save order',
			fields: [hid, f('bookingFileIds', 'Booking file ids', 'text', {help: 'comma separated, in the new order'})], then: reloadFiles});
		ERP.panel(main, {title: 'Delete this booking', controller: 'BookingController', action: 'delete', button: 'Delete',
			confirm: 'Delete this booking?', fields: [hid], then: function (r) { if (ok(r)) ERP.go('/prodman/bookings/'); }});
	}});

	// ---- reports --------------------------------------------------------------------------------

	function usageFilters() {
		return [f('sd', 'From date', 'date'), f('ed', 'To date', 'date'), f('customerId', 'Customer id', 'number'),
			f('goodsId', 'Goods id', goodsPicker.type, {source: goodsPicker.source})]
			.concat(BOOKING_TYPES.map(function (t) { return f(t, 'type ' + t, 'checkbox'); }))
			.concat(BOOKING_STATUSES.map(function (s) { return f(s, 'status ' + s, 'checkbox'); }));
	}

	ERP.screen({path: '/prodman/reports/', group: G, menu: 'Reports', title: 'Stock and usage', render: function (main) {
		var usage = ERP.panel(null, {title: 'Bookings that use a goods item', controller: 'InventoryReportController', action: 'searchGoods',
			button: 'Search', fields: [f('goodsId', 'Goods id', goodsPicker.type, {source: goodsPicker.source}), f('pageNo', 'Page no', 'number', {value: 0})]});
		ERP.panel(main, {title: 'Stock report', controller: 'InventoryReportController', action: 'index', button: 'Reload', auto: true,
			then: function (r, p) {
				if (!r || !r.report) return;
				var rows = (r.report.goodsList || []).map(function (e) {
					var g = e.goods || {};
					return {goodsId: g.goodsId, name: g.name, typeGood: g.typeGood, categoryName: g.categoryName, articleCode: g.articleCode,
						quantity: e.quantity, ordered: e.ordered};
				});
				ERP.clear(p.out).appendChild(ERP.table(rows, {openLabel: 'usage', open: function (row) {
					usage.set({goodsId: row.goodsId, pageNo: 0});
					usage.run();
				}}));
			}});
		ERP.panel(main, {title: 'Export the stock report', controller: 'InventoryReportController', action: 'export', button: 'Download .xlsx', download: true});
		main.appendChild(usage.el);
		ERP.panel(main, {title: 'Usage report', controller: 'UsageReportController', action: 'index', button: 'Show',
			fields: usageFilters().concat([f('pageNo', 'Page no', 'number', {value: 0})])});
		ERP.panel(main, {title: 'Export the usage report', controller: 'UsageReportController', action: 'export', button: 'Download .xlsx',
			download: true, fields: usageFilters()});
	}});
})(window.ERP);
