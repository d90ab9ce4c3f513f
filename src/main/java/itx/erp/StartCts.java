/*
 * Prepares the tracker module, then starts the main application. A one-shot listener for
 * "ErpConfig.initTables" initialises the module's database model; it is subscribed before the bean
 * file is parsed and the configuration fetched, so it is already listening during that setup.
 * Other listeners add the module's init script to the index page and rewrite outgoing email text:
 * before sending, a call-link placeholder is replaced, and after saving, a tracking image is
 * appended. Both use the app uid and the message id. A background thread calls the tracker service
 * once a minute until stopCts clears the running flag shared with it.
 */
package itx.erp;

import itx.erp.base.model.ScriptTag;
import itx.erp.cts.service.TrackerService;
import itx.erp.helper.ErpConfig;
import itx.erp.webmail.model.EmailMessage;

import java.io.InputStream;
import java.util.List;

import javax.swing.JOptionPane;

import belnorix.db.model.DatabaseModel;
import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.event.MessageSubscriber;

public class StartCts {

	public Thread threadPollWebservice = null;
	/**
	 * Loop condition of the poll thread; clearing it lets the loop end after its current pass.
	 */
	public boolean running = true;
	
	public static void main(String[] args) {
		
		StartCts c = new StartCts();
		// Runs before startApp so the module's listeners, beans and poll thread exist before the
		// application starts.
		c.startCts();
		
		StartApp.startApp(args);
		
	}

	public void stopCts() {
		
		running = false;
		// Interrupting wakes the thread from its 60-second sleep so it exits at once; startCts
		// must have run first, because the thread field is null until then.
		threadPollWebservice.interrupt();
		
	}
	
	public void startCts() {
		
		try {
				
			MessageBus.getInstance().subscribe(new MessageSubscriber() {
				@Override
				public void message(EventMessage msg) {
					if(!"ErpConfig.initTables".equals(msg.getMessage())) return;
					try {
						DatabaseModel dmCts = (DatabaseModel) ErpObjectContainer.getInstance().getBean("dmCts");
						ErpObjectContainer.getInstance().getSqlConnection().initModel(dmCts);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Removes itself after the first matching event whether or not initModel
					// succeeded, so the model is initialised at most once.
					MessageBus.getInstance().unsubscribe(this);
				}
			});
		
			// Set before the container is obtained and the bean file parsed, so they are in force
			// during that setup.
			ErpObjectContainer.RTOB_ENABLED = false;
			ErpObjectContainer.CONTRACTS_ENABLED = false;
			ErpObjectContainer oc = ErpObjectContainer.getInstance();
			
			try(InputStream is = StartCts.class.getResourceAsStream("/itx/erp/cts/conf/beans.xml")) {
				oc.parseXml(is);
			}
			
			oc.getAppConfig();
			
			MessageBus.getInstance().subscribe(msg -> {
				if(!"javascript-index-page".equals(msg.getMessage())) return;

				// The event's "value" is the mutable list of script tags for the index page;
				// adding to it puts the module's init script on that page.
				List<ScriptTag> l = (List<ScriptTag>) msg.getProp("value");
				l.add(new ScriptTag("/static/app/widget/cts/init.js"));
			});
			
			MessageBus.getInstance().subscribe(msg -> {
				if(!"EmailService.sendEmail".equals(msg.getMessage())) return;

				EmailMessage em = (EmailMessage) msg.getProp("value");
				
				String tc = em.getTextContent();
				try {
					ErpConfig appConfig = ErpObjectContainer.getInstance().getAppConfig();
					String contacturl = "https://www.tracker.example/cts/contact-"+appConfig.getAppUid()+"." + em.getEmailMessageId();
					// Every "[[call_link]]" placeholder is replaced, with the brackets escaped
					// because replaceAll takes a regex; for uid U and message id 42 the link ends
					// in "contact-U.42".
					tc = tc.replaceAll("\\[\\[call_link\\]\\]", "<a href=\"" + contacturl + "\">Belafspraak inplannen</a>");
					em.setTextContent(tc);
				}catch (Exception e) {

					e.printStackTrace();
				}
				
			});
			
			// after saving, a tracking pixel is appended to the message text
			MessageBus.getInstance().subscribe(msg -> {
				if(!"EmailService.sendEmail-afterSave".equals(msg.getMessage())) return;

				EmailMessage em = (EmailMessage) msg.getProp("value");
				
				String tc = em.getTextContent();
				try {
					ErpConfig appConfig = ErpObjectContainer.getInstance().getAppConfig();
					String pxurl = "https://www.tracker.example/cts/pixel-"+appConfig.getAppUid()+"." + em.getEmailMessageId() + ".png";
					// The image is appended rather than substituted, once per afterSave event, so
					// it carries the saved message's id.
					tc += "<img src=\""+pxurl+"\" />";
					em.setTextContent(tc);
				}catch (Exception e) {

					e.printStackTrace();
				}
				
			});
			
			
			threadPollWebservice = new Thread(new Runnable() {
				@Override
				public void run() {
					while(running) {
						try {
						
							// The bean is fetched again on every pass instead of being held across
							// iterations.
							TrackerService trackerService = (TrackerService) ErpObjectContainer.getInstance().getBean("trackerService");
							
							trackerService.updateTracker();
						
						}catch (Exception ex) {
							ex.printStackTrace();
							// Other exceptions are only logged, so one failed update does not stop
							// polling.
							if(ex instanceof InterruptedException) break;
						}
						try {
							Thread.sleep(60000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt during the sleep ends the thread.
							break;
						}
					}
				}
			});
			threadPollWebservice.start();
	
		
			
		}catch (Exception ex) {
			// Hosted in a servlet container, the failure fails the servlet's start instead.
			if (ErpObjectContainer.HOSTED) throw new IllegalStateException(ex);
			
			JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage());
			ex.printStackTrace();	
			System.exit(0);
			
		}		
		
	}
	
}
