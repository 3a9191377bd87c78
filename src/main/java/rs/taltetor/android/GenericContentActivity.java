/*
 * Hosts a navigation drawer containing a MainMenu and a stack of ContentFragment pages in the
 * main_content container. loadPage hides the current page and adds a new one, recording back-stack
 * entries once the initial setup is over, so back returns to the previous page and popToRoot
 * returns to the first one. The recordHistory flag is false only during the first onCreate and
 * survives recreation through the saved state, so a recreated activity reuses its restored
 * fragments instead of adding new ones. The activity also keeps the title bar, the cart badge and
 * the stored login string.
 */
package rs.taltetor.android;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class GenericContentActivity extends SherlockFragmentActivity {
	
	/**
	 * While this is false, loadPage commits without a back-stack entry, so the page loaded during
	 * setup becomes the base that back cannot pop. onCreate sets it to true at its end.
	 */
	protected boolean recordHistory = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_content);

		if (savedInstanceState!=null) {
			// A saved state holds true here, which means the fragment manager has already restored
			// the menu and pages, and adding them again would duplicate them.
			recordHistory = savedInstanceState.getBoolean("recordHistory");
		}
		
		drawer = ((DrawerLayout) findViewById(R.id.drawer_layout));

		// menu hide/show
		ImageButton b = (ImageButton)findViewById(R.id.home_menubutton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (drawer.isDrawerOpen(Gravity.LEFT)) {
					drawer.closeDrawer(Gravity.LEFT);
				} else {
					drawer.openDrawer(Gravity.LEFT);
				}
			}
		});

		if (!recordHistory) { 

			// set up content fragment
			FragmentManager m = this.getSupportFragmentManager();
			FragmentTransaction transaction = m.beginTransaction();
			mainmenu = new MainMenu();
			// The flag is copied into the menu by value before the menu is added, so later changes
			// to isVulkancic are not seen by this menu instance.
			mainmenu.isVulkancic = isVulkancic;
			transaction.add(R.id.navigation, mainmenu);
			transaction.add(R.id.main_content, new ContentFragment());

			transaction.commit();
			// Forces the placeholder ContentFragment to attach now, because loadPage below looks
			// up the current main_content fragment in order to hide it.
			m.executePendingTransactions();

			// start loading system page
			String url = this.getIntent().getStringExtra("url");

			if (url!=null) {
				String backButton = this.getIntent().getStringExtra("backButton");
				String params = this.getIntent().getStringExtra("params");
				// recordHistory is still false at this point, so this first page carries no
				// back-stack entry.
				this.loadPage(url, backButton, params);
			}

		} else {
			// After recreation, the existing menu fragment is fetched rather than created, and it
			// receives the current flag again.
			mainmenu = (MainMenu)this.getSupportFragmentManager().findFragmentById(R.id.navigation);
			mainmenu.isVulkancic = isVulkancic;
		}

		recordHistory = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("recordHistory", recordHistory);
	}

	public void loadPage(String url, String backButton, String params) {
		this.loadPage(url, backButton, params, false);
	}
	
	/**
	 * Arguments that are null are left out of the bundle instead of being stored as null. The hide
	 * step needs a fragment already in main_content, which onCreate guarantees.
	 */
	public void loadPage(String url, String backButton, String params, boolean replaceHistory) {
		FragmentManager m = this.getSupportFragmentManager();
		FragmentTransaction transaction = m.beginTransaction();
		ContentFragment fragment = new ContentFragment();

		Bundle args = new Bundle();
		if (url != null)
			args.putString("url", url);
		if (backButton != null)
			args.putString("backButton", backButton);
		if (params != null)
			args.putString("params", params);

		fragment.setArguments(args);

		transaction.hide(m.findFragmentById(R.id.main_content));
		transaction.add(R.id.main_content, fragment);

		if (recordHistory) {
			Log.e("Loading page", url);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			if (!replaceHistory) {
				// Back-stack naming works like this: the first recorded page is named "Root",
				// cart1.html is named "Cart", and other pages are unnamed. For example, after
				// setup, loading a.html then cart1.html gives the entries "Root" and "Cart". With
				// replaceHistory, nothing is pushed, so back cannot undo this transaction.
				if (m.getBackStackEntryCount() == 0) {
					transaction.addToBackStack("Root");
				} else {
					if (url!=null && url.equals("cart1.html")) {
						transaction.addToBackStack("Cart");
					} else {
						transaction.addToBackStack(null);
					}
				}
			}
		}
		transaction.commit();
	}

	public void popToRoot() {
		FragmentManager m = this.getSupportFragmentManager();
		// Inclusive popping removes "Root" and every entry above it, leaving only the page shown
		// during setup, whose title is then restored.
		m.popBackStackImmediate("Root", FragmentManager.POP_BACK_STACK_INCLUSIVE);

		ContentFragment currentFragment = (ContentFragment)m.findFragmentById(R.id.main_content);
		this.setNavTitle(currentFragment.title);
	}

	public void setNavTitle(String title) {

		((TextView)findViewById(R.id.home_title)).setText(title);
        // The typeface is loaded from assets again on every title change.
        Typeface ProximaNovaBold = Typeface.createFromAsset(getAssets(),"fonts/ProximaNova-Bold.otf");
		((TextView)findViewById(R.id.home_title)).setTypeface(ProximaNovaBold);
		
	}
	
	@Override
	public void onBackPressed() {

		// Back first closes an open drawer. Only when no drawer is open does it pop a page, after
		// which the title is taken from whichever fragment now occupies main_content.
		if (drawer.isDrawerOpen(Gravity.LEFT)) {
			drawer.closeDrawers();
		} else {
			super.onBackPressed();

			ContentFragment currentFragment = (ContentFragment)getSupportFragmentManager().findFragmentById(R.id.main_content);
			this.setNavTitle(currentFragment.title);
		}
	}

	/**
	 * Stays null until getCartIconView runs, and until then updateCartItemCount does nothing.
	 */
	public TextView cartBadge;
	protected MenuItem cartMenuItem;
    public DrawerLayout drawer;
    public MainMenu mainmenu;
    public boolean isVulkancic = false;

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the cart page, with "Nazad" as the back label and empty JSON
		// params, whichever item was tapped.
		this.loadPage("cart1.html", "Nazad", "{}");
				
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * The cart icon's click goes through onOptionsItemSelected, so it behaves like a menu tap.
	 * Calling updateCartItemCount(0) starts the badge hidden.
	 */
	protected View getCartIconView() {
		RelativeLayout view = (RelativeLayout)getLayoutInflater().inflate(R.layout.cart_icon, null);

		view.setBackgroundResource(isVulkancic ? R.drawable.home_rightbtn_vulkancic : R.drawable.home_rightbtn);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(cartMenuItem);
			}
		});
		cartBadge = (TextView) view.findViewById(R.id.cart_count_view);
		updateCartItemCount(0);
		return view;
	}
	
	public void updateCartItemCount(int count) {
		if (cartBadge!=null) {
			// A count of zero hides the badge. Any other value, including a negative one, is shown
			// as text.
			if (count == 0)
				cartBadge.setVisibility(View.GONE);
			else {
				cartBadge.setVisibility(View.VISIBLE);
				cartBadge.setText(Integer.toString(count));
			}
		}
	}
	
	public UserLoginInfo getLoginInfo() {
		SharedPreferences p = this.getSharedPreferences("rs.taltetor.android.Login", MODE_PRIVATE);
		// Returns a UserLoginInfo built from an empty string when nothing has been saved yet.
		// getLoginInfo reads back whatever string setLoginInfo stored under "Login".
		return new UserLoginInfo(p.getString("Login", ""));
	}
	
	public void setLoginInfo(UserLoginInfo info) {
		SharedPreferences p = this.getSharedPreferences("rs.taltetor.android.Login", MODE_PRIVATE);
		SharedPreferences.Editor pEditor = p.edit(); 
		pEditor.putString("Login", info.toString());
		// commit writes synchronously, so a getLoginInfo call right after this sees the new value.
		pEditor.commit();
	}

	@Override
	protected void onResume() {
		
		// let the current page react to returning from another app
		ContentFragment fragment = (ContentFragment)this.getSupportFragmentManager().findFragmentById(R.id.main_content);
		// Runs before super.onResume, and it depends on main_content always holding a
		// ContentFragment.
		fragment.backFromApp();

		super.onResume();
	}
}
