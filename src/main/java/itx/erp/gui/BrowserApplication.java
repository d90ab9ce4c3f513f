package itx.erp.gui;

import itx.erp.ErpObjectContainer;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * The desktop window: a browser on the program's own server (system property erp.weburl).
 */
public class BrowserApplication extends Application {

	/** Runs when the window is hidden. */
	public static EventHandler<WindowEvent> onhidden = null;

	/**
	 * Opens the window; returns when it is closed.
	 */
	public void start() {
		Application.launch(BrowserApplication.class);
	}

	@Override
	public void start(Stage primaryStage) {
		BrowserStage stage = new BrowserStage(System.getProperty("erp.weburl"));
		stage.setOnHidden(e -> {
			if (onhidden != null) {
				onhidden.handle(e);
			}
		});
		ErpObjectContainer.getInstance().setBean("browserStage", stage);
		stage.show();
	}
}
