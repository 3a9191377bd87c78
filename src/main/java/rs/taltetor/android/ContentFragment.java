/*
 * Hosts a WebView that shows HTML pages bundled in the app's assets and bridges them to the
 * hosting GenericContentActivity. Pages reach native code in two ways: through the "VApp"
 * JSInterface object, or through prompt() calls that carry a JSON message with a "method" field.
 * JSChromeClient dispatches those messages and returns any answer as the prompt result. Web
 * service calls go through Callback, which uses the static loginToken and sessionCookie shared by
 * all fragments and passes the response to a named JavaScript function. When no page url is
 * passed, the view also builds an image carousel above the page inside a ScrollView. Its items
 * come from the page's setCarouselItems message, its images download one at a time through
 * CarouselAdapter's queue, and a Timer advances it every five seconds until onDestroyView cancels
 * it.
 */
package rs.taltetor.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentFragment
	extends SherlockFragment {
	
	/**
	 * Static, so every fragment shares it: copied into each new Callback's HTTPClient and
	 * refreshed from it after a response arrives. The page can also test it ("loginCookie") or set
	 * it ("setLoginCookie").
	 */
	public static String loginToken = null;
	/**
	 * Refreshed in Callback.onData only when the client reports a non-null cookie, so a response
	 * without a cookie keeps the earlier one.
	 */
	public static String sessionCookie = null;
	
	protected View rootView;
	protected View topBorder;
	protected WebView webView;
	protected JSInterface jsi;
	protected Button backButton, sectionButton;
	protected View subHead;
	/**
	 * Created in onCreateView only when a carousel exists and cancelled in onDestroyView, so each
	 * view has at most one running timer.
	 */
	public Timer autoSwapPage;
	protected ViewPager carousel;
	protected CarouselAdapter pagerAdapter;
	/**
	 * Handed to the page on request through params() or the "params" message; stays empty when the
	 * arguments carry no "params".
	 */
	protected String webParams = "";
	protected Bundle webViewState;
	/**
	 * Holds the last title the page sent with the "title" message.
	 */
	public String title;
	/**
	 * Set when the first view is built; because the instance is retained, later view recreations
	 * take the else branch unless a carousel exists.
	 */
	protected boolean started = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		Log.e("Fragment", "Destroy");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Stop the auto change tabs.
		if (autoSwapPage != null) {
			autoSwapPage.cancel();
			autoSwapPage = null;
		}
		super.onDestroyView();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.e("Fragment", "Creating view");
		
		// Make sure the data isn't destroyed upon recreation.
		setRetainInstance(true);
		// Inflate the main fragment.
		rootView = inflater.inflate(R.layout.content_fragment, container, false);
		
		// Load the webview.
		webView = (WebView)rootView.findViewById(R.id.content_webview);
		topBorder = rootView.findViewById(R.id.content_top_border);
		
		// With no saved state the page starts blank; otherwise restoreState reads back what
		// onSaveInstanceState saved.
		if (savedInstanceState == null) {
			
			// Load the hack HTML to force the right background.
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// The blank background page loads only before started is set below, so it never
			// replaces a page on a retained instance.
			if (!started) {
				webView.loadData("<body style=\"background: #efefef\">", "text/html", "UTF-8");
			}
			webView.getSettings().setJavaScriptEnabled(true);
			
		} else {
			webView.restoreState(savedInstanceState);
		}
		
		// Setup the web view.
		webView
		    .addJavascriptInterface(
		        jsi = new JSInterface(this.getActivity()),
		        "VApp");
		// JSClient sends URLs containing "://" to other apps, and JSChromeClient carries the
		// prompt-based message channel.
		webView.setWebViewClient(new JSClient(this.getActivity()));
		webView.setWebChromeClient(new JSChromeClient(this.getActivity()));
		
		// Setup various variables.
		backButton = (Button)rootView.findViewById(R.id.content_back_button);
		sectionButton = (Button)rootView.findViewById(R.id.content_section_button);
		
		// Loaded from assets again on every view creation and applied to both subhead buttons.
		Typeface ProximaNovaRegular = Typeface.createFromAsset(
		    getActivity().getAssets(),
		    "fonts/ProximaNova-Regular.otf");
		backButton.setTypeface(ProximaNovaRegular);
		sectionButton.setTypeface(ProximaNovaRegular);
		sectionButton.setText("Oblasti");
		
		// The cast requires the host to be a GenericContentActivity; when its isVulkancic flag is
		// set, both buttons switch to that theme's icons and text color.
		if (((GenericContentActivity)getActivity()).isVulkancic) {
			backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.subnav_back_vulkancic, 0, 0, 0);
			sectionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.subnav_sections_vulkancic, 0);
			backButton.setTextColor(getResources().getColor(R.color.vulkancic_text));
			sectionButton.setTextColor(getResources().getColor(R.color.vulkancic_text));
		}
		
		subHead = rootView.findViewById(R.id.content_subhead);
		// Hidden by default; shown only when the arguments carry back button text.
		subHead.setVisibility(View.GONE);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		sectionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Load the sections page.
				GenericContentActivity activity = (GenericContentActivity)getActivity();
				
				// Load the page itself.
				activity.loadPage("categories.html", "Nazad", "{}");
			}
		});
		
		// Read any passed parameters.
		Bundle args = getArguments();
		
		// The home page also rebuilds its carousel in each new view.
		if (!started || carousel != null) {
			
			// Reached on the first view, or on a recreated view when a carousel already exists, so
			// the home page rebuilds its carousel and reloads its page each time.
			started = true;
			
			// Only create the carousel when no page url is passed.
			if (args == null || args.getString("url") == null || args.getString("url").length() == 0) {
				
				// Create carousel adapter.
				pagerAdapter = new CarouselAdapter(getActivity());
				// An empty array makes getCount return 0 until the page sends setCarouselItems.
				pagerAdapter.featured = new JSONArray();
				
				// Wrap the webview in a scrollview.
				Log.e("Content Fragment", "Inserting webview in scrollview");
				// The webview is moved out of its container into a vertical LinearLayout inside
				// this ScrollView, so carousel and page scroll together as one column.
				ScrollView overlayScroll = new ScrollView(getActivity());
				overlayScroll.setLayoutParams(new ViewGroup.LayoutParams(
				    ViewGroup.LayoutParams.MATCH_PARENT,
				    ViewGroup.LayoutParams.MATCH_PARENT));
				
				// Shadows the field with the same view; it must be removed from its container
				// before being added elsewhere, since a view can have only one parent.
				View webView = rootView.findViewById(R.id.content_webview);
				RelativeLayout webViewContainer = (RelativeLayout)rootView.findViewById(R.id.content_web_container);
				webViewContainer.removeView(webView);
				LinearLayout webViewLayout = new LinearLayout(getActivity());
				webViewLayout.setOrientation(LinearLayout.VERTICAL);
				overlayScroll.addView(webViewLayout);
				
				// Create the carousel with the proper size and add it.
				carousel = new ViewPager(this.getActivity());
				// Keeps the outer ScrollView from taking horizontal swipes away from the pager.
				carousel.setOnTouchListener(mSuppressInterceptListener);
				carousel.setAdapter(pagerAdapter);
				
				int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
				Log.w("Window width", Integer.toString(screenWidth));
				
				// Carousel height is 0.386 of the screen width; e.g. a width of 1080 px gives
				// (int)416.88 = 416 px.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.MATCH_PARENT,
				    (int)(screenWidth * 0.386));
				
				carousel.setLayoutParams(params);
				
				webViewLayout.addView(carousel);
				
				// Add the webview.
				webViewLayout.addView(webView);
				webViewContainer.addView(overlayScroll);
				
			}
			
			// Arguments may carry "backButton", "url" and "params".
			if (args != null) {
				
				if (args.getString("backButton") != null && args.getString("backButton").length() > 0) {
					// First param - back button text.
					
					subHead.setVisibility(View.VISIBLE);
					backButton.setText(args.getString("backButton"));
				}
				
				if (args.getString("url") != null && args.getString("url").length() > 0) {
					// Second param - url.
					
					webView.loadUrl("file:///android_asset/html/" + args.getString("url"));
				} else {
					// Just load the home.html page.
					webView.loadUrl("file:///android_asset/html/home.html");
				}
				
				// Stored, not pushed; the page pulls it through params() or the "params" message.
				if (args.getString("params") != null) {
					webParams = args.getString("params");
					Log.e("Params", "Param: " + webParams);
				}
			} else {
				// With no arguments at all home.html loads, and the carousel was already built
				// above because args is null.
				webView.loadUrl("file:///android_asset/html/home.html");
			}
			
		} else {
			// This section will be reloaded whenever the view is recreated.
			if (args != null &&
			    args.getString("url") != null && args.getString("url").length() > 0) {
				// On a recreated page view only the back text is reapplied; no url is loaded here.
				if (args.getString("backButton") != null) {
					// First param - back button text.
					
					subHead.setVisibility(View.VISIBLE);
					backButton.setText(args.getString("backButton"));
				}
			}
		}
		
		// Autoswap timer for the carousel.
		if (carousel != null) {
			// First swap after 5000 ms, then every 5000 ms.
			autoSwapPage = new Timer();
			autoSwapPage.scheduleAtFixedRate(new SwapPageTask(), 5000, 5000);
		}
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.e("Fragment", "Saving instance state");
		// Save the webview state.
		webView = (WebView)rootView.findViewById(R.id.content_webview);
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Moves the carousel one page forward and wraps; e.g. with 3 items at index 2, (2 + 1) % 3 = 0
	 * returns to the first.
	 */
	public class SwapPageTask
		extends TimerTask {
		
		@Override
		public void run() {
			// Timer tasks run on a background thread, so the pager change is posted to the UI
			// thread.
			ContentFragment.this.getActivity().runOnUiThread(new Runnable() {
				
				public void run() {
					
					// Skipping an empty adapter avoids a modulo by zero.
					if(pagerAdapter.getCount() > 0) {
    					int nextItem = carousel.getCurrentItem();
    					nextItem++;
    					nextItem = nextItem % pagerAdapter.getCount();
    					carousel.setCurrentItem(nextItem, true);
					}
				}
			});
		}
	}
	
	/**
	 * Each page is an ImageView built from one featured entry: "img" gives the image URL and
	 * "link" decides what a tap opens.
	 */
	public class CarouselAdapter
		extends PagerAdapter
		implements HTTPClient.Callback {
		
		public JSONArray featured;
		protected HTTPClient client;
		
		/**
		 * The head entry is the download in progress; onFile and onError remove it and start the
		 * next, so requests run one at a time in order.
		 */
		protected ArrayList<ImageLoadQueue> imageLoadQueue;
		
		protected CarouselAdapter(Context context) {
			client = new HTTPClient(this, context);
			imageLoadQueue = new ArrayList<ImageLoadQueue>();
		}
		
		protected void queueImageViewLoad(ImageView imgView, String url) {
			
			imageLoadQueue.add(new ImageLoadQueue(imgView, url));
			
			// A request starts only if the queue was empty before this add; otherwise the
			// finishing callback chains to it.
			if (imageLoadQueue.size() == 1) {
				// Load a new one if these was nothing in loading before.
				Log.e("Requesting Photo", url);
				client.execute(url, new JSONObject(), true);
			}
			
		}
		
		@Override
		public int getCount() {
			// A null featured array counts as zero pages.
			return (featured == null ? 0 : featured.length());
		}
		
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// Each page's key object is the ImageView returned by instantiateItem.
			return v == obj;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView v = new ImageView(getActivity());
			container.addView(v);
			
			v.setClickable(true);
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any failure, such as a short link, is caught and the tap does nothing; e.g.
					// "a/b/c/l" has only four parts, so reading uidParts[4] throws.
					try {
						// Extract the code.
						String uid = featured.getJSONObject(position).optString("link");
						// e.g. link "a/b/c/v/d" gives uid "v" and opens regular-page.html with
						// cuid "d". A link with fewer than four parts stays whole and is opened as
						// a book uid.
						String[] uidParts = uid.split("/");
						
						// Take care of vulkancic.
						String site = "2936a6b0-d7b6-442f-944e-8b2ef31bc92c";
						// The isVulkancic flag picks which pair of ids is used: site goes into
						// category params, cmsSite into content page params.
						String cmsSite = "32f50b4a-cab6-41cd-880c-78fb757f8b28";
						if (((GenericContentActivity)getActivity()).isVulkancic) {
							site = "9ded0326-fa73-4014-b1b4-d6d3658a738f";
							cmsSite = "4629c2f5-d719-41af-868d-8332cade124d";
						}
						
						// Get the proper uid value.
						if (uidParts.length >= 4) {
							uid = uidParts[3];
						}
						
						Log.e("UID Clicked", uid);
						
						// See where the link takes us.
						if (uid.equals("l")) {
							
							// This is a section...
							jsi.load(
							    "category.html",
							    "Nazad",
							    "{\"uid\":\"" + site + "\"," +
							        "\"uid2\":\"" + uidParts[4] + "\"}",
							    false);
							
						} else if (uid.equals("v")) {
							
							// This is a content page...
							jsi.load(
							    "regular-page.html",
							    "Nazad",
							    "{\"site\":\"" + cmsSite + "\"," +
							        "\"cuid\":\"" + uidParts[4] + "\"}",
							    false);
							
						} else {
							
							// This is a book...
							jsi.load(
							    "book-preview.html",
							    "Nazad",
							    "{\"uid\":\"" + uid + "\"}",
							    false);
						}
					} catch (Exception e) {}
				}
			});
			
			try {
				// A missing "img" queues an empty URL.
				queueImageViewLoad(
				    v,
				    featured.getJSONObject(position).optString("img", ""));
			} catch (JSONException e) {}
			
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public void onError(String data) {
			// A failed download drops the head entry, leaving that image empty, then starts the
			// next one.
			if (imageLoadQueue.size() > 0) {
				imageLoadQueue.remove(0);
			}
			
			if (imageLoadQueue.size() > 0) {
				client.execute(imageLoadQueue.get(0).url, new JSONObject(), true);
			}
		}
		
		@Override
		public void onData(String data) {}
		
		@Override
		public void onFile(String filename) {
			Log.e("Downloaded", filename);
			if (imageLoadQueue.size() > 0) {
				// The head entry matches this file because only one request is in flight.
				ImageLoadQueue i = imageLoadQueue.remove(0);
				i.imgView.setImageURI(Uri.fromFile(new File(filename)));
			}
			
			if (imageLoadQueue.size() > 0) {
				client.execute(imageLoadQueue.get(0).url, new JSONObject(), true);
			}
		}
		
	}
	
	/**
	 * One instance per web service call from the page, binding an HTTPClient to the name of the
	 * JavaScript function that receives the result.
	 */
	protected class Callback
		implements HTTPClient.Callback {
		
		public String jsCallback;
		protected HTTPClient httpClient;
		
		public Callback(String cbFunction, Context context) {
			jsCallback = cbFunction;
			httpClient = new HTTPClient(this, context);
			
			// Add the remembered info...
			httpClient.token = loginToken;
			httpClient.cookie = sessionCookie;
			
			Log.e("Sent cookie", (sessionCookie == null ? "(none)" : "(present)"));
		}
		
		public void execute(String url, String params) {
			JSONObject jsonparams = null;
			
			// Params that do not parse as JSON are sent as null.
			try {
				jsonparams = new JSONObject(params);
			} catch (Exception e) {
				jsonparams = null;
			}
			httpClient.execute(url, jsonparams);
		}
		
		public void onData(String data) {
			Log.e("Received Data", "Data: " + data);
			// Wrapping the response in a JSONArray yields a quoted, escaped JavaScript string;
			// stripping the brackets leaves the literal, e.g. ab"c becomes ["ab\"c"] and then
			// "ab\"c".
			JSONArray json = new JSONArray();
			json.put(data);
			String jsonString = json.toString();
			String jsArgs = jsonString.substring(1, jsonString.length() - 1);
			
			// Handle the session cookie.
			if (httpClient.cookie != null) {
				sessionCookie = httpClient.cookie;
			}
			
			if (sessionCookie != null) {
				Log.e("Session", "Session cookie set");
			}
			
			if (httpClient.token != null) {
				loginToken = httpClient.token;
			}
			
			webView.loadUrl("javascript:" + jsCallback + "(" + jsArgs + ")");
		}
		
		public void onError(String data) {
			// On failure the page function receives null instead of a string.
			webView.loadUrl("javascript:" + jsCallback + "(null)");
		}
		
		public void onFile(String filename) {}
	}
	
	/**
	 * Exposed to pages as "VApp" and also called directly by JSChromeClient and by carousel taps.
	 * Page calls arrive on a WebView background thread, and the synchronized methods run one at a
	 * time on this object.
	 */
	protected class JSInterface {
		
		protected Context context;
		
		public JSInterface(Context context) {
			this.context = context;
		}
		
		@JavascriptInterface
		public synchronized void close() {
			getActivity().onBackPressed();
		}
		
		@JavascriptInterface
		public synchronized void load(String url, String backText) {
			GenericContentActivity activity = (GenericContentActivity)getActivity();
			// The two-argument form passes null params.
			activity.loadPage(url, backText, null);
		}
		
		@JavascriptInterface
		public synchronized void load(String url, String backText, String params) {
			GenericContentActivity activity = (GenericContentActivity)getActivity();
			activity.loadPage(url, backText, params);
		}
		
		@JavascriptInterface
		public synchronized void load(String url, String backText, String params, boolean replaceHistory) {
			GenericContentActivity activity = (GenericContentActivity)getActivity();
			activity.loadPage(url, backText, params, replaceHistory);
		}
		
		@JavascriptInterface
		public synchronized String params() {
			return webParams;
		}
		
		@JavascriptInterface
		public synchronized void webservice(String url, String callback, String params) {
			// A new Callback per request, so overlapping requests each keep their own function
			// name.
			ContentFragment.Callback cb = new Callback(callback, getActivity());
			cb.execute(url, params);
		}
	}
	
	protected class JSClient
		extends WebViewClient {
		
		protected Context context;
		
		public JSClient(Context context) {
			this.context = context;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			
			// Check if we got a URL.
			if (url.indexOf("://") != -1) {
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				handled = true;
			}
			
			return handled;
		}
	}
	
	/**
	 * Pairs the ImageView to fill with the URL being downloaded for it.
	 */
	protected class ImageLoadQueue {
		public ImageView imgView;
		public String url;
		
		public ImageLoadQueue(ImageView imgView, String url) {
			this.imgView = imgView;
			this.url = url;
		}
	}
	
	protected class JSChromeClient
		extends WebChromeClient {
		
		protected Context context;
		
		public JSChromeClient(Context context) {
			this.context = context;
		}
		
		/**
		 * Pages send prompt() with a JSON message; every method name is checked in turn. The
		 * answer is data, which stays empty unless the method produces one. A message that is not
		 * JSON throws, is caught, and still confirms an empty string.
		 */
		@Override
		public boolean onJsPrompt(
		                          WebView view,
		                          String url,
		                          String message,
		                          String defaultValue,
		                          JsPromptResult result) {
			GenericContentActivity actv;
			String data = "";
			
			try {
				JSONObject obj = new JSONObject(message);
				
				// Check if we need to close this activity.
				String method = obj.optString("method");
				if (method != null && method.equals("close")) {
					jsi.close();
				}
				
				if (method != null && method.equals("load")) {
					jsi.load(
					    obj.optString("url"),
					    obj.optString("backText"),
					    obj.optString("params"),
					    obj.optBoolean("replaceHistory", false));
				}
				
				if (method != null && method.equals("params")) {
					data = jsi.params();
				}
				
				if (method != null && method.equals("request")) {
					jsi.webservice(obj.optString("url"), obj.optString("callback"), obj.optString("params"));
				}
				
				if (method != null && method.equals("topborder")) {
					topBorder.setVisibility(View.VISIBLE);
				}
				
				if (method != null && method.equals("title")) {
					actv = (GenericContentActivity)getActivity();
					// The title is also kept in the title field.
					actv.setNavTitle(title = obj.optString("title"));
				}
				
				if (method != null && method.equals("cartCount")) {
					actv = (GenericContentActivity)getActivity();
					actv.updateCartItemCount(obj.optInt("count"));
				}
				
				if (method != null && method.equals("wishlistCount")) {
					actv = (GenericContentActivity)getActivity();
					actv.mainmenu.updateWishlistCount(obj.optInt("count"));
				}
				
				if (method != null && method.equals("login")) {
					actv = (GenericContentActivity)getActivity();
					actv.mainmenu.updateLoggedIn();
				}
				
				if (method != null && method.equals("loginCookie")) {
					// Only whether a token exists is reported, as "true" or "false".
					if (ContentFragment.loginToken != null) {
						data = "true";
					} else {
						data = "false";
					}
				}
				
				if (method != null && method.equals("setLoginCookie")) {
					ContentFragment.loginToken = obj.optString("cookie");
				}
				
				if (method != null && method.equals("isVulkancic")) {
					if (((GenericContentActivity)getActivity()).isVulkancic) {
						data = "true";
					} else {
						data = "false";
					}
				}
				
				if (method != null && method.equals("backToCart")) {
					// Pops back to the back-stack entry named "Cart", keeping that entry because
					// the flags are 0. The fragment now in main_content then runs its page's
					// backToApp2 hook.
					getSherlockActivity().getSupportFragmentManager().popBackStackImmediate("Cart", 0);
					
					((ContentFragment)getSherlockActivity().getSupportFragmentManager()
					    .findFragmentById(R.id.main_content)).backFromApp2();
				}
				
				if (method != null && method.equals("backToHome")) {
					actv = (GenericContentActivity)getActivity();
					actv.popToRoot();
				}
				
				if (method != null && method.equals("loginDetails")) {
					// Login info goes back to the page in its toString form.
					data = ((GenericContentActivity)getActivity()).getLoginInfo().toString();
				}
				
				if (method != null && method.equals("setLoginDetails")) {
					// Each field is overwritten; a missing key becomes an empty string.
					UserLoginInfo info = ((GenericContentActivity)getActivity()).getLoginInfo();
					info.email = obj.optString("email");
					info.username = obj.optString("username");
					info.name = obj.optString("name");
					info.password = obj.optString("password");
					((GenericContentActivity)getActivity()).setLoginInfo(info);
				}
				
				if (method != null && method.equals("share")) {
					String text = obj.optString("text");
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.putExtra(android.content.Intent.EXTRA_TEXT, text);
					i.setType("text/plain");
					startActivity(Intent.createChooser(i, "Podelite"));
				}
				
				if (method != null && method.equals("fullsizepic")) {
					Intent img = new Intent(getActivity(), FullSizePicActivity.class);
					img.putExtra("url", obj.optString("url"));
					img.putExtra("mode", obj.optString("mode"));
					startActivity(img);
				}
				
				if (method != null && method.equals("setCarouselItems")) {
					// Each item should carry "img" and "link" as CarouselAdapter reads them;
					// notifying rebuilds the pages.
					pagerAdapter.featured = obj.optJSONArray("items");
					pagerAdapter.notifyDataSetChanged();
				}
				
			} catch (Exception e) {
				
			}
			
			// Confirming on every path lets the page's prompt call return; returning true
			// suppresses the default dialog.
			result.confirm(data);
			return true;
		}
		
	}
	
	/**
	 * This OnTouchListener suppresses any attempts by a parent view or layout to
	 * intercept a touch event and possibly steal all future events from its
	 * children.
	 */
	private View.OnTouchListener mSuppressInterceptListener = new View.OnTouchListener() {
		// X position of the last ACTION_DOWN, used to measure horizontal drift.
		private float originalPointX;
		private boolean scrolling;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				if (v instanceof ViewGroup) {
					originalPointX = event.getX();
					scrolling = false;
					// v's parent is the LinearLayout and its parent the ScrollView, which is told
					// not to intercept this gesture.
					v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				
			}
			
			if (event.getAction() == MotionEvent.ACTION_CANCEL ||
			    event.getAction() == MotionEvent.ACTION_UP) {
				
				if (v instanceof ViewGroup) {
					scrolling = false;
				}
				
			}
			
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				
				if (v instanceof ViewGroup) {
					// The threshold is 7 dp in pixels; e.g. at density 2.0 it is 14 px. Past it,
					// scrolling stays true until up or cancel.
					if (Math.abs(
					    originalPointX - event.getX()) > (int)TypedValue.applyDimension(
					    TypedValue.COMPLEX_UNIT_DIP,
					    7,
					    getResources().getDisplayMetrics())) {
						scrolling = true;
					}
					
					if (scrolling) {
						((ViewGroup)v).requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			
			// Returning false lets the ViewPager still handle the event itself.
			return false;
		}
	};
	
	/**
	 * Calls the page's backToApp only if defined; otherwise the expression evaluates 0 and does
	 * nothing.
	 */
	public void backFromApp() {
		webView.loadUrl("javascript:window.backToApp?backToApp():0");
	}
	
	public void backFromApp2() {
		webView.loadUrl("javascript:window.backToApp2?backToApp2():0");
	}
}
