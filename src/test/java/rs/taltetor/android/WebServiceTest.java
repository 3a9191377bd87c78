/*
 * Runs ContentActivity against a StoreService on loopback. Request messages go over the prompt
 * bridge, and the answer is read from the javascript callback URL the page would run. start points
 * HTTPClient.rootUrl at the service and clears the static login token and session cookie; stop
 * shuts the server down after every test. The tests cover relative and absolute request URLs, the
 * session cookie and login token, failures that reach the page as null, and a carousel filled from
 * the featured answer.
 */
package rs.taltetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import store.StoreService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebServiceTest extends AppTest {
	
	protected StoreService service;
	protected ContentActivity activity;
	/**
	 * Numbers each request's callback name, so a wait cannot match an answer from an earlier
	 * request still in the web view.
	 */
	protected int requests;
	
	@Before
	public void start() throws Exception {
		service = StoreService.start(new File("stubs"));
		// Relative request urls are resolved against this root.
		HTTPClient.rootUrl = service.url();
		ContentFragment.loginToken = null;
		// Cleared so the session recorded by the first request comes from that request's answer.
		ContentFragment.sessionCookie = null;
		activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
	}
	
	@After
	public void stop() {
		service.stop();
	}
	
	/** Sends a page's request and gives back what the page's callback gets: the answer's text, or null. */
	protected String request(String url, String params) throws Exception {
		// The answer arrives as javascript:onAnswerN(argument). The text between this prefix and
		// the closing parenthesis is the argument.
		String callback = "javascript:onAnswer" + (++requests) + "(";
		prompt(activity, new JSONObject().put("method", "request").put("url", url).put("callback", "onAnswer" + requests).put("params", params).toString());
		waitFor(() -> loaded(activity).startsWith(callback));
		String call = loaded(activity);
		// Wrapping the argument in brackets lets JSONArray parse any JSON literal, a quoted string
		// or null.
		JSONArray argument = new JSONArray("[" + call.substring(callback.length(), call.length() - 1) + "]");
		return argument.isNull(0) ? null : argument.getString(0);
	}
	
	@Test
	public void requestsReachTheServiceAndAnswerTheCallback() throws Exception {
		// The first request is sent without a session cookie, so the service's answer sets one.
		JSONArray sections = new JSONArray(request("sections?site=2936a6b0-d7b6-442f-944e-8b2ef31bc92c", ""));
		assertEquals("Novo", sections.getJSONObject(0).getString("title"));
		String session = ContentFragment.sessionCookie;
		assertNotNull(session);
		
		// Cart calls need the token that login answered; the session stays the same.
		assertNull(request("cart", ""));
		// A cart request with no token gets UNAUTHORIZED, which the page sees as null. Login
		// answers a fresh token; handing it to setLoginCookie makes later calls carry it.
		String token = new JSONObject(request("login", "{\"username\":\"pera\",\"password\":\"pera123\"}")).getString("token");
		prompt(activity, "{\"method\":\"setLoginCookie\",\"cookie\":\"" + token + "\"}");
		assertTrue(request("cart/add", "{\"uid\":\"book-2\"}").contains("\"total\":1099"));
		// The session cookie is sent back, so the service issues no new one and the value stays
		// the same.
		assertEquals(session, ContentFragment.sessionCookie);
		
		// The service's headers go to its own host only.
		StoreService other = StoreService.start(new File("stubs"));
		// A second service on another port is asked without the headers, so it refuses and the
		// page gets null.
		assertNull(request(other.url() + "sections?site=2936a6b0-d7b6-442f-944e-8b2ef31bc92c", ""));
		other.stop();
		
		// A failure reaches the page as null.
		assertNull(request("login", "{\"username\":\"pera\",\"password\":\"kriva\"}"));
		// A wrong password gives UNAUTHORIZED. With no listener on port 1, a relative request
		// cannot connect. Both reach the page as null.
		HTTPClient.rootUrl = "http://127.0.0.1:1/";
		assertNull(request("sections", ""));
		
		// A complete https address is asked for as it is.
		assertNull(request("https://127.0.0.1:1/sections", ""));
		// The log tag records the address asked for, which shows the https URL was not joined to
		// rootUrl.
		List<ShadowLog.LogItem> asked = ShadowLog.getLogsForTag("HTTP REQUEST");
		assertEquals("https://127.0.0.1:1/sections", asked.get(asked.size() - 1).msg);
	}
	
	@Test
	public void carouselDownloadsItsPicturesMovesOnAndOpensItsLinks() throws Exception {
		ContentFragment home = page(activity);
		// The featured answer is a JSON array text, passed straight into setCarouselItems.
		String featured = request("featured?site=2936a6b0-d7b6-442f-944e-8b2ef31bc92c", "");
		prompt(activity, "{\"method\":\"setCarouselItems\",\"items\":" + featured + "}");
		assertEquals(3, home.pagerAdapter.getCount());
		
		ImageCache cache = new ImageCache(activity);
		// The queue empties once the downloads finish. Each picture is then cached under its img
		// URL.
		waitFor(() -> home.pagerAdapter.imageLoadQueue.isEmpty());
		ImageView first = (ImageView)home.carousel.getChildAt(0);
		assertTrue(new File(cache.cachedPath(home.pagerAdapter.featured.getJSONObject(0).getString("img"))).exists());
		assertNotNull(first.getDrawable());
		
		// It moves on, and from the last back to the first.
		home.new SwapPageTask().run();
		// SwapPageTask is run by hand instead of waiting for the timer, and idle runs what it
		// posts. From the last item it wraps to 0.
		idle();
		assertEquals(1, home.carousel.getCurrentItem());
		home.carousel.setCurrentItem(2, false);
		home.new SwapPageTask().run();
		idle();
		assertEquals(0, home.carousel.getCurrentItem());
		assertNotNull(home.autoSwapPage);
		
		// A book, a section and a content page.
		FrameLayout items = new FrameLayout(activity);
		((View)home.pagerAdapter.instantiateItem(items, 0)).performClick();
		// The items are a book, a section and a content page, each opening its own page with
		// params taken from its link.
		assertEquals("file:///android_asset/html/book-preview.html", loaded(activity));
		assertEquals("{\"uid\":\"book-1\"}", page(activity).webParams);
		((View)home.pagerAdapter.instantiateItem(items, 1)).performClick();
		assertEquals("file:///android_asset/html/category.html", loaded(activity));
		assertEquals("{\"uid\":\"2936a6b0-d7b6-442f-944e-8b2ef31bc92c\",\"uid2\":\"sec-romani\"}", page(activity).webParams);
		((View)home.pagerAdapter.instantiateItem(items, 2)).performClick();
		assertEquals("file:///android_asset/html/regular-page.html", loaded(activity));
		assertEquals("{\"site\":\"32f50b4a-cab6-41cd-880c-78fb757f8b28\",\"cuid\":\"art-1\"}", page(activity).webParams);
	}
}
