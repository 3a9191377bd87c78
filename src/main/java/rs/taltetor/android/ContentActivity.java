package rs.taltetor.android;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;

/**
 * Default-brand content screen; the Vulkančić variant differs only in theme, flag and title.
 */
public class ContentActivity
	extends GenericContentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNavTitle("Vulkan Izdavaštvo");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.content, menu);
		// The cart item shows the shared cart icon view instead of a plain menu icon.
		menu.findItem(R.id.action_cart).setActionView(getCartIconView());
		return super.onCreateOptionsMenu(menu);
	}
}
