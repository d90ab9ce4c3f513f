/*
 * Contracts screens: contract list/search, one contract, tasks, contract types, alert settings.
 * Uses the shared helpers of /static/app/erp.js (window.ERP).
 */
(function (ERP) {
	'use strict';
	if (!ERP) return;
	var el = ERP.el;
	var G = 'Contracts';

	var STATUSES = ['open', 'negotiation', 'reviewal', 'accepted', 'active', 'expiring', 'terminated'];
	var UNITS = ['day', 'week', 'month', 'year'];
	var MOMENTS = ['on_date', 'since_date_recurrent', 'before_start', 'after_start', 'before_renewal', 'after_renewal', 'before_end', 'after_end'];
	var EVENT_STATUSES = ['open', 'inprogress', 'done'];
	// The weekly summary day is compared with Date.getDay() (ContractAlertMail.sendWeekly): 0 is Sunday.
	var DAYS = [[0, '0 Sunday'], [1, '1 Monday'], [2, '2 Tuesday'], [3, '3 Wednesday'], [4, '4 Thursday'], [5, '5 Friday'], [6, '6 Saturday']];

	function openContract(row) {
		ERP.go('/contracts/edit/', {id: row.contractId || row.contract_id});
	}

	function openTask(row) {
		ERP.go('/contracts/task/', {id: row.contractTaskId || row.contract_task_id});
	}

	function typeOptions() {
		return ERP.call('ContractTypeController', 'listTypes').then(function (r) {
			return [['', '']].concat((r.contractTypes || []).map(function (t) { return [t.contractTypeId, t.name]; }));
		});
	}

	/** "user-5" or "5" as 5, for actions that read userId as a number. */
	function userIdParams(v) {
		if (v.userId) v.userId = String(v.userId).replace(/^user-/, '');
		return v;
	}

	var userIdField = {name: 'userId', label: 'User id', type: 'picker', source: ['UsersController', 'listUsers'], value: ERP.config.userId || ''};

	function statusFlags(prefix) {
		return STATUSES.map(function (s) { return {name: prefix + s, label: s, type: 'checkbox'}; });
	}

	// ---- list -----------------------------------------------------------------------------------

	ERP.screen({path: '/contracts/', group: G, menu: 'Contracts', title: 'Contracts', render: function (main) {
		main.appendChild(el('p', null, ERP.link('+ New contract', '/contracts/edit/')));
		ERP.panel(main, {title: 'Search contracts', controller: 'ContractListController', action: 'index', button: 'Search', auto: true,
			open: openContract,
			fields: [
				{name: 'q', label: 'Search', help: 'name or customer name; customer-N filters on customer N'},
				{name: 'cid', label: 'Customer id', type: 'number'}
			].concat(statusFlags('st_')).concat([
				{name: 'pageNo', label: 'Page no', type: 'number', value: 0},
				{name: 'pageSize', label: 'Page size', type: 'number'},
				{name: 'excludeContractId', label: 'Exclude contract id', type: 'number'},
				{name: 'relatedContractId', label: 'Related to contract id', type: 'number'},
				{name: 'dbFileId', label: 'Linked to document id', type: 'number'}
			])});
		ERP.panel(main, {title: 'Export all contracts to Excel', controller: 'ContractListController', action: 'export', button: 'Download .xlsx',
			download: true});
		ERP.panel(main, {title: 'Recently edited', controller: 'ContractListController', action: 'recent', button: 'Reload', auto: true,
			open: openContract});
	}});

	// ---- one contract ---------------------------------------------------------------------------

	function contractFields() {
		return [
			{name: 'contractId', label: 'Contract id', type: 'number', readonly: true, help: 'empty = new contract'},
			{name: 'name', label: 'Name'},
			{name: 'status', label: 'Status', type: 'select', options: STATUSES, value: 'open'},
			{name: 'contractTypeId', label: 'Contract type', type: 'select', options: typeOptions},
			{name: 'customerId', label: 'Customer id', type: 'number'},
			{name: 'amountDescription', label: 'Value / amount'},
			{name: 'startDate', label: 'Start date', type: 'date'},
			{name: 'endDate', label: 'End date', type: 'date'},
			{name: 'timeNotice', label: 'Notice period', type: 'number'},
			{name: 'timeNoticeUnit', label: 'Notice unit', type: 'select', options: UNITS, value: 'month'},
			{name: 'autoRenew', label: 'Renew automatically', type: 'checkbox'},
			{name: 'renewPeriod', label: 'Renew period', type: 'number'},
			{name: 'renewUnit', label: 'Renew unit', type: 'select', options: UNITS, value: 'month'},
			{name: 'note', label: 'Note', type: 'textarea'},
			{name: 'perms', label: 'Permissions', type: 'lines', columns: [
				{name: 'ug', label: 'User or group (user-N / group-N)', type: 'picker', source: ['UsersController', 'listUserGroups']},
				{name: 'access', label: 'Access', type: 'select', options: ['read', 'write'], value: 'write'}
			]}
		];
	}

	/** Form values as the save action reads them: permission rows become perm_ug_N / perm_access_N. */
	function contractParams(v) {
		var p = {};
		Object.keys(v).forEach(function (k) { if (k !== 'perms') p[k] = v[k]; });
		(v.perms || []).forEach(function (r, i) {
			if (!r.ug) return;
			p['perm_ug_' + i] = r.ug;
			p['perm_access_' + i] = r.access || 'read';
		});
		return p;
	}

	function permRows(perms) {
		return (perms || []).map(function (p) {
			return {ug: p.refUserGroupId || (p.userId ? 'user-' + p.userId : p.groupId ? 'group-' + p.groupId : ''), access: p.accessMethod};
		});
	}

	ERP.screen({path: '/contracts/edit/', title: 'Contract', render: function (main, q) {
		var id = q.id;
		var head = el('div', {class: 'contract-head'});
		var related = el('div');
		main.appendChild(head);
		var save = ERP.panel(null, {title: id ? 'Edit contract' : 'New contract', controller: 'ContractEditController', action: 'save',
			button: 'Save', fields: contractFields(), params: contractParams,
			then: function (r) {
				if (r && r.success && r.contractId && String(r.contractId) !== String(id || '')) ERP.go('/contracts/edit/', {id: r.contractId});
				else if (r && r.success && view) view.run();
			}});
		var view = null;
		if (id) {
			view = ERP.panel(main, {title: 'Contract', controller: 'ContractEditController', action: 'view', button: 'Reload', auto: true,
				fields: [{name: 'contractId', type: 'hidden', value: id}],
				then: function (r) {
					var c = r && r.contract;
					if (!c) return;
					ERP.clear(head).appendChild(el('p', null, [
						el('span', {class: 'contract-status contract-status-' + c.status, text: c.status || ''}),
						' ' + (c.name || '') + (c.customerName ? ' — ' + c.customerName : ''),
						r.writable ? '' : el('span', {class: 'contract-readonly', text: ' (read only)'})
					]));
					save.set({contractId: c.contractId, name: c.name, status: c.status, contractTypeId: c.contractTypeId, customerId: c.customerId,
						amountDescription: c.amountDescription, startDate: c.startDate, endDate: c.endDate, timeNotice: c.timeNotice,
						timeNoticeUnit: c.timeNoticeUnit, autoRenew: c.autoRenew, renewPeriod: c.renewPeriod, renewUnit: c.renewUnit,
						note: c.note, perms: permRows(c.permissions)});
					ERP.clear(related).appendChild(ERP.table(c.relatedContracts || [], {open: function (row) {
						if (row.allowView === false) return window.alert('No permission to this contract');
						openContract(row);
					}, columns: ['contractId', 'name', 'customerName', 'status', 'allowView']}));
				}});
		} else {
			ERP.panel(main, {title: 'Default permissions', controller: 'ContractEditController', action: 'defaultSettings', button: 'Reload', auto: true,
				then: function (r) { if (r && r.permissions) save.set({perms: permRows(r.permissions)}); }});
		}
		main.appendChild(save.el);
		if (!id) return;
		var hid = {name: 'contractId', type: 'hidden', value: id};

		main.appendChild(el('h3', {text: 'Tasks'}));
		main.appendChild(el('p', null, ERP.link('+ New task', '/contracts/task/', {contractId: id})));
		ERP.panel(main, {title: 'Tasks of this contract', controller: 'ContractTaskController', action: 'listContract', button: 'Reload', auto: true,
			fields: [hid], open: openTask});

		main.appendChild(el('h3', {text: 'Documents'}));
		var files = ERP.panel(main, {title: 'Linked documents', controller: 'ContractEditController', action: 'listFiles', button: 'Reload', auto: true,
			fields: [hid]});
		function reloadFiles(r) { if (r && r.success) files.run(); }
		ERP.panel(main, {title: 'Link a document', controller: 'ContractEditController', action: 'linkFile', button: 'Link',
			fields: [hid, {name: 'dbFileId', label: 'Document id', type: 'number'}], then: reloadFiles});
		ERP.panel(main, {title: 'Unlink a document', controller: 'ContractEditController', action: 'unlinkFile', button: 'Unlink',
			fields: [hid, {name: 'dbFileId', label: 'Document id', type: 'number'}], then: reloadFiles});
		ERP.panel(main, {title: 'Reorder documents', controller: 'ContractEditController', action: 'updateFileSort', button: 'Save order',
			fields: [hid, {name: 'dbFileIds', label: 'Document ids', help: 'comma separated, in the new order'}], then: reloadFiles});

		main.appendChild(el('h3', {text: 'Related contracts'}));
		main.appendChild(related);
		var link = ERP.panel(null, {title: 'Link a related contract', controller: 'ContractEditController', action: 'linkRelatedContract', button: 'Link',
			fields: [hid, {name: 'refContractId', label: 'Contract id', type: 'number'}], then: function (r) { if (r && r.success) view.run(); }});
		ERP.panel(main, {title: 'Find contracts to link', controller: 'ContractListController', action: 'index', button: 'Search',
			fields: [{name: 'q', label: 'Search'}, {name: 'excludeContractId', type: 'hidden', value: id}, {name: 'pageNo', label: 'Page no', type: 'number', value: 0}],
			open: function (row) { link.set({refContractId: row.contractId}); }});
		main.appendChild(link.el);
		ERP.panel(main, {title: 'Unlink a related contract', controller: 'ContractEditController', action: 'unlinkRelatedContract', button: 'Unlink',
			fields: [hid, {name: 'refContractId', label: 'Contract id', type: 'number'}], then: function (r) { if (r && r.success) view.run(); }});

		ERP.panel(main, {title: 'Delete this contract', controller: 'ContractEditController', action: 'delete', button: 'Delete',
			confirm: 'Delete this contract with its tasks?', fields: [hid],
			then: function (r) { if (r && r.success) ERP.go('/contracts/'); }});
	}});

	// ---- tasks ----------------------------------------------------------------------------------

	function taskSearchFields() {
		return [
			{name: 'q', label: 'Search'},
			{name: 'status_open', label: 'open', type: 'checkbox', value: true},
			{name: 'status_inprogress', label: 'in progress', type: 'checkbox', value: true},
			{name: 'status_done', label: 'done', type: 'checkbox'},
			{name: 'upcoming', label: 'Upcoming', type: 'checkbox'}
		];
	}

	ERP.screen({path: '/contracts/tasks/', group: G, menu: 'Tasks', title: 'Contract tasks', render: function (main) {
		ERP.panel(main, {title: 'Dashboard: alerts due', controller: 'ContractTaskController', action: 'searchTasks', button: 'Reload', auto: true,
			fields: [{name: 'dashboardRequest', type: 'hidden', value: '1'}, {name: 'pageNo', label: 'Page no', type: 'number', value: 0}],
			open: openTask});
		ERP.panel(main, {title: 'Search tasks', controller: 'ContractTaskController', action: 'searchTasks', button: 'Search', open: openTask,
			fields: taskSearchFields().concat([
				{name: 'pageNo', label: 'Page no', type: 'number', value: 0},
				{name: 'pageSize', label: 'Page size', type: 'number'}
			])});
		ERP.panel(main, {title: 'Export tasks to Excel', controller: 'ContractTaskController', action: 'export', button: 'Download .xlsx',
			download: true, fields: taskSearchFields()});
	}});

	function taskFields() {
		return [
			{name: 'contractTaskId', label: 'Task id', type: 'number', readonly: true, help: 'empty = new task'},
			{name: 'contractId', label: 'Contract id', type: 'number'},
			{name: 'description', label: 'Description'},
			{name: 'active', label: 'Active', type: 'checkbox', value: true},
			{name: 'noticeMoment', label: 'Notice moment', type: 'select', options: MOMENTS, value: 'on_date'},
			{name: 'taskDate', label: 'Task date', type: 'date', help: 'for on_date and since_date_recurrent'},
			{name: 'timeNotice', label: 'Interval', type: 'number'},
			{name: 'timeNoticeUnit', label: 'Interval unit', type: 'select', options: UNITS, value: 'month'},
			{name: 'note', label: 'Note', type: 'textarea'},
			{name: 'csOpen', label: 'Contract status open', type: 'checkbox'},
			{name: 'csNegotiation', label: '… negotiation', type: 'checkbox'},
			{name: 'csReviewal', label: '… reviewal', type: 'checkbox'},
			{name: 'csAccepted', label: '… accepted', type: 'checkbox'},
			{name: 'csActive', label: '… active', type: 'checkbox'},
			{name: 'csExpiring', label: '… expiring', type: 'checkbox'},
			{name: 'csTerminated', label: '… terminated', type: 'checkbox'}
		];
	}

	ERP.screen({path: '/contracts/task/', title: 'Contract task', render: function (main, q) {
		var id = q.id;
		var contractId = q.contractId;
		var events = el('div');
		var back = el('p');
		main.appendChild(back);
		function backLink(cid) {
			ERP.clear(back);
			if (cid) back.appendChild(ERP.link('« Contract ' + cid, '/contracts/edit/', {id: cid}));
		}
		backLink(contractId);
		var save = ERP.panel(null, {title: id ? 'Edit task' : 'New task', controller: 'ContractTaskController', action: 'save', button: 'Save',
			fields: taskFields(), values: {contractId: contractId},
			then: function (r) {
				if (!r || !r.success) return;
				if (view) view.run();
				else ERP.go('/contracts/edit/', {id: save.form.get().contractId});
			}});
		var upd = ERP.panel(null, {title: 'Update an alert event', controller: 'ContractTaskController', action: 'updateTaskEvent', button: 'Update',
			fields: [
				{name: 'contractTaskEventId', label: 'Event id', type: 'number'},
				{name: 'status', label: 'Status', type: 'select', options: EVENT_STATUSES},
				{name: 'note', label: 'Note', type: 'textarea'}
			], then: function (r) { if (r && r.success && view) view.run(); }});
		var view = null;
		if (id) {
			view = ERP.panel(main, {title: 'Task', controller: 'ContractTaskController', action: 'view', button: 'Reload', auto: true,
				fields: [{name: 'contractTaskId', type: 'hidden', value: id}],
				then: function (r) {
					var t = r && r.contractTask;
					if (!t) return;
					backLink(t.contractId);
					var v = {};
					taskFields().forEach(function (f) { if (t[f.name] !== undefined) v[f.name] = t[f.name]; });
					save.set(v);
					ERP.clear(events).appendChild(ERP.table(t.events || [], {openLabel: 'edit', open: function (e) {
						upd.set({contractTaskEventId: e.contractTaskEventId, status: e.status, note: e.note});
					}}));
				}});
			main.appendChild(el('h3', {text: 'Alert events (newest first)'}));
			main.appendChild(events);
			main.appendChild(upd.el);
		}
		main.appendChild(save.el);
		if (id) {
			ERP.panel(main, {title: 'Delete this task', controller: 'ContractTaskController', action: 'deleteTask', button: 'Delete',
				confirm: 'Delete this task and its events?', fields: [{name: 'contractTaskId', type: 'hidden', value: id}],
				then: function (r) { if (r && r.success) ERP.go('/contracts/tasks/'); }});
		}
	}});

	// ---- contract types -------------------------------------------------------------------------

	ERP.screen({path: '/contracts/types/', group: G, menu: 'Contract types', title: 'Contract types', render: function (main) {
		var list;
		function reload(r) { if (r && r.success) list.run(); }
		var save = ERP.panel(null, {title: 'Save contract type', controller: 'ContractTypeController', action: 'save', button: 'Save',
			fields: [{name: 'contractTypeId', label: 'Type id', type: 'number', help: 'empty = new type'}, {name: 'name', label: 'Name'}],
			then: reload});
		var view = ERP.panel(null, {title: 'View contract type', controller: 'ContractTypeController', action: 'view', button: 'View',
			fields: [{name: 'id', label: 'Type id', type: 'number'}],
			then: function (r) { if (r && r.contractType) save.set({contractTypeId: r.contractType.contractTypeId, name: r.contractType.name}); }});
		list = ERP.panel(main, {title: 'Contract types', controller: 'ContractTypeController', action: 'listTypes', button: 'Reload', auto: true,
			open: function (row) { view.set({id: row.contractTypeId}); view.run(); }});
		ERP.panel(main, {title: 'Contract types (index)', controller: 'ContractTypeController', action: 'index', button: 'Load'});
		main.appendChild(view.el);
		main.appendChild(save.el);
		ERP.panel(main, {title: 'Delete contract type', controller: 'ContractTypeController', action: 'delete', button: 'Delete',
			confirm: 'Delete this contract type?', fields: [{name: 'contractTypeId', label: 'Type id', type: 'number'}], then: reload});
		ERP.panel(main, {title: 'Reorder contract types', controller: 'ContractTypeController', action: 'updateSort', button: 'Save order',
			fields: [{name: 'ids', label: 'Type ids', help: 'comma separated, in the new order'}], then: reload});
	}});

	// ---- alert mail settings --------------------------------------------------------------------

	ERP.screen({path: '/contracts/settings/', group: G, menu: 'Alert settings', title: 'Contract alert mails', render: function (main) {
		var save = ERP.panel(null, {title: 'Save alert settings', controller: 'ContractSettingsController', action: 'save', button: 'Save',
			json: 'settings', fields: [
				{name: 'dailyAlerts', label: 'Daily alerts', type: 'checkbox'},
				{name: 'dailyZeroUpdates', label: 'Also when nothing is due', type: 'checkbox'},
				{name: 'dailyAlertsMo', label: 'on Monday', type: 'checkbox'},
				{name: 'dailyAlertsTu', label: 'on Tuesday', type: 'checkbox'},
				{name: 'dailyAlertsWe', label: 'on Wednesday', type: 'checkbox'},
				{name: 'dailyAlertsTh', label: 'on Thursday', type: 'checkbox'},
				{name: 'dailyAlertsFr', label: 'on Friday', type: 'checkbox'},
				{name: 'dailyAlertsSa', label: 'on Saturday', type: 'checkbox'},
				{name: 'dailyAlertsSu', label: 'on Sunday', type: 'checkbox'},
				{name: 'weeklySummary', label: 'Weekly summary', type: 'checkbox'},
				{name: 'weeklySummaryDay', label: 'Weekly summary day', type: 'select', options: DAYS}
			]});
		ERP.panel(main, {title: 'Current alert settings', controller: 'ContractSettingsController', action: 'index', button: 'Reload', auto: true,
			then: function (r) { if (r && r.settings) save.set(r.settings); }});
		main.appendChild(save.el);

		main.appendChild(el('h3', {text: 'One user\'s subscriptions'}));
		var usave = ERP.panel(null, {title: 'Save subscriptions', controller: 'ContractSettingsController', action: 'saveUserSettings', button: 'Save',
			params: userIdParams, fields: [userIdField,
				{name: 'dailyAlerts', label: 'Daily alerts', type: 'checkbox'},
				{name: 'weeklyUpdate', label: 'Weekly update', type: 'checkbox'}]});
		ERP.panel(main, {title: 'View subscriptions', controller: 'ContractSettingsController', action: 'userSettings', button: 'View',
			params: userIdParams, fields: [userIdField],
			then: function (r, p) {
				if (r && r.settings) usave.set({userId: p.form.get().userId, dailyAlerts: r.settings.dailyAlerts, weeklyUpdate: r.settings.weeklyUpdate});
			}});
		main.appendChild(usave.el);
		ERP.panel(main, {title: 'Send the weekly update now', controller: 'ContractTaskController', action: 'sendWeeklyUpdate', button: 'Send',
			params: userIdParams, fields: [userIdField]});
		ERP.panel(main, {title: 'Send the daily alerts now', controller: 'ContractTaskController', action: 'sendDailyAlerts', button: 'Send',
			params: userIdParams, fields: [userIdField]});
	}});
})(window.ERP);
