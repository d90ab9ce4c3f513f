/*
 * Prepares the production-management module and then starts the main application. A one-shot
 * listener on "ErpConfig.initTables" initialises the module's database model and is subscribed
 * before the bean file is parsed and the configuration built. Another listener adds the module's
 * init script to the index page's script list.
 */
package itx.erp;

import itx.erp.base.model.ScriptTag;

import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;

import belnorix.db.model.DatabaseModel;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.event.MessageSubscriber;

public class StartProdMan {

	
	public void startProdman()throws Exception {
		
		MessageBus.getInstance().subscribe(new MessageSubscriber() {
			@Override
			public void message(EventMessage msg) {
				if(!"ErpConfig.initTables".equals(msg.getMessage())) return;
				
				try {
					DatabaseModel dmProdMan = ErpObjectContainer.getInstance().getDmProdman();
					ErpObjectContainer.getInstance().getSqlConnection().initModel(dmProdMan);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Unsubscribes after the first matching event even if initModel threw, so
				// initialisation is attempted only once.
				MessageBus.getInstance().unsubscribe(this);
			}
		});
		
		ErpObjectContainer.RTOB_ENABLED = false;
		ErpObjectContainer.CONTRACTS_ENABLED = false;
		ErpObjectContainer oc = ErpObjectContainer.getInstance();
		
		try(InputStream is = StartProdMan.class.getResourceAsStream("/itx/erp/prodman/conf/beans.xml")) {
			oc.parseXml(is);
		}
		
		// Makes the configuration, and with it the tables, now that the module's beans are read.
		oc.getAppConfig();
		
		MessageBus.getInstance().subscribe(msg -> {
			if(!"javascript-index-page".equals(msg.getMessage())) return;

			List<ScriptTag> l = (List<ScriptTag>) msg.getProp("value");
			// The event's "value" is the page's mutable script list, so adding here places the
			// script on the page.
			l.add(new ScriptTag("/static/app/widget/prodman/init.js"));
		});
		
	}
	
	public static void main(String[] args) {
		
		try {		
			
			
			StartProdMan sp = new StartProdMan();
			sp.startProdman();
			
		}catch (Exception ex) {
			
			// Any setup failure shows a dialog and exits with status 0, so startApp is never
			// reached in that case.
			JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage());
			ex.printStackTrace();	
			System.exit(0);
			
		}
		
		StartApp.startApp(args);
		
	}
	
}
