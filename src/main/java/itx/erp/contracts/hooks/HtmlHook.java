/*
 * Plugs the contracts module into page assembly and resource loading. Two message bus subscribers
 * add the module's script and stylesheet paths to lists carried by page events. A lookup answers
 * "ErpConfig.getInputStream" by searching the classpath under the module's resource folders.
 */
package itx.erp.contracts.hooks;

import itx.contracts.StartContracts;
import itx.erp.base.model.ScriptTag;

import java.io.InputStream;
import java.util.List;

import belnorix.event.LookupChain;
import belnorix.event.MessageBus;

public class HtmlHook {

	public void register() {
		
		MessageBus.getInstance().subscribe(ev -> {
			// Every subscriber receives every bus message, so each handler ignores all but its own
			// message name.
			if (!"javascript-index-page".equals(ev.getMessage())) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<ScriptTag> scripts = (List<ScriptTag>) ev.getProp("value");
			// Adds to the list carried in the event instead of returning a value, so the entry
			// lands in whatever list the event's sender passed.
			scripts.add(new ScriptTag("/static/contracts.js"));
		});
		
		MessageBus.getInstance().subscribe(ev -> {
			if (!"css-index-page".equals(ev.getMessage())) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<String> sheets = (List<String>) ev.getProp("value");
			sheets.add("/static/css/contracts.css");
		});
		
		LookupChain.getInstance().addLookup("ErpConfig.getInputStream", (url) -> {
			InputStream is = null;
			// Tries four paths in order and keeps the first stream found, with and without a
			// separating slash. For url "static/a.js", the first path
			// "/itx/erp/contracts/resourcesstatic/a.js" fails and the second
			// "/itx/erp/contracts/resources/static/a.js" matches. If none match, null is returned.
			if (is == null) {
				is = StartContracts.class.getResourceAsStream("/itx/erp/contracts/resources" + url);
			}
			if (is == null) {
				is = StartContracts.class.getResourceAsStream("/itx/erp/contracts/resources/" + url);
			}
			if (is == null) {
				is = StartContracts.class.getResourceAsStream("./resources" + url);
			}
			if (is == null) {
				is = StartContracts.class.getResourceAsStream("./resources/" + url);
			}
			return is;
		});
	}
	
}
