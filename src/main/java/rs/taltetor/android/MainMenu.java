/*
 * Builds the menu fragment for the host's drawer: a section-switch button, a ten-row list whose
 * rows open pages in the hosting GenericContentActivity, and a search field. Row data lives in one
 * JSONObject array shared by the Adapter, updateLoggedIn and updateWishlistCount, which rewrite
 * slots 1 and 9 in place and then call notifyDataSetChanged. search and both updaters look up
 * views through the stored view field, so they work only after onCreateView has run. The host
 * activity must be a GenericContentActivity because of the casts.
 */
package rs.taltetor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends SherlockFragment {

	/**
	 * Loaded on each onCreateView and reused by the Adapter for row titles and row buttons.
	 */
	protected Typeface ProximaNovaSemiBold;
	/**
	 * Kept so search, updateLoggedIn and updateWishlistCount can find child views after creation.
	 */
	protected View view;
	
	/**
	 * Must be set before onCreateView for the section button to reflect it; the Adapter also reads
	 * it each time a row with a button is drawn.
	 */
	public boolean isVulkancic;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        ProximaNovaSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ProximaNova-Semibold.otf");
        
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.main_menu, container, false);
        
        //Set fonts
        Button vulkancic = (Button) view.findViewById(R.id.mainmenuSection);
        vulkancic.setTypeface(ProximaNovaSemiBold);
        
        // When set, the button gets the other label and background; otherwise it keeps the ones
        // from the layout.
        if(isVulkancic)
        {
        	vulkancic.setText("Posetite Vulkan");
        	vulkancic.setBackgroundResource(R.drawable.menu_btnvulkan);
        }
        
        vulkancic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = null;
				
				// The button opens the other section: false starts ContentVulkancicActivity, true
				// starts ContentActivity; finish drops the current activity so back does not
				// return to it.
				if(!isVulkancic)
				{
					i = new Intent(getActivity(), ContentVulkancicActivity.class);
				}
				else
				{
					i = new Intent(getActivity(), ContentActivity.class);
				}
				
				startActivity(i);
				getActivity().finish();
			}
		});
        
        ListView list = (ListView) view.findViewById(R.id.mainmenuList);
        
        try
		{
	        // A row's index fixes its click action in the Adapter. The empty title in slot 1 is
	        // replaced by updateLoggedIn, and slot 9 is rebuilt by updateWishlistCount.
	        JSONObject[] listItems = new JSONObject[] {
	        		new JSONObject("{\"title\":\"Početna\"}"),
	        		new JSONObject("{\"title\":\"\"}"),
	        		new JSONObject("{\"title\":\"O nama\"}"),
	        		new JSONObject("{\"title\":\"Izdanja\"}"),
	        		new JSONObject("{\"title\":\"Top lista\"}"),
	        		new JSONObject("{\"title\":\"Klub Čitalaca\"}"),
	        		new JSONObject("{\"title\":\"Zanimljivosti\"}"),
	        		new JSONObject("{\"title\":\"Kako kupovati\"}"),
	        		new JSONObject("{\"title\":\"Kontakt\"}"),
	        		new JSONObject("{\"title\":\"Lista želja\"}")
	        	};
	        
	        // Icons are stored as drawable resource ids and read back with optInt in getView.
	        listItems[0].put("icon", R.drawable.mainmenu_icon0);
	        listItems[1].put("icon", R.drawable.mainmenu_icon1);
	        listItems[2].put("icon", R.drawable.mainmenu_icon2);
	        listItems[3].put("icon", R.drawable.mainmenu_icon3);
	        listItems[4].put("icon", R.drawable.mainmenu_icon4);
	        listItems[5].put("icon", R.drawable.mainmenu_icon5);
	        listItems[6].put("icon", R.drawable.mainmenu_icon6);
	        listItems[7].put("icon", R.drawable.mainmenu_icon7);
	        listItems[8].put("icon", R.drawable.mainmenu_icon8);
	        listItems[9].put("icon", R.drawable.mainmenu_icon9);
	        
	        Adapter adapter = new Adapter(getActivity(), listItems);
	        
	        list.setAdapter(adapter);
	        
	        // Both updaters reach the adapter through the list, so they must run after setAdapter.
	        // A count of 0 means no badge on the wishlist row. Any exception in this block is
	        // caught and ignored, and the search setup below still runs.
	        updateLoggedIn();
            updateWishlistCount(0);
        }
		catch(Exception e){}
        
        TextView searchView = (TextView) view.findViewById(R.id.mainmenuSearch);
        
        // Any editor action, such as pressing Enter, starts a search; returning false leaves the
        // event unconsumed.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        search();
		        return false;
		    }
		});

        ImageButton searchButton = (ImageButton) view.findViewById(R.id.mainmenuSearchButton);
        
        searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
        
        return view;
    }
    
    /**
     * Closes the drawer, hides the keyboard and loads search.html with the field text wrapped as
     * JSON; for example, typing abc sends {"query":"abc"}.
     */
    public void search() {
    	GenericContentActivity activity = (GenericContentActivity)getActivity();
		activity.drawer.closeDrawers();
    	
    	TextView searchView = (TextView) view.findViewById(R.id.mainmenuSearch);
    	
    	//Hide keyboard
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    	
    	JSONObject json = new JSONObject();
		
		try {
			// If put throws, json stays empty and the page is loaded with "{}".
			json.put("query", searchView.getText().toString());
		} catch (JSONException e) { }
		
		//Start search
    	activity.loadPage("search.html", "Nazad", json.toString());
    }
    
    /**
     * Replaces row 1 according to the host's login info: a null or empty username gives the
     * sign-in title, any other username gives the sign-out title. A click on row 1 loads
     * login.html in both cases. Needs the adapter attached in onCreateView.
     */
    public void updateLoggedIn() {
        ListView list = (ListView) view.findViewById(R.id.mainmenuList);
        
        Adapter adapter = (Adapter) list.getAdapter();
        
        UserLoginInfo loggedIn = ((GenericContentActivity) getActivity()).getLoginInfo();
        
        Log.e("Updating login", String.valueOf(loggedIn.username));
        
        try
		{
			if(loggedIn.username == null || loggedIn.username.length() == 0)
				adapter.values[1] = new JSONObject("{\"title\":\"Prijava i registracija\"}");
			else
				adapter.values[1] = new JSONObject("{\"title\":\"Odjava\"}");
			// The slot holds a new object each time, so the icon must be put again.
			adapter.values[1].put("icon", R.drawable.mainmenu_icon1);
		}
		catch(Exception e){}
        
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Rebuilds row 9 from scratch, so an earlier badge disappears when count is 0 or negative. A
     * positive count is stored as the button text; for example, 3 becomes "3", which getView shows
     * on a visible button.
     */
    public void updateWishlistCount(int count) {
        ListView list = (ListView) view.findViewById(R.id.mainmenuList);
        
        Adapter adapter = (Adapter) list.getAdapter();
        
        try
		{
        	adapter.values[9] = new JSONObject("{\"title\":\"Lista želja\"}");
			if(count > 0) adapter.values[9].put("button", Integer.toString(count));
			adapter.values[9].put("icon", R.drawable.mainmenu_icon9);
		}
		catch(Exception e){}
        
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps its own reference to the array handed to super, so writes to values[i] by the outer
     * class's updaters are what getView reads after notifyDataSetChanged.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
    	private final Context context;
    	private final JSONObject[] values;

    	public Adapter(Context context, JSONObject[] values) {
    		super(context, R.layout.main_menu_listitem, values);
    		this.context = context;
    		this.values = values;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    // A new row is inflated on every call and convertView is not reused, so button state
    	    // and listeners are set fresh each time.
    	    View rowView = inflater.inflate(R.layout.main_menu_listitem, parent, false);

    	    ((TextView) rowView.findViewById(R.id.menu_title)).setText(values[position].optString("title", ""));
    	    ((TextView) rowView.findViewById(R.id.menu_title)).setTypeface(ProximaNovaSemiBold);
    	    ((ImageView) rowView.findViewById(R.id.menu_imgview)).setImageResource(values[position].optInt("icon", 0));
    	    
    	    Button _button = ((Button) rowView.findViewById(R.id.menu_button));
    	    _button.setTypeface(ProximaNovaSemiBold);
    	    // Hidden by default and shown only when the row has a non-empty "button" value;
    	    // INVISIBLE keeps its layout space.
    	    _button.setVisibility(View.INVISIBLE);
    	    
    	    final int positionIndex = position;
    	    
    	    if(values[position].optString("button").length() > 0)
    	    {
    	    	_button.setVisibility(View.VISIBLE);
    	    	
    	    	// Row 0 always gets btn1; other rows get btn3 or btn2 depending on the fragment's
    	    	// isVulkancic.
    	    	if(position == 0)
    	    		_button.setBackgroundResource(R.drawable.mainmenu_btn1);
    	    	else if(isVulkancic)
    	    		_button.setBackgroundResource(R.drawable.mainmenu_btn3);
    	    	else
    	    		_button.setBackgroundResource(R.drawable.mainmenu_btn2);
    	    	
    	    	_button.setText(values[position].optString("button"));
    	    	
    	    	_button.setOnClickListener(new OnClickListener() {
    	    		@Override
    	    		public void onClick(View v) {
    	    			Log.e("Main menu", "Clicked on button with index " + Integer.toString(positionIndex));
    	    			
    	    			GenericContentActivity activity = (GenericContentActivity)getActivity();
    	    			
    	    			// A button click acts only for rows 1 and 9; on any other row it just
    	    			// closes the drawer.
    	    			if(positionIndex == 1)
    	    				activity.loadPage("login.html", "Nazad", "{}");
    	    			
    	    			if(positionIndex == 9)
    	    				activity.loadPage("wishlist.html", "Nazad", "{}");
    	    			
    	    			activity.drawer.closeDrawers();
    	    		}
    	    	});
    	    }
    	    
    	    rowView.setOnClickListener(new OnClickListener() {
    	    	@Override
    	    	public void onClick(View v) {
    	    		Log.e("Main menu", "Clicked on item with index " + Integer.toString(positionIndex));
    	    		
    	    		GenericContentActivity activity = (GenericContentActivity)getActivity();
    	    		
    	    		try {
    	    			// Defaults used when the activity's isVulkancic is false. latestUid is
    	    			// never swapped, so category.html gets the same uid2 in both sections.
    	    			String siteUid = "32f50b4a-cab6-41cd-880c-78fb757f8b28";
    	    			String storeSiteUid = "218d9153-f885-4c41-8c1a-744d60b1de9e";
    	    			
    	    			String onamaUid = "fbc9aa9d-3d0e-45db-8018-558048728c96";
    	    			String klubUid = "9fab82e3-8050-4bbd-99b0-049cc9328c73";
    	    			String kakoUid = "4aa9905e-5bda-45ec-92dd-733866ffcab7";
    	    			String kontaktUid = "c162b61b-9416-48b6-adee-18fe71ba790c";
    	    			String latestUid = "c6ae9698-107a-4abd-918c-12764576e590";
    	    			
    	    			// Reads the host activity's flag, not this fragment's isVulkancic field.
    	    			if(activity.isVulkancic)
    	    			{
    	    				siteUid = "4629c2f5-d719-41af-868d-8332cade124d";
    	    				
    	    				onamaUid = "be4f8144-8f29-4c4f-b033-9ad61fffa12f";
    	    				klubUid = "a905b41b-cbf9-4076-a925-8bc97c40ef3b";
    	    				kakoUid = "a0db5ffc-a3ad-4dbf-b8e0-2065ec1d3775";
    	    				kontaktUid = "0f36e554-ec56-453c-bff7-0a1320a4300c";
    	    				
    	    				storeSiteUid = "9ded0326-fa73-4014-b1b4-d6d3658a738f";
    	    			}
    	    			
    	    			// Each index maps to a single action. For example, index 2 loads
    	    			// regular-page.html with {"site":siteUid,"uid":onamaUid}, built by string
    	    			// concatenation.
    	    			if(positionIndex == 0)
    	    				activity.popToRoot();
    	    			
    	    			if(positionIndex == 1)
    	    				activity.loadPage("login.html", "Nazad", "{}");
    	    			
    	    			if(positionIndex == 2)
    	    				activity.loadPage("regular-page.html", "Nazad", "{\"site\":\"" + siteUid + "\",\"uid\":\"" + onamaUid + "\"}");
    	    			
    	    			if(positionIndex == 3)
    	    				activity.loadPage("category.html", "Nazad", "{\"uid\":\"" + storeSiteUid + "\",\"uid2\":\"" + latestUid + "\"}");
    	    			
    	    			if(positionIndex == 4)
    	    				activity.loadPage("toplist.html", "Nazad", "{}");
    	    			
    	    			if(positionIndex == 5)
    	    				activity.loadPage("regular-page.html", "Nazad", "{\"site\":\"" + siteUid + "\",\"uid\":\"" + klubUid + "\"}");
    	    			
    	    			if(positionIndex == 6)
    	    				activity.loadPage("zanimljivosti.html", "Nazad", "{}");
    	    			
    	    			if(positionIndex == 7)
    	    				activity.loadPage("regular-page.html", "Nazad", "{\"site\":\"" + siteUid + "\",\"uid\":\"" + kakoUid + "\"}");
    	    			
    	    			if(positionIndex == 8)
    	    				activity.loadPage("kontakt.html", "Nazad", "{\"site\":\"" + siteUid + "\",\"uid\":\"" + kontaktUid + "\"}");
    	    			
    	    			if(positionIndex == 9)
    	    				activity.loadPage("wishlist.html", "Nazad", "{}");
    	    			
    	    		} catch (Exception e) {  }
    	    		
    	    		// Runs after any row click, even when the try block threw.
    	    		activity.drawer.closeDrawers();
    	    	}
    	    });

    	    return rowView;
    	}
    }
    
}
