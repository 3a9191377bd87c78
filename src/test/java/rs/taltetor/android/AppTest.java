package rs.taltetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

/** What the tests do as a user or a page would: the bridge, the drawer, the menu, waiting on the network. */
public abstract class AppTest {
	
	/**
	 * Clicks, prompts and fragment transactions post work to the main looper. None of it runs
	 * until this idles the looper.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Idles first so that pending fragment transactions are committed before main_content is
	 * looked up.
	 */
	protected static ContentFragment page(GenericContentActivity activity) {
		idle();
		return (ContentFragment)activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
	
	/**
	 * Includes the javascript: calls the app makes into the page, because those load as URLs too.
	 */
	protected static String loaded(GenericContentActivity activity) {
		return shadowOf(page(activity).webView).getLastLoadedUrl();
	}
	
	/** Sends a page's prompt message to the bridge and gives back its answer. */
	protected static String prompt(GenericContentActivity activity, String message) {
		ContentFragment fragment = page(activity);
		// The listener is empty because the answer is read back from the result after the call.
		JsPromptResult result = new JsPromptResult(r -> { });
		// Calls the chrome client directly, as the WebView would when a page calls prompt().
		fragment.webView.getWebChromeClient().onJsPrompt(fragment.webView, "", message, "", result);
		idle();
		return result.getStringResult();
	}
	
	protected static View menuRow(GenericContentActivity activity, int position) {
		ListView list = (ListView)activity.mainmenu.view.findViewById(R.id.mainmenuList);
		// A null convertView builds a fresh row, so it shows the adapter's current state.
		return list.getAdapter().getView(position, null, list);
	}
	
	/** Lets the drawer finish its slide (views aren't drawn here, so computeScroll is called by hand). */
	protected static boolean drawerOpen(GenericContentActivity activity) {
		// 100 frames of 16 ms give about 1.6 s of looper time for the slide to settle.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			activity.drawer.computeScroll();
		}
		return activity.drawer.isDrawerOpen(Gravity.LEFT);
	}
	
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Tries up to 500 times, 10 ms apart, for about 5 s of real time. It returns quietly when
		// time runs out, so the caller's assertions report the failure. The real sleep lets
		// network threads progress, and idle then runs what they posted.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
