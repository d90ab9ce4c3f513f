/*
 * Customer action screens (cts): call requests and other customer actions.
 * Uses the shared helpers of /static/app/erp.js (window.ERP).
 */
(function (ERP) {
	'use strict';
	if (!ERP) return;
	var el = ERP.el;
	var STATUSES = ['open', 'inprogress', 'done'];

	function openAction(row) {
		ERP.go('/cts/action/', {id: row.customerActionId || row.customer_action_id});
	}

	ERP.screen({path: '/cts/actions/', group: 'Customer actions', menu: 'Actions', title: 'Customer actions', render: function (main) {
		main.appendChild(el('p', null, ERP.link('+ New action', '/cts/action/')));
		ERP.panel(main, {title: 'Search actions', controller: 'CustomerActionController', action: 'search', button: 'Search', auto: true,
			open: openAction, fields: [
				{name: 'q', label: 'Search'},
				{name: 'customerId', label: 'Customer id', type: 'number'},
				{name: 'selectedCustomerId', label: 'Selected customer id', type: 'number'},
				{name: 'statusOpen', label: 'open', type: 'checkbox', value: true},
				{name: 'statusInprogress', label: 'in progress', type: 'checkbox', value: true},
				{name: 'statusDone', label: 'done', type: 'checkbox'},
				{name: 'pageNo', label: 'Page no', type: 'number', value: 0}
			]});
	}});

	ERP.screen({path: '/cts/action/', title: 'Customer action', render: function (main, q) {
		var id = q.id;
		var view = null;
		var save = ERP.panel(null, {title: id ? 'Edit action' : 'New action', controller: 'CustomerActionController', action: 'save',
			button: 'Save', json: 'customerAction', fields: [
				{name: 'customerActionId', label: 'Action id', type: 'number', readonly: true, help: 'empty = new action'},
				{name: 'status', label: 'Status', type: 'select', options: STATUSES, value: 'open'},
				{name: 'customerId', label: 'Customer id', type: 'number'},
				{name: 'startTime', label: 'Start time', type: 'datetime', value: ERP.datetime(new Date())},
				{name: 'subject', label: 'Subject'},
				{name: 'message', label: 'Message', type: 'textarea', rows: 6}
			],
			then: function (r) {
				if (!r || !r.success) return;
				if (r.customerActionId && String(r.customerActionId) !== String(id || '')) ERP.go('/cts/action/', {id: r.customerActionId});
				else if (view) view.run();
			}});
		if (id) {
			view = ERP.panel(main, {title: 'Action', controller: 'CustomerActionController', action: 'view', button: 'Reload', auto: true,
				fields: [{name: 'customerActionId', type: 'hidden', value: id}],
				then: function (r) {
					var a = r && r.action;
					if (a) save.set({customerActionId: a.customerActionId, status: a.status, customerId: a.customerId,
						startTime: a.startTime, subject: a.subject, message: a.message});
				}});
		}
		main.appendChild(save.el);
		if (id) {
			ERP.panel(main, {title: 'Delete this action', controller: 'CustomerActionController', action: 'delete', button: 'Delete',
				confirm: 'Delete this action?', fields: [{name: 'customerActionId', type: 'hidden', value: id}],
				then: function (r) { if (r && r.success) ERP.go('/cts/actions/'); }});
		}
		main.appendChild(el('p', null, ERP.link('« Customer actions', '/cts/actions/')));
	}});
})(window.ERP);
