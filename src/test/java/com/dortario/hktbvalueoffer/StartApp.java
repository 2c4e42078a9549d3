/*
 * Launches the app, waits until the current screen is MainActivity, then prints the screen class,
 * the current tab tag, the tab count and every text in the window. It then draws the decor view
 * into an ARGB_8888 bitmap and saves it as PNG.
 */
package com.dortario.hktbvalueoffer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app as the launcher does, against the stub API
 * server, prints the texts of the first screen and writes it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		final IndexGroup index = launch();
		waitUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return screen(index) instanceof MainActivity;
			}
		});
		// The sleep lets background loads finish in real time, and idle then runs what they posted
		// to the main looper.
		Thread.sleep(1500);
		idle();
		View root = index.getWindow().getDecorView();
		System.out.println("== Screen: " + screen(index).getClass().getSimpleName() + " in tab "
				+ IndexGroup.mTabHost.getCurrentTabTag() + " of " + index.getTabWidget().getTabCount() + " tabs ==");
		System.out.print(texts(root));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: target/start.png ==");
	}
}
