package itx.erp.gui;

import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * The window of the desktop browser; its web view keeps the default user agent, which names
 * JavaFX.
 */
public class BrowserStage extends Stage {

	protected WebView webView = new WebView();

	public BrowserStage(String url) {
		titleProperty().bind(webView.getEngine().titleProperty());
		setScene(new Scene(webView, 1200, 800));
		webView.getEngine().load(url);
	}

	public WebEngine getWebEngine() {
		return webView.getEngine();
	}
}
