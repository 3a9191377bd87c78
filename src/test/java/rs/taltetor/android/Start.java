package rs.taltetor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import store.StoreService;

/**
 * Starts the app as Android would, with Robolectric as the host: the store's service stand-in
 * on loopback, WelcomeScreenActivity, and a PNG of its window. Not part of the test run:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	
	@Test
	public void start() throws Exception {
		StoreService service = StoreService.start(new File("stubs"));
		// rootUrl is static and set before the activity starts, so its first requests go to the
		// local service.
		HTTPClient.rootUrl = service.url();
		Activity activity = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		
		View window = activity.getWindow().getDecorView();
		// The decor view has its size after setup. NATIVE graphics mode makes draw produce real
		// pixels.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/welcome-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Welcome screen: " + png.getAbsolutePath() + ", store service: " + service.url());
		service.stop();
	}
}
