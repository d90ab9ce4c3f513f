package itx.erp.gui;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.concurrent.Worker;

import belnorix.container.ObjectContainer;

/**
 * Runs a program's main (args[0]) and reports what its window shows once the page is loaded;
 * with -DcloseWindow=1 it then closes the window as a user would.
 */
public class WindowRun {

	public static void main(String[] args) throws Exception {
		Thread t = new Thread(() -> {
			try {
				Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		t.start();
		for (int i = 0; i < 600; i++) {
			Thread.sleep(100);
			BrowserStage stage = null;
			try {
				stage = (BrowserStage) ObjectContainer.instance.getBean("browserStage");
			} catch (Exception ex) {
				continue;
			}
			BrowserStage s = stage;
			CompletableFuture<String> shown = new CompletableFuture<>();
			Platform.runLater(() -> shown.complete(s.getWebEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
					? s.getWebEngine().getLocation() + " " + s.getTitle() : null));
			if (shown.get() == null) {
				continue;
			}
			System.out.println("shown " + shown.get());
			if (Boolean.getBoolean("closeWindow")) {
				Platform.runLater(stage::close);
			}
			return;
		}
	}
}
