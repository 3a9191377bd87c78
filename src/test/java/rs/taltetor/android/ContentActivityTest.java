/*
 * Drives ContentActivity and ContentVulkancicActivity under Robolectric the way a user and the
 * pages would. It clicks the menu button, drawer rows, cart icon and carousel items, and hands
 * JSON messages to the web view's prompt handler as a page's bridge calls. Each test gets a fresh
 * activity from start, built after the static login token is cleared. The checks read the URL last
 * loaded into the top page's web view, that page's webParams, the title bar, the badges and the
 * fragment back stack depth. Pages opened from the menu, search or loadPage each add one back
 * stack entry over the home page, which is depth zero.
 */
package rs.taltetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest extends AppTest {
	
	/**
	 * Built fresh by start for every test; the recreation test replaces it with the rebuilt
	 * activity.
	 */
	protected ContentActivity activity;
	
	@Before
	public void start() {
		// Cleared before the activity is built, so the menu starts with the logged-out row and
		// loginCookie answers "false".
		ContentFragment.loginToken = null;
		// setup runs the whole create-to-visible sequence, so the home page fragment and its web
		// view exist before any test touches them.
		activity = Robolectric.buildActivity(ContentActivity.class).setup().get();
	}
	
	/**
	 * The shared title bar, which the title bridge message sets and which must come back when an
	 * earlier page is returned to.
	 */
	protected String title() {
		return ((TextView)activity.findViewById(R.id.home_title)).getText().toString();
	}
	
	/**
	 * Zero means only the home page is showing, so this counts the pages opened over it.
	 */
	protected int stack() {
		return activity.getSupportFragmentManager().getBackStackEntryCount();
	}
	
	@Test
	public void contentScreenLoadsHomeWithCarouselAndBadgeHidden() {
		// The activity is only created and started here, not resumed, so the first URL can be read
		// before the resume step loads its javascript call over it.
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class).create().start();
		assertEquals("file:///android_asset/html/home.html", loaded(controller.get()));
		assertNotNull(page(controller.get()).carousel);
		// subHead is the back bar; it stays hidden on the root page and is shown on pages above
		// it.
		assertEquals(View.GONE, page(controller.get()).subHead.getVisibility());
		
		// Coming back to the front tells the page.
		controller.postCreate(null).resume().visible();
		// The ternary calls backToApp only if the page defines it, and otherwise evaluates the
		// harmless 0.
		assertEquals("javascript:window.backToApp?backToApp():0", loaded(controller.get()));
		assertEquals("Vulkan Izdavaštvo", ((TextView)controller.get().findViewById(R.id.home_title)).getText().toString());
		assertEquals(View.GONE, controller.get().cartBadge.getVisibility());
		// The cart icon is the badge's parent; a width above zero shows the icon was laid out
		// while the badge itself is GONE.
		assertTrue(((View)controller.get().cartBadge.getParent()).getWidth() > 0);
	}
	
	@Test
	public void pageOfTheIntentOpensOverHome() {
		// The url, backButton and params extras open a page over home at start, and params arrive
		// unchanged as that page's webParams.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("url", "categories.html").putExtra("backButton", "Nazad").putExtra("params", "{}");
		ContentActivity opened = Robolectric.buildActivity(ContentActivity.class, intent).create().start().get();
		assertEquals("file:///android_asset/html/categories.html", loaded(opened));
		assertEquals("{}", page(opened).webParams);
	}
	
	@Test
	public void recreatedScreenKeepsItsPagesParamsMenuAndCarousel() {
		// setup leaves the activity resumed, so the recreate call below goes through a full
		// teardown and rebuild.
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class).setup();
		ContentFragment home = page(controller.get());
		// The home page's carousel timer, kept so the test can later check that recreation
		// cancelled it.
		Timer timer = home.autoSwapPage;
		controller.get().loadPage("category.html", "Nazad", "{\"uid\":\"1\"}");
		ContentFragment category = page(controller.get());
		
		controller.recreate();
		activity = controller.get();
		// The test expects the same fragment instances back after recreation, with the back stack
		// still one deep.
		assertEquals(category, page(activity));
		assertEquals(1, stack());
		// The params bridge call answers with the top page's own params, which shows they survived
		// recreation.
		assertEquals("{\"uid\":\"1\"}", prompt(activity, "{\"method\":\"params\"}"));
		// Row 9 is the wishlist row. Its button turning visible shows that the rebuilt menu still
		// receives counts.
		prompt(activity, "{\"method\":\"wishlistCount\",\"count\":2}");
		assertEquals(View.VISIBLE, menuRow(activity, 9).findViewById(R.id.menu_button).getVisibility());
		
		// Home's carousel is rebuilt in its new view, and only the new timer moves it.
		activity.onBackPressed();
		assertEquals(home, page(activity));
		// The carousel must sit in the same container as the rebuilt web view, not in the
		// discarded view.
		assertEquals(home.webView.getParent(), home.carousel.getParent());
		// Timer.schedule throws IllegalStateException once a timer has been cancelled, so this
		// shows the old timer was stopped.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 5000));
		assertNotNull(home.autoSwapPage);
	}
	
	@Test
	public void menuButtonOpensAndClosesTheDrawer() {
		activity.findViewById(R.id.home_menubutton).performClick();
		// drawerOpen steps the slide animation by hand before reading the state; a second click on
		// the same button closes the drawer.
		assertTrue(drawerOpen(activity));
		activity.findViewById(R.id.home_menubutton).performClick();
		assertFalse(drawerOpen(activity));
		
		activity.findViewById(R.id.home_menubutton).performClick();
		assertTrue(drawerOpen(activity));
		// Back with the drawer open closes the drawer and does not pop or leave the home page, so
		// the depth stays zero.
		activity.onBackPressed();
		assertFalse(drawerOpen(activity));
		assertEquals(0, stack());
	}
	
	@Test
	public void menuEntriesOpenTheirPagesAndCloseTheDrawer() {
		// The expected page for each menu row. Row 0 is the home entry, checked after the loop, so
		// its slot is null.
		String[] pages = { null, "login.html", "regular-page.html", "category.html", "toplist.html", "regular-page.html",
		    "zanimljivosti.html", "regular-page.html", "kontakt.html", "wishlist.html" };
		// Matched with contains against webParams, because some rows send longer JSON around these
		// values.
		String[] params = { null, "{}", "fbc9aa9d-3d0e-45db-8018-558048728c96", "c6ae9698-107a-4abd-918c-12764576e590", "{}",
		    "9fab82e3-8050-4bbd-99b0-049cc9328c73", "{}", "4aa9905e-5bda-45ec-92dd-733866ffcab7", "c162b61b-9416-48b6-adee-18fe71ba790c", "{}" };
		// The title is set first, so the root title can be compared after the home row is clicked.
		prompt(activity, "{\"method\":\"title\",\"title\":\"Vulkan Izdavaštvo\"}");
		
		// Each round reopens the drawer because a row click closes it. Each row adds one entry, so
		// after row i the stack is i deep.
		for (int i = 1; i < 10; i++) {
			activity.findViewById(R.id.home_menubutton).performClick();
			assertTrue(drawerOpen(activity));
			View row = menuRow(activity, i);
			assertNotNull(((ImageView)row.findViewById(R.id.menu_imgview)).getDrawable());
			row.performClick();
			assertFalse(drawerOpen(activity));
			assertEquals("file:///android_asset/html/" + pages[i], loaded(activity));
			// The message argument prints the actual params if the check fails.
			assertTrue(page(activity).webParams, page(activity).webParams.contains(params[i]));
			assertEquals(i, stack());
		}
		
		// Početna goes back to the root page.
		menuRow(activity, 0).performClick();
		// The home row pops every entry and brings back the root title.
		assertEquals(0, stack());
		assertEquals("Vulkan Izdavaštvo", title());
	}
	
	@Test
	public void vulkancicMenuUsesItsOwnSitesAndSectionButtonSwaps() {
		// The Vulkancic activity's rows 2 and 3 send different params from ContentActivity's rows
		// at the same positions.
		ContentVulkancicActivity vulkancic = Robolectric.buildActivity(ContentVulkancicActivity.class).setup().get();
		menuRow(vulkancic, 2).performClick();
		assertEquals("{\"site\":\"4629c2f5-d719-41af-868d-8332cade124d\",\"uid\":\"be4f8144-8f29-4c4f-b033-9ad61fffa12f\"}", page(vulkancic).webParams);
		menuRow(vulkancic, 3).performClick();
		assertEquals("{\"uid\":\"9ded0326-fa73-4014-b1b4-d6d3658a738f\",\"uid2\":\"c6ae9698-107a-4abd-918c-12764576e590\"}", page(vulkancic).webParams);
		
		// The section button starts the other activity and finishes the current one.
		Button section = (Button)vulkancic.mainmenu.view.findViewById(R.id.mainmenuSection);
		assertEquals("Posetite Vulkan", section.getText().toString());
		section.performClick();
		assertEquals(ContentActivity.class.getName(), shadowOf(vulkancic).getNextStartedActivity().getComponent().getClassName());
		assertTrue(vulkancic.isFinishing());
		
		// From ContentActivity the same button leads the other way.
		activity.mainmenu.view.findViewById(R.id.mainmenuSection).performClick();
		assertEquals(ContentVulkancicActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void searchOpensSearchPageWithTheQuery() {
		EditText search = (EditText)activity.mainmenu.view.findViewById(R.id.mainmenuSearch);
		search.setText("Andrić");
		// IME_ACTION_SEARCH acts as the keyboard's search key; idle runs the work it posts before
		// the checks.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("file:///android_asset/html/search.html", loaded(activity));
		assertEquals("{\"query\":\"Andrić\"}", page(activity).webParams);
		
		// The button gives the same result. A second search adds another entry, which is why the
		// depth is 2.
		search.setText("Seobe");
		activity.mainmenu.view.findViewById(R.id.mainmenuSearchButton).performClick();
		assertEquals("{\"query\":\"Seobe\"}", page(activity).webParams);
		assertEquals(2, stack());
	}
	
	@Test
	public void pageHistoryPushesBacksAndPops() {
		// A load message carries url, backText and params. Params is itself a JSON string, so it
		// is escaped inside the message.
		prompt(activity, "{\"method\":\"title\",\"title\":\"Početna strana\"}");
		prompt(activity, "{\"method\":\"load\",\"url\":\"category.html\",\"backText\":\"Nazad\",\"params\":\"{\\\"uid\\\":\\\"1\\\"}\"}");
		ContentFragment category = page(activity);
		assertEquals("file:///android_asset/html/category.html", loaded(activity));
		assertEquals("{\"uid\":\"1\"}", prompt(activity, "{\"method\":\"params\"}"));
		// A page above the root shows the back bar, with backText as its button label.
		assertEquals(View.VISIBLE, category.subHead.getVisibility());
		assertEquals("Nazad", category.backButton.getText().toString());
		prompt(activity, "{\"method\":\"title\",\"title\":\"Romani\"}");
		
		// Oblasti, then the back bar's button.
		category.sectionButton.performClick();
		// The section button opens categories.html over category. The back bar button then returns
		// to category and restores the title it had set.
		assertEquals("file:///android_asset/html/categories.html", loaded(activity));
		page(activity).backButton.performClick();
		assertEquals(category, page(activity));
		assertEquals("Romani", title());
		
		// The cart is an entry of its own that backToCart returns to.
		activity.loadPage("cart1.html", "Nazad", "{}");
		ContentFragment cart = page(activity);
		// cart1.html gets a back stack entry named "Cart". With category under it, that entry sits
		// at index 1.
		assertEquals("Cart", activity.getSupportFragmentManager().getBackStackEntryAt(1).getName());
		assertEquals(2, stack());
		activity.loadPage("login.html", "Nazad", "{}");
		// backToCart pops back to the Cart entry past login. The cart page is then told with
		// backToApp2 rather than backToApp.
		prompt(activity, "{\"method\":\"backToCart\"}");
		assertEquals(cart, page(activity));
		assertEquals("javascript:window.backToApp2?backToApp2():0", loaded(activity));
		
		// backToHome pops every entry and restores the title set at the start of the test.
		prompt(activity, "{\"method\":\"backToHome\"}");
		assertEquals(0, stack());
		assertEquals("Početna strana", title());
		
		// A replaced page keeps the history as it is.
		activity.loadPage("category.html", "Nazad", "{}");
		// With replaceHistory true the new page is shown without a new entry, so the depth stays
		// 1.
		prompt(activity, "{\"method\":\"load\",\"url\":\"book-preview.html\",\"backText\":\"Nazad\",\"params\":\"{}\",\"replaceHistory\":true}");
		assertEquals("file:///android_asset/html/book-preview.html", loaded(activity));
		assertEquals(1, stack());
	}
	
	@Test
	public void cartIconOpensCartAndShowsItsCount() {
		View cartIcon = (View)activity.cartBadge.getParent();
		cartIcon.performClick();
		assertEquals("file:///android_asset/html/cart1.html", loaded(activity));
		
		// A count above zero shows the badge with that number; zero hides it with GONE.
		prompt(activity, "{\"method\":\"cartCount\",\"count\":3}");
		assertEquals(View.VISIBLE, activity.cartBadge.getVisibility());
		assertEquals("3", activity.cartBadge.getText().toString());
		prompt(activity, "{\"method\":\"cartCount\",\"count\":0}");
		assertEquals(View.GONE, activity.cartBadge.getVisibility());
	}
	
	@Test
	public void loginStateIsKeptAndShownInTheMenu() {
		// Row 1's title follows the login state.
		assertEquals("Prijava i registracija", ((TextView)menuRow(activity, 1).findViewById(R.id.menu_title)).getText().toString());
		// loginCookie answers with the strings "true" or "false".
		assertEquals("false", prompt(activity, "{\"method\":\"loginCookie\"}"));
		
		// A login here takes three messages: the token, the details, then login. After that the
		// row shows the logout title and the static loginToken holds the token.
		prompt(activity, "{\"method\":\"setLoginCookie\",\"cookie\":\"token-1\"}");
		prompt(activity, "{\"method\":\"setLoginDetails\",\"username\":\"pera\",\"password\":\"pera123\",\"name\":\"Pera\",\"email\":\"pera@example.rs\"}");
		prompt(activity, "{\"method\":\"login\"}");
		assertEquals("Odjava", ((TextView)menuRow(activity, 1).findViewById(R.id.menu_title)).getText().toString());
		assertEquals("true", prompt(activity, "{\"method\":\"loginCookie\"}"));
		assertEquals("token-1", ContentFragment.loginToken);
		
		// The details outlive the screen.
		ContentActivity again = Robolectric.buildActivity(ContentActivity.class).setup().get();
		// A second activity built later reads the same details and login state, so they are kept
		// beyond one activity.
		assertEquals("pera@example.rs", new UserLoginInfo(prompt(again, "{\"method\":\"loginDetails\"}")).email);
		assertEquals("Odjava", ((TextView)menuRow(again, 1).findViewById(R.id.menu_title)).getText().toString());
		
		// setLoginDetails with no fields, followed by login, puts the row back to its logged-out
		// title.
		prompt(activity, "{\"method\":\"setLoginDetails\"}");
		prompt(activity, "{\"method\":\"login\"}");
		assertEquals("Prijava i registracija", ((TextView)menuRow(activity, 1).findViewById(R.id.menu_title)).getText().toString());
	}
	
	@Test
	public void wishlistCountShowsItsButtonThatOpensTheWishlist() {
		// The wishlist button starts INVISIBLE, keeping its space, until a count arrives.
		assertEquals(View.INVISIBLE, menuRow(activity, 9).findViewById(R.id.menu_button).getVisibility());
		prompt(activity, "{\"method\":\"wishlistCount\",\"count\":2}");
		Button button = (Button)menuRow(activity, 9).findViewById(R.id.menu_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("2", button.getText().toString());
		button.performClick();
		assertEquals("file:///android_asset/html/wishlist.html", loaded(activity));
	}
	
	@Test
	public void bridgeSharesOpensLinksAndAnswersThePage() {
		// share starts a chooser that wraps an intent carrying the text as EXTRA_TEXT.
		prompt(activity, "{\"method\":\"share\",\"text\":\"Na Drini ćuprija\"}");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Na Drini ćuprija", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		
		ContentFragment home = page(activity);
		// An http address makes shouldOverrideUrlLoading return true and start an activity with
		// that address as data. A relative page name returns false and stays in the web view.
		assertTrue(home.webView.getWebViewClient().shouldOverrideUrlLoading(home.webView, "http://vulkani.example/knjiga"));
		assertEquals("http://vulkani.example/knjiga", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(home.webView.getWebViewClient().shouldOverrideUrlLoading(home.webView, "category.html"));
		
		// The answer depends on the activity class that hosts the page.
		assertEquals("false", prompt(activity, "{\"method\":\"isVulkancic\"}"));
		ContentVulkancicActivity vulkancic = Robolectric.buildActivity(ContentVulkancicActivity.class).setup().get();
		assertEquals("true", prompt(vulkancic, "{\"method\":\"isVulkancic\"}"));
		
		prompt(activity, "{\"method\":\"topborder\"}");
		assertEquals(View.VISIBLE, home.topBorder.getVisibility());
		
		activity.loadPage("kontakt.html", "Nazad", "{}");
		// close pops the current page back to the one under it, here home.
		prompt(activity, "{\"method\":\"close\"}");
		assertEquals(home, page(activity));
	}
	
	@Test
	public void vulkancicCarouselLinksOpenVulkancicPages() {
		ContentVulkancicActivity vulkancic = Robolectric.buildActivity(ContentVulkancicActivity.class).setup().get();
		ContentFragment home = page(vulkancic);
		// The three link shapes are expected to open a section page with the last segment as uid2,
		// a content page with it as cuid, and otherwise book-preview.html with the whole link as
		// uid.
		prompt(vulkancic, "{\"method\":\"setCarouselItems\",\"items\":[{\"img\":\"\",\"link\":\"/sr/knjige/l/sec-bajke\"}," +
		    "{\"img\":\"\",\"link\":\"/sr/strana/v/art-2\"},{\"img\":\"\",\"link\":\"book-5\"}]}");
		// A throwaway container for instantiateItem; each item view it returns is clicked
		// directly.
		FrameLayout items = new FrameLayout(vulkancic);
		((View)home.pagerAdapter.instantiateItem(items, 0)).performClick();
		assertEquals("{\"uid\":\"9ded0326-fa73-4014-b1b4-d6d3658a738f\",\"uid2\":\"sec-bajke\"}", page(vulkancic).webParams);
		((View)home.pagerAdapter.instantiateItem(items, 1)).performClick();
		assertEquals("{\"site\":\"4629c2f5-d719-41af-868d-8332cade124d\",\"cuid\":\"art-2\"}", page(vulkancic).webParams);
		((View)home.pagerAdapter.instantiateItem(items, 2)).performClick();
		assertEquals("file:///android_asset/html/book-preview.html", loaded(vulkancic));
		assertEquals("{\"uid\":\"book-5\"}", page(vulkancic).webParams);
	}
}
